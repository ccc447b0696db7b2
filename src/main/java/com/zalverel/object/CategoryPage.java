package com.zalverel.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The app menu: categories, pages and custom links of the menu endpoint.
 */
public class CategoryPage {

    private final List<Category> list_categories = new ArrayList<>();
    private final List<Page> list_pages = new ArrayList<>();
    private final List<URL> list_urls = new ArrayList<>();

    public List<Category> getList_categories() {
        return list_categories;
    }

    public List<Page> getList_pages() {
        return list_pages;
    }

    public List<URL> getList_urls() {
        return list_urls;
    }
}
