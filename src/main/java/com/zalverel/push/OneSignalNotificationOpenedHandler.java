/*
 * notificationOpened stores the post id and URL in two static fields, then calls every registered
 * listener with them, then starts SplashScreenActivity. Readers take the values through the
 * getters. Each value is reset on its own to its NotificationManager default, so a later launch
 * does not see an old push.
 */
package com.zalverel.push;

import android.content.Context;
import android.content.Intent;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.EventsTracker;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles a tap on a OneSignal notification: keeps the post id and URL it carries until
 * SplashScreenActivity takes them, tells the listeners and brings the app up.
 */
public class OneSignalNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    public interface OpenedFromPushListener {
        void onOpenedFromPush(int postId, String url);
    }

    private static final List<OpenedFromPushListener> listeners = new ArrayList<>();

    private static int onesignal_post_id = NotificationManager.NOT_SET_POST_ID_VALUE;
    private static String onesignal_post_url = NotificationManager.NOT_SET_POST_URL_VALUE;

    /**
     * The additional data uses the same keys as the HomepageActivity extras; without a URL there,
     * the notification's launch URL is taken.
     */
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        int postId = NotificationManager.NOT_SET_POST_ID_VALUE;
        String url = NotificationManager.NOT_SET_POST_URL_VALUE;
        OSNotificationPayload payload = result.notification != null ? result.notification.payload : null;
        if (payload != null) {
            JSONObject data = payload.additionalData;
            if (data != null) {
                postId = data.optInt(HomepageActivity.EXTRA_POST_ID, NotificationManager.NOT_SET_POST_ID_VALUE);
                // isNull is checked because optString turns a JSON null into the text "null". An
                // empty URL keeps the default.
                String dataUrl = data.isNull(HomepageActivity.EXTRA_URL) ? "" : data.optString(HomepageActivity.EXTRA_URL);
                if (!dataUrl.isEmpty()) {
                    url = dataUrl;
                }
            }
            // Used only while url is still null, which holds when the data gave no URL and
            // NOT_SET_POST_URL_VALUE is null.
            if (url == null && payload.launchURL != null && !payload.launchURL.isEmpty()) {
                url = payload.launchURL;
            }
        }
        // Stored before the listeners run and before the splash starts, so SplashScreenActivity
        // can read them through the getters.
        onesignal_post_id = postId;
        onesignal_post_url = url;

        // A post id of zero or below reaches the tracker as null.
        EventsTracker.getTracker().trackPushNotificationOpened(postId > 0 ? postId : null, url);

        // Loops over a copy, so a listener can remove itself during the call without a
        // ConcurrentModificationException.
        for (OpenedFromPushListener listener : new ArrayList<>(listeners)) {
            listener.onOpenedFromPush(postId, url);
        }

        Context context = BaseApplication.getContext();
        Intent intent = new Intent(context, SplashScreenActivity.class);
        // The application context is not an Activity, so startActivity needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void addListener(OpenedFromPushListener listener) {
        // contains compares with equals, so registering the same listener twice still means one
        // call per push.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(OpenedFromPushListener listener) {
        listeners.remove(listener);
    }

    public static int getOnesignal_post_id() {
        return onesignal_post_id;
    }

    public static String getOnesignal_post_url() {
        return onesignal_post_url;
    }

    /**
     * Resets only the id; the URL keeps its value until postUrlToDefaultValue is called.
     */
    public static void postIdToDefaultValue() {
        onesignal_post_id = NotificationManager.NOT_SET_POST_ID_VALUE;
    }

    public static void postUrlToDefaultValue() {
        onesignal_post_url = NotificationManager.NOT_SET_POST_URL_VALUE;
    }
}
