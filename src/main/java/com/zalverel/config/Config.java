package com.zalverel.config;

public class Config {

    /**
     * Slug of the list of all posts; the API treats it as "no category".
     */
    public static final String ALL_POSTS = "allposts";

    /**
     * Default title of the article list menu item.
     */
    public static final String ARTICLES = "Articles";
}
