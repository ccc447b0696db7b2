/*
 * Drives the settings screen under Robolectric through the shared AppRunner rule. Each test starts
 * the site with its data and picks Settings from the home screen's drawer. It then taps rows by
 * their text and checks what follows: the intents sent out of the app, the push tags and
 * subscription held by OneSignal, the shared preferences and any dialog shown. The private helpers
 * at the end wrap these steps. The last two tests drive the rating prompt, one through article
 * opens and one by calling it directly with a moved start time.
 */
package com.zalverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.PaidUser;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.onesignal.OneSignal;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.SettingsActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.activity.WebActivity;
import com.zalverel.tools.RateMeMaybe;
import com.vrfitness.android.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.Permission;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/** The settings screen and each of its rows, push tags, and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Root address of the site the app is started against; the expected in-app and outside URLs
     * are built from it.
     */
    private static final String ROOT = "https://localhost:8443";

    /**
     * A fresh runner for each test, through which the tests launch the app, read the top screen
     * and its texts, press rows and go back.
     */
    @Rule
    public final AppRunner app = new AppRunner();

    @Test
    public void theDrawersSettingsItemOpensTheSettingsAndEachRowDoesItsPart() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        openSettings();
        // containsAll checks only that every row is present, not the order the rows appear in.
        assertTrue(app.texts().containsAll(Arrays.asList("Notifications", "Training plans", "Recipes", "Recovery tips",
                "General", "About us", "Partner site", "Share the app", "Email us", "Rate the app", "Clear app data",
                "About", "Version 1.4", "© 2026 Training Club")));
        // not logged in, no subscriptions, no ads: no logout, manage subscription or ad consent
        assertFalse(app.texts().contains("Log out"));
        assertFalse(app.texts().contains("Ad consent"));
        // The button is looked up by id, so it is checked as GONE rather than as a missing text.
        assertEquals(View.GONE, app.top().findViewById(R.id.subscribe_manager_button).getVisibility());

        press("About us");      // general link, method native
        // A native link stays inside the app: WebActivity is on top with the about page as its URL
        // extra, and back returns to the settings.
        assertEquals(ROOT + "/about/", app.top(WebActivity.class).getIntent().getStringExtra(WebActivity.EXTRA_URL));
        app.back();
        // An external link leaves the app as an intent, and lastExternal reads the most recent one
        // after each press.
        press("Partner site");  // method external
        assertEquals("https://example.org/", lastExternal().getDataString());
        press("Share the app");
        assertEquals(Intent.ACTION_SEND, lastExternal().getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.vrfitness.android",
                lastExternal().getStringExtra(Intent.EXTRA_TEXT));
        press("Email us");
        assertEquals("mailto:club@localhost", lastExternal().getDataString());
        press("Rate the app");
        assertEquals("market://details?id=com.vrfitness.android", lastExternal().getDataString());
        press("VR Fitness");    // about
        assertEquals(ROOT + "/about/", lastExternal().getDataString());

        // Back from the settings must land on the home screen again.
        app.back();
        app.top(HomepageActivity.class);
    }

    @Test
    public void pushTagsFollowTheSwitches() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        openSettings();
        // On the first visit every switch is on, and a single all tag stands for them.
        assertEquals(Map.of("all", "all"), tags());

        // Turning one switch off replaces all with one tag for each switch still on: Recipes off
        // leaves training and recovery.
        press("Recipes");
        assertEquals(Map.of("training", "training", "recovery", "recovery"), tags());
        // Training plans off and then on again removes and restores only its own tag.
        press("Training plans");
        assertEquals(Map.of("recovery", "recovery"), tags());
        press("Training plans");
        assertEquals(Map.of("training", "training", "recovery", "recovery"), tags());

        // the switches are kept: so they are shown again
        app.back();
        openSettings();
        ListView list = AppRunner.find(app.top().getWindow().getDecorView(), ListView.class, null);
        // Rows 0 to 2 are Training plans, Recipes and Recovery tips, so on, off, on matches the
        // tags left above.
        assertTrue(list.isItemChecked(0) && !list.isItemChecked(1) && list.isItemChecked(2));

        // The master switch unsubscribes from push and disables the list of topics, and a second
        // press subscribes again.
        press("Receive notifications");
        assertFalse(OneSignal.subscribed);
        assertFalse(list.isEnabled());
        press("Receive notifications");
        assertTrue(OneSignal.subscribed);

        // every tag off: the next visit switches them all on again
        press("Training plans");
        press("Recovery tips");
        // With all three topics off no tag remains, and the next visit treats this like a first
        // one.
        assertEquals(Map.of(), tags());
        app.back();
        openSettings();
        assertEquals(Map.of("all", "all"), tags());
    }

    @Test
    public void clearAppDataEmptiesTheAppAndSchedulesItsRestart() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        openSettings();
        SharedPreferences prefs = AppRunner.app().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        press("Clear app data");
        // Cancelling the confirmation must leave the preferences untouched.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getAll().isEmpty());

        press("Clear app data");
        // The confirmed path ends the process with System.exit, so a SecurityManager is swapped in
        // that records the status and throws instead; the previous manager is restored in finally.
        SecurityManager before = System.getSecurityManager();
        int[] exit = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Left empty so that installing and using this manager blocks nothing but the exit.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("the app ends its process");
            }
        });
        try {
            dialogButton(DialogInterface.BUTTON_POSITIVE);
        } catch (SecurityException e) {
            // System.exit, kept from ending the test's JVM
        } finally {
            System.setSecurityManager(before);
        }
        // Exit status 2 is what the app passes, while -1 would mean exit was never reached.
        assertEquals(2, exit[0]);
        assertTrue(prefs.getAll().isEmpty());
        // The app's data directory is the parent of its cache directory, and its databases folder
        // must be gone; the listing is the failure message.
        File data = AppRunner.app().getCacheDir().getParentFile();
        assertFalse(Arrays.toString(data.list()), new File(data, "databases").exists());
        AlarmManager alarms = (AlarmManager) AppRunner.app().getSystemService(Context.ALARM_SERVICE);
        // The restart is the pending intent of the next scheduled alarm, and its saved intent must
        // target the splash screen.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void theAdConsentRowShowsTheConsentFormAndKeepsTheChoice() throws Exception {
        // Choosing the ad network and an app id is what makes the Ad consent row appear.
        AppRunner.startSite(AppRunner.siteWith(s -> {
            s.addProperty("advertising_platform", "admob");
            s.addProperty("android_admob_app_id", "ca-app-pub-0000000000000000~0000000000");
        }));
        openSettings();
        press("Ad consent");
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ads and your data", shadowOf(form).getTitle().toString());
        // Item 1 of the form is expected to store non-personalized consent once the app has
        // settled.
        shadowOf(form).clickOnItem(1);
        app.settle();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(AppRunner.app()).consentStatus);
    }

    @Test
    public void rightToLeftTextTurnsThePushSwitchAndFeedbackWithoutAMailAppKeepsTheSettingsOpen() throws Exception {
        AppRunner.startSite(AppRunner.siteWith(s -> s.addProperty("rtl_text_enable", true)));
        openSettings();
        TextView receive = AppRunner.find(app.top().getWindow().getDecorView(), TextView.class, "Receive notifications");
        // as set, before layout resolves it: the manifest does not declare RTL support
        assertEquals(View.TEXT_DIRECTION_RTL, (int) ReflectionHelpers.callInstanceMethod(receive, "getRawTextDirection"));

        shadowOf(AppRunner.app()).checkActivities(true);   // no app on the device takes mail
        // With checkActivities on, a mail intent that no activity handles throws
        // ActivityNotFoundException, and the app must absorb it and keep the settings on top.
        press("Email us");
        app.top(SettingsActivity.class);
    }

    @Test
    public void manageSubscriptionIsOfferedToASubscriber() throws Exception {
        // Subscription login plus an active club_monthly purchase is what shows the Manage
        // subscription row, which the first test found hidden.
        AppRunner.startSite(AppRunner.siteWith(s ->
                s.getAsJsonObject("login_settings").addProperty("android_login_type", "login_subscription")));
        PaidUser.subscribe("club_monthly");
        openSettings();
        press("Manage subscription");
        assertEquals(ROOT + "/account/", lastExternal().getDataString());
    }

    @Test
    public void theRatingPromptComesWithTheFifthArticle() throws Exception {
        AppRunner.startSite(AppRunner.siteWith(s -> {
            s.addProperty("show_rating_prompt", true);
            // An interval of zero days leaves only the count of opened articles to decide.
            s.addProperty("days_interval_rating_prompt", 0);
        }));
        app.launch();
        for (int i = 1; i <= 5; i++) {
            app.tap(AppRunner.find(app.top(HomepageActivity.class).getWindow().getDecorView(), TextView.class, "Welcome to the training club"));
            app.top(ArticleActivity.class);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            // For articles 1 to 4 no dialog may be showing, and on the fifth the latest dialog
            // must be.
            assertEquals("article " + i, i == 5, prompt != null && prompt.isShowing());
            // Back only before the fifth, so each pass of the loop starts from the home screen.
            if (i < 5) app.back();
        }
    }

    @Test
    public void thePromptWaitsForItsLaunchesAndDaysAndStopsOnceAnswered() throws Exception {
        // A bare activity is enough, since RateMeMaybe is called directly and not through the
        // app's screens.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = AppRunner.app().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        prefs.edit().putInt("days_interval_rating_prompt", 3).apply();
        for (int i = 0; i < 6; i++) assertNull(prompt(activity, prefs));   // the launches, not the days
        // After six silent launches, moving the start three days back lets the seventh launch show
        // the prompt.
        daysPass(prefs, 3);
        answer(prompt(activity, prefs), DialogInterface.BUTTON_NEUTRAL);   // later: both again

        // Later restarts both the launch count and the day count, so the very next launch is
        // silent.
        assertNull(prompt(activity, prefs));
        daysPass(prefs, 3);
        for (int i = 0; i < 3; i++) assertNull(prompt(activity, prefs));   // the days, not the launches
        answer(prompt(activity, prefs), DialogInterface.BUTTON_NEGATIVE);  // no, thanks
        // After no, thanks no launch shows it again, even thirty days on.
        daysPass(prefs, 30);
        for (int i = 0; i < 6; i++) assertNull(prompt(activity, prefs));
    }

    /** Days pass since the first launch that the prompt counts (the clock of the device is not the test's). */
    private static void daysPass(SharedPreferences prefs, int days) {
        // Moves the stored start time back: 3 days subtracts 259,200,000 ms. A missing value
        // counts from 0.
        prefs.edit().putLong("rateme_since", prefs.getLong("rateme_since", 0) - TimeUnit.DAYS.toMillis(days)).apply();
    }

    /** One launch counted by the prompt; the prompt if it showed. */
    private static AlertDialog prompt(Activity activity, SharedPreferences prefs) {
        // Cleared first so a dialog from an earlier run is not taken for one shown by this run.
        ShadowAlertDialog.reset();
        RateMeMaybe.create(activity, prefs).run();
        // Idling the main looper runs the work the prompt posts before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void answer(AlertDialog prompt, int which) {
        prompt.getButton(which).performClick();
        // Idle after the click so the answer is handled before the next launch is counted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, Object> tags() {
        // A TreeMap equals a Map.of with the same entries and shows its keys sorted in a failure
        // message.
        Map<String, Object> tags = new TreeMap<>();
        // The map is returned at once, so the assertions rely on the callback having run within
        // getTags.
        OneSignal.getTags((JSONObject json) -> json.keys().forEachRemaining(key -> tags.put(key, json.opt(key))));
        return tags;
    }

    /** Starts the app if need be, and picks the drawer's settings item. */
    private void openSettings() {
        // Launches only when no screen is up, so a call after back reuses the running app.
        if (app.top() == null) app.launch();
        app.top(HomepageActivity.class);
        app.drawerItem("Settings").top(SettingsActivity.class);
    }

    private void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        app.settle();
    }

    private Intent lastExternal() {
        // The last intent the app sent outside itself, read right after the press that sent it.
        return app.external.get(app.external.size() - 1);
    }

    /** Scrolls the row with this text into sight and taps it. */
    private void press(String text) {
        app.press(AppRunner.find(app.top().getWindow().getDecorView(), TextView.class, text));
    }
}
