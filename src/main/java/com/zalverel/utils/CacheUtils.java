package com.zalverel.utils;

import com.zalverel.application.BaseApplication;
import com.zalverel.tools.CommonFunctions;

public class CacheUtils {

    /**
     * True while less than the given hours have passed since the time (millis) stored under
     * prefKey; false when nothing is stored.
     */
    public static boolean isCacheAliveCall(String prefKey, float hours) {
        long stored = SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getLong(prefKey, 0L);
        return System.currentTimeMillis() - stored < hours * 60 * 60 * 1000;
    }

    public static boolean isSettingPreviouslyLoaded() {
        return CommonFunctions.areSettingsLoaded();
    }
}
