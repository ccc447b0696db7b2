package com.zalverel.object;

/**
 * A menu being parsed, and whether any part of it failed.
 */
public class DownloadedCategoryPage {

    private final CategoryPage categoryPage;
    private boolean failed;

    public DownloadedCategoryPage(CategoryPage categoryPage) {
        this.categoryPage = categoryPage;
    }

    public CategoryPage getCategoryPage() {
        return categoryPage;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
