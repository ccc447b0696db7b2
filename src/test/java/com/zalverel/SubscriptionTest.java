/*
 * Robolectric tests that drive the app through the AppRunner rule against a local SiteServer,
 * checking the subscription gate on the login screen, the subscription screen and the paywall
 * opened from a site page. subscriptionSite sets the site's android_login_type to
 * login_subscription, and PaidUser.subscribe, lapse and billingAvailable set what billing reports
 * before or between launches. Results are read from AuthorizeFunctions' state and headers, from
 * toasts, and from the request headers the site recorded. The created list is filled by lifecycle
 * callbacks that countCreated registers, so homes only counts HomepageActivity instances created
 * after that call. button calls the page's nativeFunctions JavaScript interface and then lets the
 * app settle.
 */
package com.zalverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.PaidUser;
import com.sun.net.httpserver.Headers;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.LoginActivity;
import com.zalverel.activity.PayWallActivity;
import com.zalverel.activity.SubscriptionActivity;
import com.zalverel.activity.WebActivity;
import com.zalverel.tools.AuthorizeFunctions;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.ZalverelWebViewClient;
import com.zalverel.views.MLWebView;
import com.vrfitness.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import site.SiteServer;

/** The subscription gate, the subscription screen and the paywall, on the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * The product the site configures: getPurchaseId falls back to it when unsubscribed, and it is
     * the product PaidUser subscribes to and the headers must carry.
     */
    private static final String SKU = "club_monthly";

    /**
     * Used alone, top(Class) is the check of which screen is in front, and it returns that
     * activity.
     */
    @Rule
    public final AppRunner app = new AppRunner();

    /**
     * Stays empty unless countCreated has been called in the test.
     */
    private final List<Activity> created = new ArrayList<>();

    /**
     * Only login_settings.android_login_type changes from the default site data; that value is
     * what puts the gate before the app.
     */
    private static SiteServer subscriptionSite() throws Exception {
        return AppRunner.startSite(AppRunner.siteWith(s ->
                s.getAsJsonObject("login_settings").addProperty("android_login_type", "login_subscription")));
    }

    @Test
    public void anUnpaidUserStaysAtTheGateUntilARestoredSubscriptionLetsThemIn() throws Exception {
        SiteServer site = subscriptionSite();
        // Registered before launch so that every HomepageActivity the test opens is counted,
        // including the first.
        countCreated();
        app.launch();
        app.top(LoginActivity.class);
        app.press(app.top().findViewById(R.id.registration_text));
        app.top(SubscriptionActivity.class);
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Join the club", "Try it free", "7 days free", "Restore purchase")));

        app.press(app.top().findViewById(R.id.button));     // the purchase flow ends unpurchased
        app.top(SubscriptionActivity.class);
        app.press(app.top().findViewById(R.id.restore));
        assertEquals("No subscription to restore.", ShadowToast.getTextOfLatestToast());
        app.top(SubscriptionActivity.class);
        app.back();
        app.top(LoginActivity.class);
        // Backing out of the subscription screen must leave the user unsubscribed and must not
        // create any homepage.
        assertFalse(AuthorizeFunctions.isSubscribed());
        assertEquals(0, homes());

        // bought on another device: restoring it opens the app, and the site is told
        app.press(app.top().findViewById(R.id.registration_text));
        // Subscribing after the screen is open means only the restore press can find the purchase.
        PaidUser.subscribe(SKU);
        app.press(app.top().findViewById(R.id.restore));
        assertEquals("You are subscribed.", ShadowToast.getTextOfLatestToast());
        app.top(HomepageActivity.class);
        // Exactly one homepage, so a successful restore opens the app once and not twice.
        assertEquals(1, homes());
        assertTrue(sentSubscription(site));
    }

    /**
     * No restore press is needed here: the subscription exists before the screen opens, and
     * opening the screen finds it and goes on to the homepage.
     */
    @Test
    public void aSubscriptionFoundByTheSubscriptionScreenOpensTheApp() throws Exception {
        subscriptionSite();
        app.launch();
        PaidUser.subscribe(SKU);
        app.press(app.top(LoginActivity.class).findViewById(R.id.registration_text));
        app.top(HomepageActivity.class);
        assertTrue(AuthorizeFunctions.isSubscribed());
    }

    @Test
    public void aPaidUserPassesTheGateOnceAtEachStartWithTheSubscriptionHeader() throws Exception {
        SiteServer site = subscriptionSite();
        PaidUser.subscribe(SKU);
        countCreated();
        app.launch();   // first start: settings loaded by the splash
        app.top(HomepageActivity.class);
        assertEquals(1, homes());
        assertTrue(AuthorizeFunctions.isSubscribed());
        // The bought product's id is also kept in the preferences' subscription order ids.
        assertTrue(new MySharedPreferences(AppRunner.app()).getPreferencesSubscriptionOrderIds().contains(SKU));
        assertTrue(sentSubscription(site));

        // created is not cleared, so this second start's homepage brings the count from 1 to 2.
        app.launch();   // next start: settings kept
        app.top(HomepageActivity.class);
        assertEquals(2, homes());
    }

    @Test
    public void aLapsedSubscriptionIsBackAtTheGateWithoutTheTrial() throws Exception {
        subscriptionSite();
        PaidUser.subscribe(SKU);
        app.launch();
        app.top(HomepageActivity.class);
        // Lapsing between starts checks that the gate runs again at the next start, not only at
        // the first.
        PaidUser.lapse();
        app.launch();
        app.top(LoginActivity.class);
        assertFalse(AuthorizeFunctions.isSubscribed());
        Map<String, String> headers = AuthorizeFunctions.getHttpHeaders();
        // A lapsed user sends no subscription id, and the subscribed header reads "false" rather
        // than being absent.
        assertNull(headers.get("x-ml-subscription-id"));
        assertEquals("false", headers.get("x-ml-is-user-subscribed"));

        app.press(app.top().findViewById(R.id.registration_text));
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Subscribe", "Monthly, cancel any time")));
        // After an earlier subscription the screen offers "Subscribe" without the free trial.
        assertFalse(texts.contains("Try it free"));
    }

    @Test
    public void withoutBillingTheSplashGoesOnToTheLogin() throws Exception {
        subscriptionSite();
        // With billing unavailable, the splash must not wait for a billing answer at either start.
        PaidUser.billingAvailable(false);
        try {
            app.launch();
            app.top(LoginActivity.class);
            app.launch();
            app.top(LoginActivity.class);
            assertFalse(AuthorizeFunctions.isSubscribed());
        } finally {
            // Restored in finally so that a failing assertion does not leave billing off for the
            // tests that run afterwards.
            PaidUser.billingAvailable(true);
        }
    }

    @Test
    public void subscriptionStatusAndPurchaseIdMakeTheHeaders() throws Exception {
        subscriptionSite();
        // Settings are loaded first, because the unsubscribed fallback of getPurchaseId comes from
        // the configured product.
        CommonFunctions.getSettings(AppRunner.app());
        AuthorizeFunctions.setSubscriptionStatus(true);
        AuthorizeFunctions.setPurchaseId("club_yearly");
        Map<String, String> headers = AuthorizeFunctions.getHttpHeaders();
        assertEquals("club_yearly", headers.get("x-ml-subscription-id"));
        assertEquals("true", headers.get("x-ml-is-user-subscribed"));

        // unsubscribed, the configured product is the one offered again
        AuthorizeFunctions.setSubscriptionStatus(false);
        // Once unsubscribed, the purchase id set above is no longer reported: the configured
        // product is, and the id header is dropped.
        assertEquals(SKU, AuthorizeFunctions.getPurchaseId());
        assertNull(AuthorizeFunctions.getHttpHeaders().get("x-ml-subscription-id"));
    }

    @Test
    public void eachPaywallButton() throws Exception {
        // The plain site data is used, without the subscription login type, so the app opens
        // without a gate and the drawer leads to the page with the buttons.
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        app.drawerItem("Members area");
        // a button of the site's page opens the paywall (the stand-in has no offer page: any page stands for it)
        String offer = "https://localhost:8443/?page_id=101";
        button("subscription_screen", "", offer);
        PayWallActivity paywall = app.top(PayWallActivity.class);
        assertEquals(offer, shadowOf(webView()).getLastLoadedUrl());

        button("in_app_purchase", SKU, "");
        button("restore_purchase", "", "");
        assertEquals("No subscription to restore.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() == paywall && !AuthorizeFunctions.isSubscribed());

        button("login", "", "");
        app.top(LoginActivity.class);
        app.back();
        // Back from the login screen returns to the same paywall instance, not a new one.
        assertTrue(app.top() == paywall);
        button("subscription_screen", "", offer);
        // A second subscription_screen press stacks a new PayWallActivity, which close_screen then
        // finishes to show the first one again.
        assertTrue(app.top(PayWallActivity.class) != paywall);
        button("close_screen", "", "");
        assertTrue(app.top() == paywall);

        PaidUser.subscribe(SKU);
        button("restore_purchase", "", "");
        assertEquals("You are subscribed.", ShadowToast.getTextOfLatestToast());
        app.top(WebActivity.class);
        assertTrue(AuthorizeFunctions.isSubscribed());
        // After the restore the web screen's last load carries the subscription id header, e.g.
        // "club_monthly".
        assertEquals(SKU, shadowOf(webView()).getLastAdditionalHttpHeaders().get("x-ml-subscription-id"));
    }

    /**
     * True as soon as one recorded request carries both SKU as the subscription id and "true" as
     * the subscribed flag; a request with only one of them does not count.
     */
    private static boolean sentSubscription(SiteServer site) {
        // Holds the list's lock while scanning so that requests the server records meanwhile do
        // not interleave with the iteration.
        synchronized (site.received) {
            for (Headers headers : site.received) {
                if (SKU.equals(headers.getFirst("x-ml-subscription-id"))
                        && "true".equals(headers.getFirst("x-ml-is-user-subscribed"))) return true;
            }
        }
        return false;
    }

    /**
     * Only onActivityCreated records anything; calling this twice in one test would register two
     * callbacks and count each activity twice.
     */
    private void countCreated() {
        AppRunner.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
    }

    /**
     * Counts HomepageActivity instances created since countCreated, whether or not they are still
     * open.
     */
    private long homes() {
        return created.stream().filter(a -> a instanceof HomepageActivity).count();
    }

    /** Calls the page's native functions as its button of this type does. */
    private void button(String type, String sku, String url) {
        ((ZalverelWebViewClient.JSPostOnClickListener) shadowOf(webView()).getJavascriptInterface("nativeFunctions"))
                .handleButton(type, sku, url);
        // Lets the work posted by the button run, so the assertions see the screen it leads to.
        app.settle();
    }

    private MLWebView webView() {
        // Looks up the first MLWebView in the front activity's window, so the result follows
        // whichever screen is in front.
        return AppRunner.find(app.top().getWindow().getDecorView(), MLWebView.class, null);
    }


}
