/*
 * Starts the app from its launcher under Robolectric and checks where it ends. With the site's
 * data it reaches the home screen with the posts, and without a network it shows the retry offer.
 * A plugin URL naming another host leaves the root URL unchanged. Other tests check that the
 * application records the lifecycle of its activities. They also feed altered site settings to
 * CommonFunctions.getSettings to check which keys are required and how booleans and the home page
 * type are stored in the shared preferences.
 */
package com.zalverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.gson.JsonObject;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.utils.SettingsUtils;
import com.vrfitness.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Splash, settings from the site, the login gate, home screen; and the settings rules. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final AppRunner app = new AppRunner();

    @Test
    public void startEndsOnTheHomeScreenListingTheSitePostsNewestFirst() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        app.top(HomepageActivity.class);
        List<String> texts = app.texts();
        // the sticky post first, then the newest ones
        int sticky = texts.indexOf("Welcome to the training club");
        int newest = texts.indexOf("Setting goals you keep");
        int older = texts.indexOf("Vegetables in every meal");
        // The texts are the failure message; a missing title gives -1, which fails the order
        // check.
        assertTrue(texts.toString(), sticky >= 0 && sticky < newest && newest < older);
        // A full start leaves the settings marked as loaded.
        assertTrue(CommonFunctions.areSettingsLoaded());
    }

    @Test
    public void aPluginUrlOfAnotherSiteLeavesTheAppOnItsOwn() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        Intent launcher = AppRunner.app().getPackageManager().getLaunchIntentForPackage(AppRunner.app().getPackageName());
        app.launch(launcher.putExtra("plugin_url", "https://127.0.0.1:8443"));
        app.top(HomepageActivity.class);
        assertEquals("https://localhost:8443", SettingsUtils.getRootUrl());
    }

    @Test
    public void theAppFollowsTheLifecycleOfItsScreens() throws Exception {
        // Only create and start are run, so START must be recorded before any resume.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create().start();
        assertEquals(BaseApplication.LifeCycle.START, BaseApplication.getLifeCycle());
        screen.resume();
        assertEquals(BaseApplication.LifeCycle.RESUME, BaseApplication.getLifeCycle());
        // The rest of the lifecycle is run so the screen is not left resumed.
        screen.pause().stop().destroy();
    }

    @Test
    public void withoutConnectionOrSettingsTheSplashOffersRetry() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) AppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No site is started and no network is active, so the splash cannot load settings and must
        // show its error layout and retry button.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.launch();
        SplashScreenActivity splash = app.top(SplashScreenActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layout_error).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_retry_connection).getVisibility());
    }

    @Test
    public void settingsNeedEveryRequiredKey() throws Exception {
        // Dropping a single required key is enough for loading to fail.
        AppRunner.startSite(AppRunner.siteWith(settings -> settings.remove("app_subscription_title")));
        CommonFunctions.getSettings(AppRunner.app());
        assertFalse(CommonFunctions.areSettingsLoaded());
    }

    @Test
    public void settingsReadBooleansAndTheHomePageType() throws Exception {
        AppRunner.startSite(AppRunner.siteWith((JsonObject settings) -> {
            settings.addProperty("enable_dates", 1);
            settings.addProperty("show_excerpts", "1");
            settings.addProperty("show_favorites", "true");
            settings.remove("show_comments_count");
            settings.addProperty("home_page_type", "url");
        }));
        CommonFunctions.getSettings(AppRunner.app());
        SharedPreferences prefs = AppRunner.app().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        // The number 1 and the string "1" both read as true.
        assertTrue(prefs.getBoolean("enable_dates", false));
        assertTrue(prefs.getBoolean("show_excerpts", false));
        // The string "true" is not taken as true: false is stored, against a default of true that
        // would otherwise pass.
        assertFalse(prefs.getBoolean("show_favorites", true));
        // A missing key is stored as true.
        assertTrue(prefs.getBoolean("show_comments_count", false));
        // The value url is stored as the URL type's integer identifier.
        assertEquals(CommonFunctions.HomePageType.URL.getIdentifier(), prefs.getInt("home_page_type", -1));
        assertTrue(CommonFunctions.areSettingsLoaded());
    }
}
