package com.zalverel.listener;

public interface ProgressLoadListener {
    /**
     * @param newProgress -1 when a page starts, 0 while loading, 100 when done
     */
    void onProgressChanged(int newProgress);
}
