// Stand-in for the Facebook SDK core: keeps the application id and settings; initialising
// completes at once and calls the callback.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public interface InitializeCallback {
        void onInitialized();
    }

    private static String applicationId;
    private static boolean initialized;
    private static boolean autoLogAppEventsEnabled;

    private FacebookSdk() {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static synchronized void sdkInitialize(Context context, InitializeCallback callback) {
        initialized = true;
        if (callback != null) {
            callback.onInitialized();
        }
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
