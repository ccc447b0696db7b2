// Stand-in for OneSignal 3.x, standing for the push service too: keeps the subscription, the
// tags it is sent and the opened handler that init() registers; openNotification plays the part
// of the user tapping a pushed notification.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    private static final Map<String, String> tags = new HashMap<>();
    private static NotificationOpenedHandler openedHandler;
    /** Whether the device takes pushes, as last set (read by tests). */
    public static volatile boolean subscribed = true;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /** No notification is ever put in the tray here, so there is none to clear. */
    public static void clearOneSignalNotifications() {
    }

    public static void setSubscription(boolean enable) {
        subscribed = enable;
    }

    /** Sets each tag; an empty value removes that tag. */
    public static void sendTags(JSONObject keyValues) {
        Iterator<String> keys = keyValues.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            sendTag(key, keyValues.optString(key));
        }
    }

    public static void sendTag(String key, String value) {
        synchronized (tags) {
            if (value == null || value.isEmpty()) tags.remove(key);
            else tags.put(key, value);
        }
    }

    public static void getTags(GetTagsHandler handler) {
        JSONObject copy;
        synchronized (tags) {
            copy = new JSONObject(tags);
        }
        handler.tagsAvailable(copy);
    }

    /**
     * Opens a notification with this data and launch URL (either may be null) as if the user
     * tapped it: the handler registered by init() gets it. Returns false when none is registered.
     */
    public static boolean openNotification(JSONObject additionalData, String launchUrl) {
        if (openedHandler == null) return false;
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.additionalData = additionalData;
        result.notification.payload.launchURL = launchUrl;
        openedHandler.notificationOpened(result);
        return true;
    }

    public static class Builder {
        private NotificationOpenedHandler handler;

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public void init() {
            openedHandler = handler;
        }
    }
}
