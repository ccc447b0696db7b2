/*
 * Robolectric tests of the welcome page shown at the first start, of notification opens delivered
 * through OneSignal.openNotification, and of view links into the app. The site data sets the
 * welcome page URL and the login type, and app.launch starts the app either plainly or with a link
 * intent resolved through the package manager. confirm calls the welcome page's mlConfirmButton
 * interface, and events flattens the FirebaseAnalytics event log into "name key=value" strings.
 * recordScreens fills created with the simple class names of created activities, in order, so a
 * test can count how often a screen was made.
 */
package com.zalverel;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.CategoryActivity;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.LoginActivity;
import com.zalverel.activity.PageActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.activity.WebActivity;
import com.zalverel.activity.WelcomeScreenActivity;
import com.vrfitness.android.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The welcome screen on the first start; opened push notifications and deep links. */
@RunWith(RobolectricTestRunner.class)
public class WelcomePushLinkTest {
    /**
     * The address the local site and the tests' links use; page and post URLs are built on it.
     */
    private static final String ROOT = "https://localhost:8443";

    @Rule
    public final AppRunner app = new AppRunner();

    /** The screens the app created, in order. */
    private final List<String> created = new ArrayList<>();

    @Test
    public void firstStartShowsTheWelcomePageUntilConfirmedAndLaterStartsSkipIt() throws Exception {
        // Registered before the site starts and the app launches, so every screen of the first
        // start is recorded.
        recordScreens();
        AppRunner.startSite(AppRunner.siteWith(s -> s.addProperty("welcome_screen_url", ROOT + "/?page_id=101")));
        // the app was created before the welcome page was known to it: no SDKs yet
        ReflectionHelpers.setStaticField(OneSignal.class, "openedHandler", null);
        app.launch();
        WelcomeScreenActivity welcome = app.top(WelcomeScreenActivity.class);
        WebView page = welcome.findViewById(R.id.webview);
        // The welcome page loads exactly the URL the site configured.
        assertEquals(ROOT + "/?page_id=101", shadowOf(page).getLastLoadedUrl());
        // With no handler set yet, the open is not taken, so this push does not start the app on
        // the post.
        assertFalse(OneSignal.openNotification(null, ROOT + "/?p=2"));

        confirm(page);
        app.top(HomepageActivity.class);
        // This post title appears on the homepage, so it is used here as a sign the homepage
        // loaded.
        assertTrue(app.texts().contains("Setting goals you keep"));
        // confirming started the SDKs: the push handler is registered
        assertTrue(OneSignal.openNotification(null, null));
        // Runs the work that the handled open above posted before the next launch.
        app.settle();

        // Clearing keeps only the second start's screens, so the check below is about the later
        // start alone.
        created.clear();
        app.launch();
        app.top(HomepageActivity.class);
        assertFalse(created.toString(), created.contains("WelcomeScreenActivity"));
    }

    @Test
    public void backOnTheWelcomePageDoesNotSkipItAndConfirmingGoesOnToLogin() throws Exception {
        recordScreens();
        AppRunner.startSite(AppRunner.siteWith(s -> {
            s.addProperty("welcome_screen_url", ROOT + "/?page_id=101");
            s.getAsJsonObject("login_settings").addProperty("android_login_type", "login");
        }));
        app.launch();
        // Back does not finish the welcome activity, so the page cannot be skipped this way.
        app.back();
        WelcomeScreenActivity welcome = app.top(WelcomeScreenActivity.class);
        assertFalse(welcome.isFinishing());

        // a later start without confirming shows it again; confirming goes on to the login the site asks for
        app.launch();
        // Two creations: the second start shows the welcome page again because the user did not
        // confirm it.
        assertEquals(2, created.stream().filter("WelcomeScreenActivity"::equals).count());
        confirm(app.top(WelcomeScreenActivity.class).findViewById(R.id.webview));
        // The site's login type "login" decides the screen after confirming.
        app.top(LoginActivity.class);
    }

    @Test
    public void anOpenedPushForAPostShowsThePost() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        app.top(HomepageActivity.class);
        assertTrue(OneSignal.openNotification(new JSONObject().put("post_id", 7), null));
        app.settle();
        // The post id from the notification data reaches the article screen as EXTRA_ARTICLE_ID; 0
        // would mean it was missing.
        assertEquals(7, app.top(ArticleActivity.class).getIntent().getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));
        // The open is also logged as a notificationOpened event with the data's key and value.
        assertTrue(events().contains("notificationOpened post_id=7"));
    }

    @Test
    public void anOpenedPushForAUrlShowsWhatTheUrlNames() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        // the data's url wins over the launch URL; a site page opens as a page
        assertTrue(OneSignal.openNotification(new JSONObject().put("url", ROOT + "/?page_id=101"), "https://example.org/news"));
        app.settle();
        // Page 101 of the data's url opens as a page screen, not as the launch URL on another
        // site.
        assertEquals(101, app.top(PageActivity.class).getIntent().getIntExtra(PageActivity.EXTRA_ID, 0));
        assertTrue(app.texts().contains("About us"));
        // another site's URL opens in the in-app browser
        assertTrue(OneSignal.openNotification(null, "https://example.org/news"));
        app.settle();
        // With no data, the launch URL decides, and another site's address goes to the web screen
        // unchanged.
        assertEquals("https://example.org/news", app.top(WebActivity.class).getIntent().getStringExtra(WebActivity.EXTRA_URL));
        assertTrue(events().containsAll(asList("notificationOpened url=" + ROOT + "/?page_id=101", "notificationOpened url=https://example.org/news")));
    }

    @Test
    public void aPushOpenedWhileTheAppIsClosedStartsItOnThePost() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        // an intent:// URL with nothing to handle it goes to its fallback, here a post of the site
        String url = "intent://open/#Intent;scheme=club;package=org.example.none;S.browser_fallback_url="
                + Uri.encode(ROOT + "/?p=2") + ";end";
        // No launch comes first, so the notification open itself must start the app.
        assertTrue(OneSignal.openNotification(new JSONObject().put("url", url), null));
        app.settle();
        assertEquals(2, app.top(ArticleActivity.class).getIntent().getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));
    }

    @Test
    public void aLinkIntoTheAppShowsThePostPageOrCategoryItNames() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch(link(ROOT + "/?p=2"));
        assertEquals(2, app.top(ArticleActivity.class).getIntent().getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));

        app.launch(link(ROOT + "/category/nutrition/"));
        app.top(CategoryActivity.class);
        // The category screen lists that category's posts.
        assertTrue(app.texts().containsAll(asList("Nutrition", "Vegetables in every meal", "Coffee and training")));
        // The homepage post is absent, so this is the category's list, not the homepage.
        assertFalse(app.texts().contains("Setting goals you keep"));
    }

    @Test
    public void aLinkTheUrlDoesNotNameIsLookedUpOnTheSite() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        // the site's permalink lookup finds the page at this address
        app.launch(link(ROOT + "/coaches/"));
        assertEquals(102, app.top(PageActivity.class).getIntent().getIntExtra(PageActivity.EXTRA_ID, 0));
        // an address the site does not know opens in the in-app browser
        app.launch(link(ROOT + "/events/"));
        assertEquals(ROOT + "/events/", app.top(WebActivity.class).getIntent().getStringExtra(WebActivity.EXTRA_URL));
    }

    /** The intent Android hands the app for a tapped link, by the manifest's filter. */
    private static Intent link(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolves the view intent through the manifest, so the test fails if the link filter
        // stops routing to the splash.
        ResolveInfo target = AppRunner.app().getPackageManager().resolveActivity(view, 0);
        assertEquals(SplashScreenActivity.class.getName(), target.activityInfo.name);
        // An explicit class makes the launch go to the activity that resolution found.
        return view.setClassName(AppRunner.app(), target.activityInfo.name);
    }

    /** The welcome page's script presses its confirm button. */
    private void confirm(WebView page) throws Exception {
        Object button = shadowOf(page).getJavascriptInterface("mlConfirmButton");
        // getMethod finds only public methods; the interface object is whatever class the page
        // registered.
        Method performClick = button.getClass().getMethod("performClick");
        // Needed because invoking a public method of a class that is not public from another
        // package would otherwise throw IllegalAccessException.
        performClick.setAccessible(true);
        performClick.invoke(button);
        // Lets the activity changes posted by the click run before the caller checks the screen in
        // front.
        app.settle();
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        // Iterates over a copy, so events logged while the loop runs cannot make the list change
        // under it.
        for (Pair<String, Bundle> event : new ArrayList<>(FirebaseAnalytics.events)) {
            StringBuilder text = new StringBuilder(event.first);
            // A bundle with post_id 7 and the name notificationOpened gives "notificationOpened
            // post_id=7"; several keys follow the bundle's key order.
            for (String key : event.second.keySet()) text.append(' ').append(key).append('=').append(event.second.get(key));
            events.add(text.toString());
        }
        return events;
    }

    private void recordScreens() {
        AppRunner.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                // Simple names, e.g. "WelcomeScreenActivity", are what the tests compare against.
                created.add(activity.getClass().getSimpleName());
            }

            public void onActivityStarted(Activity activity) { }

            public void onActivityResumed(Activity activity) { }

            public void onActivityPaused(Activity activity) { }

            public void onActivityStopped(Activity activity) { }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

            public void onActivityDestroyed(Activity activity) { }
        });
    }
}
