package com.zalverel.object;

/**
 * A video attached to a post ("videos" array).
 */
public class Video {

    public String url;

    public Video(String url) {
        this.url = url;
    }
}
