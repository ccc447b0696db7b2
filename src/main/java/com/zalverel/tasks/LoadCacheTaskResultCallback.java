/*
 * Receives cached HTML when loading the cache succeeds, and a call with no data when it fails.
 */
package com.zalverel.tasks;

public interface LoadCacheTaskResultCallback {

    void onCacheReceived(String html);

    void onCacheFailed();
}
