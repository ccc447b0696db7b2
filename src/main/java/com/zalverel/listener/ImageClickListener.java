package com.zalverel.listener;

/**
 * Image actions of an article web view: long press saves, tap opens the image viewer.
 */
public interface ImageClickListener {
    void saveImage(String imageUrl);

    void launchImages(String url);
}
