/*
 * Decides at startup whether OneSignal push is used, then keeps the OneSignal subscription and tag
 * set in line with the user's saved choices. init reads the app's manifest meta-data and stores
 * the result in a static field that toggleNotifications and updateTags check afterwards, so init
 * has to run first. Until then the field is null, no comparison matches, and no OneSignal call is
 * made. updateTags reads checked and unchecked tag sets from SharedPreferences, and
 * sendTagsToOneSignal turns them into a single JSON tag map sent in one call.
 */
package com.zalverel.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zalverel.application.BaseApplication;
import com.zalverel.tools.MySharedPreferences;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class NotificationManager {

    private enum NotificationPlatform {
        ONE_SIGNAL,
        NULL,
    }

    /**
     * This is the meta-data key looked up in the manifest, not the app id itself; only its
     * presence and non-emptiness are tested.
     */
    public static final String ONE_SIGNAL_APP_ID = "onesignal_app_id";
    public static final int NOT_SET_POST_ID_VALUE = 0;
    public static final String NOT_SET_POST_URL_VALUE = null;

    /**
     * Null until init runs; after that it is ONE_SIGNAL or NULL for the rest of the process.
     */
    private static NotificationPlatform currentNotificationPlatform;

    /**
     * ! First that needs be done is initialisation in the Android manifest file
     */

    private static NotificationPlatform determineCurrentNotificationPlatform(Context context) {
        String metaDataValue = null;
        try {
            // GET_META_DATA is required, or appInfo.metaData comes back without the manifest
            // entries.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle != null) {
                metaDataValue = (String) bundle.get(ONE_SIGNAL_APP_ID);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A missing key, a missing bundle, a lookup failure and an empty value all lead to NULL.
        if (metaDataValue != null && !metaDataValue.isEmpty()) {
            return NotificationPlatform.ONE_SIGNAL;
        } else {
            return NotificationPlatform.NULL;
        }
    }

    /**
     * Must be called before any other method here, because the platform it stores gates every
     * later OneSignal call.
     */
    public static void init(Context context) {
        currentNotificationPlatform = determineCurrentNotificationPlatform(context);

        switch (currentNotificationPlatform) {
            case ONE_SIGNAL:
                OneSignal.startInit(context)
                        .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                        .unsubscribeWhenNotificationsAreDisabled(true)
                        .setNotificationOpenedHandler(new OneSignalNotificationOpenedHandler())
                        .init();
                // Runs after init() so that OneSignal is set up before its notifications are
                // cleared.
                OneSignal.clearOneSignalNotifications();
                break;
            case NULL:
                break;
        }
    }

    public static void setNotificationOpenedListener(OneSignalNotificationOpenedHandler.OpenedFromPushListener listener) {
        OneSignalNotificationOpenedHandler.addListener(listener);
    }

    public static void toggleNotifications(boolean enable) {
        if (currentNotificationPlatform == NotificationPlatform.ONE_SIGNAL) {
            OneSignal.setSubscription(enable);
        }

        // Tags are re-sent only when enabling; disabling changes the subscription and leaves the
        // tags as they were.
        if (enable) {
            NotificationManager.updateTags();
        }
    }

    public static void updateTags() {
        SharedPreferences preferences = BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        // This flag, not the enable argument of toggleNotifications, picks the branch in
        // sendTagsToOneSignal.
        boolean isPushEnabled = new MySharedPreferences(BaseApplication.getContext()).getPreferencesAll();

        // Missing keys give empty sets, so nothing is thrown and only the all tag ends up in the
        // map.
        Set<String> checkedTags = preferences.getStringSet("checkedTags", new HashSet<String>());
        Set<String> uncheckedTags = preferences.getStringSet("uncheckedTags", new HashSet<String>());

        if (currentNotificationPlatform == NotificationPlatform.ONE_SIGNAL) {
            sendTagsToOneSignal(checkedTags, uncheckedTags, isPushEnabled);
        }
    }

    /**
     * Example: enabled with checked={sports} gives {all:all, sports:""} and ignores uncheckedTags.
     * Disabled with checked={sports} and unchecked={news} gives {sports:sports, news:"", all:""}.
     * Because the unchecked set is written after the checked set, a tag found in both ends up as
     * "".
     */
    private static void sendTagsToOneSignal(Set<String> checkedTags, Set<String> uncheckedTags, boolean isPushEnabled) {
        Map<String, String> tags = new HashMap<>();

        if (isPushEnabled) {
            toggleOneSignalAllTag(tags, true);
            toggleOneSignalTags(tags, checkedTags, false);
        } else {
            toggleOneSignalTags(tags, checkedTags, true);
            toggleOneSignalTags(tags, uncheckedTags, false);
            toggleOneSignalAllTag(tags, false);
        }

        JSONObject json = new JSONObject(tags);
        OneSignal.sendTags(json);
    }

    /**
     * A selected tag gets its own name as its value; any other tag gets an empty string.
     */
    private static void toggleOneSignalTags(Map<String, String> tags, Set<String> list, boolean isSelected) {
        for (String s : list) {
            if (isSelected) {
                tags.put(s, s);
            } else {
                tags.put(s, "");
            }
        }
    }

    private static void toggleOneSignalAllTag(Map<String, String> tags, boolean isSelected) {
        if (isSelected) {
            tags.put("all", "all");
        } else {
            tags.put("all", "");
        }
    }
}
