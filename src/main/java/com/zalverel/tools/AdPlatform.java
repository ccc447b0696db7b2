/*
 * Enumerates ad platforms, each paired with the fixed short name returned by
 * getSharedPreferencesName.
 */
package com.zalverel.tools;

public enum AdPlatform {
    ADMOB("admob"), GDFP("gdfp"), FB ("fban");

    private String sharedPreferencesName;

    AdPlatform (String name) {
        sharedPreferencesName = name;
    }

    public String getSharedPreferencesName() {
        return sharedPreferencesName;
    }
}
