package com.zalverel.listener;

/**
 * Outcome of a page load in a web view.
 */
public interface LoadUrlErrorListener {
    void onInternetError(String msg);

    void onAnotherError();

    void onAuthorizationError(String url);

    void onLoadError(String msg);

    void onLoadSuccessful();
}
