/*
 * Process-wide application object that publishes itself and its context through static getters
 * once onCreate has run. At startup it loads the stored subscription credentials and turns on
 * WebView debugging for debuggable builds. It initializes the SDKs unless a welcome screen is
 * still unconfirmed, activates analytics if settings were cached before, clears the launcher badge
 * and installs a cookie handler. It also registers itself for every activity's lifecycle callbacks
 * and records the latest one in a static field. onTrimMemory reads that field to set
 * wasInBackground, which activity creation and destruction reset.
 */
package com.zalverel.application;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.webkit.WebView;

import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.WebkitCookieManagerProxy;
import com.zalverel.utils.CacheUtils;
import com.zalverel.utils.SdkInitializer;
import com.onesignal.shortcutbadger.ShortcutBadger;
import com.vrfitness.android.R;

import java.net.CookieHandler;
import java.net.CookiePolicy;

/**
 * Main application class
 */
public class BaseApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    /**
     * Assigned in onCreate, so it is null for any caller that runs before the application is
     * created.
     */
    private static BaseApplication instance;
    private static Context mContext;
    public static boolean wasInBackground;
    /**
     * Holds whichever lifecycle callback fired last for any activity, not the state of one
     * particular activity.
     */
    private static LifeCycle stateOfLifeCycle = LifeCycle.CREATE;
    /**
     * Loaded from preferences once in onCreate and not refreshed by this class afterwards.
     */
    public String subscriptionUsername;
    public String subscriptionPassword;

    public enum LifeCycle {CREATE, START, RESUME, PAUSE, STOP, DESTROY}

    public static LifeCycle getLifeCycle() {
        return stateOfLifeCycle;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * If application contains disable_advertising value and if it equals to true -- will disable all kind of ads.
     * @return true if all kind of ads should be disabled.
     */
    public static boolean shouldDisableAllKindOfAds() {
        // Reads through mContext, so calling this before onCreate has run fails with a
        // NullPointerException.
        return getContext().getResources().getBoolean(R.bool.disable_advertising);
    }


    /**
     * onCreate hook: get preferences from settings and initialize SDKs
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so that the static getters already return values for everything that onCreate
        // runs after this point.
        mContext = getApplicationContext();
        instance = this;
        registerActivityLifecycleCallbacks(this);

        MySharedPreferences prefs = new MySharedPreferences(getApplicationContext());

        final String welcomeScreenUrl = CommonFunctions.getWelcomeScreenUrl();

        subscriptionUsername = prefs.getSubscriptionUsername();
        subscriptionPassword = prefs.getSubscriptionPassword();

        // WebView.setWebContentsDebuggingEnabled exists only from API 19, and it is enabled only
        // when the build is flagged debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // initialize SDKs if there is no welcome screen or it was already confirmed
        if (welcomeScreenUrl.isEmpty() || prefs.getPreferenceWelcomeScreenConfirmPressed()) {
            SdkInitializer.init(this, prefs.getPreferencesPush());
        }

        // activate analytics if we have settings loaded already
        if (CacheUtils.isSettingPreviouslyLoaded()) {
            EventsTracker.getTracker().activateAnalytics();
        }

        // Resets the launcher badge count each time the process starts.
        ShortcutBadger.removeCount(mContext);

        /**
         * Accept all cookies through the WebKit cookie manager proxy
         */
        CookieHandler cm = new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL);
        // Installs the handler as the process-wide default, so java.net HTTP connections that
        // consult CookieHandler.getDefault share it.
        CookieHandler.setDefault(cm);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Creating any activity clears the background flag that onTrimMemory may have set.
        wasInBackground = false;
        stateOfLifeCycle = LifeCycle.CREATE;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        stateOfLifeCycle = LifeCycle.START;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        stateOfLifeCycle = LifeCycle.RESUME;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        stateOfLifeCycle = LifeCycle.PAUSE;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stateOfLifeCycle = LifeCycle.STOP;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        wasInBackground = false;
        stateOfLifeCycle = LifeCycle.DESTROY;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onTrimMemory(int level) {
        // The trim level is ignored; the flag is set only when the most recent lifecycle event for
        // any activity was STOP.
        if (stateOfLifeCycle == LifeCycle.STOP) {
            wasInBackground = true;
        }
        super.onTrimMemory(level);
    }

    public static void activityPaused() {

    }

    public static void activityResumed() {

    }
}
