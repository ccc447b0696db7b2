package com.zalverel.interfaces;

/**
 * Called once the settings load has ended, whether or not it succeeded.
 */
public interface AllDataLoadingCallback {
    void onLoadedSuccessfully();
}
