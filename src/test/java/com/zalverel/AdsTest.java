/*
 * Runs the whole app through AppRunner against a site whose settings.json each test edits first,
 * then checks where banners and native ads land, which list rows hold ads, after how many articles
 * an interstitial shows, and which analytics hits and events the app sends. Each test builds its
 * settings with startSite and ads, launches the launcher activity, and reads the screen by walking
 * view trees with holds, adIn, tab and adRows. Results come from static counters and lists on the
 * ad and analytics classes, which the rule empties after every test, so each test starts with zero
 * interstitials shown and no hits recorded.
 */
package com.zalverel;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PaidUser;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.onesignal.OneSignal;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.ArticlePagerAdapter;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.LoginActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.ads.interstitial.InterstitialAdsController;
import com.vrfitness.android.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

/** Ads placed by the site's settings, and analytics events; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * After each test the rule ends every activity, stops the site and resets static state, so no
     * test sees another's screens, counters or hits.
     */
    @Rule
    public final AppRunner app = new AppRunner();

    /**
     * With interval 3 the list holds three posts and then an ad, so ads take every fourth row: 3,
     * 7 and 11 among the first 13 rows.
     */
    @Test
    public void adsFollowTheSitesSettingsFromTheStart() throws Exception {
        startSite(s -> {
            ads(s, "admob");
            // A top position must fill banner_top and leave banner_bottom with no children at all.
            s.addProperty("android_banner_position", "top");
            s.addProperty("android_native_ad_interval", 3);
            s.addProperty("android_native_ad_type", "large");
            s.addProperty("android_interstitial_interval", 2);
        });
        app.launch();
        HomepageActivity home = app.top(HomepageActivity.class);
        assertTrue(holds(home.findViewById(R.id.banner_top), "Ad"));
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.banner_bottom)).getChildCount());
        RecyclerView list = home.findViewById(R.id.native_list);
        // Scanning 13 rows means positions 0 to 12, enough to meet all three ad rows.
        assertEquals(asList(3, 7, 11), adRows(list, 13));

        // the interstitial comes once two articles have been opened
        List<Integer> shown = new ArrayList<>();
        // Rows 0 to 2 are all posts, since the first ad sits at row 3; going back after each one
        // puts the list on top again for the next open.
        for (int row = 0; row < 3; row++) {
            open(list, row);
            shown.add(InterstitialAd.shownCount);
            app.back();
        }
        // With interval 2 the count is still 0 after the first and second articles and becomes 1
        // only when the third is opened.
        assertEquals(asList(0, 0, 1), shown);
        // The post hit must carry the tracking id that ads() wrote into the site's
        // google-tracking-id.
        assertEquals("UA-77", hit("post", "post").get("&tid"));
    }

    /**
     * With interval 4 the list holds four posts and then an ad, so ads take every fifth row: 4, 9,
     * 14 and so on.
     */
    @Test
    public void nativeAdRowsFollowTheIntervalOnEveryPageAndKeepThePostsInOrder() throws Exception {
        startSite(s -> {
            ads(s, "fban");
            s.addProperty("android_native_ad_interval", 4);
            s.addProperty("android_native_ad_type", "small");
            s.addProperty("android_native_ad_height", 250);
        });
        app.launch();
        RecyclerView list = app.top(HomepageActivity.class).findViewById(R.id.native_list);
        // Only the first page has loaded at this point, so 12 rows hold just two ads.
        assertEquals(asList(4, 9), adRows(list, 12));
        // scrolled to its end, the list loads the next page and the rows go on: 20 posts, 5 ads
        list.scrollBy(0, 1000000);
        // The next page arrives from the site in the background, so the test keeps idling until
        // the adapter has grown rather than settling once.
        app.waitFor("the second page", () -> list.getAdapter().getItemCount() == 25);
        assertEquals(asList(4, 9, 14, 19, 24), adRows(list, 25));

        // any height set picks the large Audience Network layout, filled by its view holder
        ViewGroup ad = (ViewGroup) ((ViewGroup) row(list, 4)).getChildAt(0);
        // Two levels down from row 4: the row's first child is the ad box, whose own first child
        // must be a LinearLayout and which must show the text Sponsored.
        assertTrue(ad.getChildAt(0) instanceof LinearLayout && holds(ad, "Sponsored"));
        // the row after the first ad is the fifth post
        open(list, 5);
        // A missing extra reads as -1, so an article opened without an id fails the match as well.
        assertEquals(7, app.top().getIntent().getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, -1));
    }

    @Test
    public void theInterstitialCountsArticlesAgainAfterItIsShown() throws Exception {
        startSite(s -> {
            ads(s, "gdfp");
            s.addProperty("android_interstitial_interval", 2);
        });
        app.launch();
        HomepageActivity home = app.top(HomepageActivity.class);
        assertTrue(holds(home.findViewById(R.id.banner_bottom), "Ad"));
        open(home.findViewById(R.id.native_list), 0);
        ViewPager pager = app.top(ArticleActivity.class).findViewById(R.id.pager);
        // one article read; each swipe to the next one counts, with the ad ready again meanwhile
        List<Integer> shown = new ArrayList<>();
        // Each pass waits for a loaded interstitial first, since a show can only be counted when
        // one is ready, then swipes one page and waits for that article's post to load.
        for (int i = 0; i < 4; i++) {
            app.waitFor("the interstitial", () -> InterstitialAdsController.getInstance().getAdMobInterstitial().isLoaded());
            // The target page is computed before the swipe so the wait checks that exact page
            // rather than whatever is current later.
            int next = pager.getCurrentItem() + 1;
            pager.setCurrentItem(next);
            app.waitFor("article " + next, () -> shownPost(pager, next));
            shown.add(InterstitialAd.shownCount);
        }
        // The four records come after the second, third, fourth and fifth articles read; with
        // interval 2 the shows land on the third and fifth, so the count starts over after each
        // show instead of running on from the total.
        assertEquals(asList(0, 1, 1, 2), shown);
    }

    @Test
    public void whenBillingCannotTellTheInterstitialStillComes() throws Exception {
        startSite(s -> {
            ads(s, "admob");
            s.addProperty("android_interstitial_interval", 1);
            s.getAsJsonObject("login_settings").addProperty("android_login_type", "login_subscription");
        });
        // Billing setup now fails with SERVICE_UNAVAILABLE, so the app cannot learn whether the
        // user subscribes. AppRunner does not reset this static field, which is why the finally
        // block restores OK for later tests.
        ReflectionHelpers.setStaticField(BillingClient.class, "setupResponse", BillingClient.BillingResponse.SERVICE_UNAVAILABLE);
        try {
            app.launch();
            // With the subscription login type the test expects the login screen on top after
            // launch, not the homepage.
            LoginActivity login = app.top(LoginActivity.class);
            ((EditText) login.findViewById(R.id.login)).setText("reader");
            ((EditText) login.findViewById(R.id.password)).setText("reader123");
            // Signing in must leave HomepageActivity on top, or the next line fails.
            app.tap(login.findViewById(R.id.btn_sign_in));
            RecyclerView list = app.top(HomepageActivity.class).findViewById(R.id.native_list);
            open(list, 0);
            app.back();
            open(list, 1);
            // With interval 1 the second article brings the first interstitial, so an unknown
            // billing state does not hold the ad back.
            assertEquals(1, InterstitialAd.shownCount);
        } finally {
            ReflectionHelpers.setStaticField(BillingClient.class, "setupResponse", BillingClient.BillingResponse.OK);
        }
    }

    @Test
    public void subscribersGetListAdsButNoInterstitialWhenTheSettingsSaySo() throws Exception {
        // List ads allowed for subscribers, interstitials not.
        subscriber(true, false);
        HomepageActivity home = app.top(HomepageActivity.class);
        // The subscriber gets no homepage banner, yet the list still follows interval 3 with ads
        // at rows 3, 7 and 11.
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.banner_bottom)).getChildCount());
        assertEquals(asList(3, 7, 11), adRows(home.findViewById(R.id.native_list), 13));
        for (int row = 0; row < 2; row++) {
            open(home.findViewById(R.id.native_list), row);
            ViewGroup banner = app.top().findViewById(R.id.bottom_ad_banner);
            // The article's bottom banner must be neither visible nor filled with any child.
            assertFalse(banner.isShown() || banner.getChildCount() > 0);
            app.back();
        }
        // Interval 1 and two articles would bring one show for other users; for this subscriber
        // none comes.
        assertEquals(0, InterstitialAd.shownCount);
    }

    @Test
    public void subscribersGetInterstitialsButNoListAdsWhenTheSettingsSaySo() throws Exception {
        // The reverse case: interstitials allowed for subscribers, list ads not.
        subscriber(false, true);
        HomepageActivity home = app.top(HomepageActivity.class);
        // Ten rows scanned and none holds an ad.
        assertEquals(asList(), adRows(home.findViewById(R.id.native_list), 10));
        for (int row = 0; row < 2; row++) {
            open(home.findViewById(R.id.native_list), row);
            app.back();
        }
        // Interval 1 over two articles gives exactly one show, as for a user without a
        // subscription.
        assertEquals(1, InterstitialAd.shownCount);
    }

    @Test
    public void theKillSwitchLeavesNoAdAnywhere() throws Exception {
        startSite(s -> {
            ads(s, "gdfp");
            s.addProperty("android_native_ad_interval", 3);
            s.addProperty("android_interstitial_interval", 1);
        });
        // Swapped in before launch, so every read of the flag during the app's start already
        // returns true.
        disableAdvertising();
        app.launch();
        HomepageActivity home = app.top(HomepageActivity.class);
        // The whole window is searched, so no "Ad" box may show anywhere though platform, list
        // interval and interstitial interval are all set.
        assertFalse(holds(home.getWindow().getDecorView(), "Ad"));
        for (int row = 0; row < 2; row++) {
            open(home.findViewById(R.id.native_list), row);
            assertFalse(holds(app.top().getWindow().getDecorView(), "Ad"));
            app.back();
        }
        // Even with interval 1 over two articles, no interstitial shows.
        assertEquals(0, InterstitialAd.shownCount);
    }

    @Test
    public void articleAdsGoWhereTheSettingsPlaceThemAndTheirClicksAreTracked() throws Exception {
        startSite(s -> {
            ads(s, "admob");
            s.addProperty("android_banner_position", "bottom");
        });
        app.launch();
        HomepageActivity home = app.top(HomepageActivity.class);
        // The label (&el) of the click hit is the banner's unit id, and the action names platform,
        // ad kind, screen and position.
        app.tap(adIn(home.findViewById(R.id.banner_bottom)));
        assertEquals("phone-banner", hit("ad_clicked", "admob`s_banner_clicked_in_homepage_bottom").get("&el"));

        open(home.findViewById(R.id.native_list), 0);
        ArticleActivity article = app.top(ArticleActivity.class);
        // With the banner placed at the bottom, the article's top slot must be GONE, not just
        // empty.
        assertEquals(View.GONE, article.findViewById(R.id.top_ad_banner).getVisibility());
        app.tap(adIn(article.findViewById(R.id.bottom_ad_banner)));
        assertEquals("phone-banner", hit("ad_clicked", "admob`s_banner_clicked_in_article_bottom").get("&el"));
    }

    /**
     * The xlarge qualifier makes the app choose the tablet banner unit, checked through the click
     * label below.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void tabletsGetTheTabletBannerAndArticlesTheNativeAdAtItsPosition() throws Exception {
        startSite(s -> {
            ads(s, "fban");
            s.addProperty("android_banner_position", "top");
            s.addProperty("android_native_ad_article_unit_id", "native-article");
            s.addProperty("android_native_ad_article_position", "top");
        });
        app.launch();
        app.tap(adIn(app.top(HomepageActivity.class).findViewById(R.id.banner_top)));
        assertEquals("tablet-banner", hit("ad_clicked", "facebook`s_banner_clicked_in_homepage_top").get("&el"));

        open(app.top().findViewById(R.id.native_list), 0);
        ArticleActivity article = app.top(ArticleActivity.class);
        // The native article ad is placed at the top, so the bottom slot stays empty.
        assertEquals(0, ((ViewGroup) article.findViewById(R.id.bottom_ad)).getChildCount());
        // Tapping the native ad's first view must report the article unit id, not the list one, as
        // the click label.
        app.tap(((ViewGroup) article.findViewById(R.id.top_ad)).getChildAt(0));
        assertEquals("native-article", hit("ad_clicked", "facebook`s_native_clicked_in_article_top").get("&el"));
    }

    @Test
    public void eventsReachTheAnalyticsUnderTheSitesTrackingId() throws Exception {
        // Platform NONE places no ads, yet analytics must still be sent.
        startSite(s -> ads(s, "NONE"));
        app.launch();
        HomepageActivity home = app.top(HomepageActivity.class);
        // Row 1 is the second post; the title is checked in both the Firebase event and the Google
        // Analytics hit.
        open(home.findViewById(R.id.native_list), 1);
        assertEquals("Setting goals you keep", event("post").getString("title"));
        Map<String, String> post = hit("post", "post");
        assertEquals("Setting goals you keep", post.get("&el"));
        assertEquals("UA-77", post.get("&tid"));
        app.back();

        // Choosing a tab sends a list event titled with the tab's label.
        app.tap(tab(home.findViewById(R.id.sliding_tabs), "Training"));
        assertEquals("Training", event("list").getString("title"));

        // Opens a notification whose data holds post id 7; both the hit label and the event's
        // post_id must be that id as text.
        OneSignal.openNotification(new JSONObject().put(HomepageActivity.EXTRA_POST_ID, 7), null);
        assertEquals("7", hit("notificationOpened", "notification_opened_with_post_id").get("&el"));
        assertEquals("7", event("notificationOpened").getString("post_id"));
    }

    // ------------------------------------------------------------------ helpers

    private static void startSite(Consumer<JsonObject> edit) throws Exception {
        // Copies the site folder with the edited settings and (re)starts the server on that copy,
        // so each test sees only its own settings.
        AppRunner.startSite(AppRunner.siteWith(edit));
    }

    /**
     * The unit ids and tracking id set here are the values the tests later find as hit labels and
     * tracking id.
     */
    private static void ads(JsonObject s, String platform) {
        s.addProperty("advertising_platform", platform);
        s.addProperty("android_phone_banner_unit_id", "phone-banner");
        s.addProperty("android_tablet_banner_unit_id", "tablet-banner");
        s.addProperty("android_interstitial_unit_id", "interstitial");
        s.addProperty("android_native_ad_unit_id", "native-list");
        s.addProperty("google-tracking-id", "UA-77");
    }

    /** A user with a held subscription on a site with subscriptions, ads on every place. */
    private void subscriber(boolean listAds, boolean interstitials) throws Exception {
        // Every ad place is switched on: list ads every 3 posts, an interstitial on each article,
        // and the subscription login type, with the two subscriber flags deciding what remains.
        startSite(s -> {
            ads(s, "admob");
            s.addProperty("android_native_ad_interval", 3);
            s.addProperty("android_interstitial_interval", 1);
            s.getAsJsonObject("login_settings").addProperty("android_login_type", "login_subscription");
            s.addProperty("android_native_ad_app_subscription_show", listAds);
            s.addProperty("android_interstitial_app_subscription_show", interstitials);
        });
        // The purchase is already held when the app starts, so billing finds it from the first
        // query.
        PaidUser.subscribe("club_monthly");
        app.launch();
    }

    /** BaseApplication.shouldDisableAllKindOfAds reads R.bool.disable_advertising as true from now on. */
    private static void disableAdvertising() {
        Context base = BaseApplication.getContext();
        Resources resources = base.getResources();
        // Built on the same assets, metrics and configuration, so every other resource lookup
        // answers as before.
        Resources killSwitchOn = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // The flag reads true whatever the resource says; any other boolean comes from the
                // real resources.
                return id == R.bool.disable_advertising || super.getBoolean(id);
            }
        };
        // Only code that reaches resources through BaseApplication's stored context sees the
        // swapped flag.
        ReflectionHelpers.setStaticField(BaseApplication.class, "mContext", new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return killSwitchOn;
            }
        });
    }

    /** Taps the list row at that position and returns with the article opened. */
    private void open(RecyclerView list, int position) {
        app.tap(row(list, position));
        // Fails the test unless the tap actually left an article screen on top.
        app.top(ArticleActivity.class);
    }

    /** The row at that position, scrolled into view. */
    private View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Settling lets the scroll and layout run, so the row's view holder exists before it is
        // looked up.
        app.settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls the list from its top as a finger would, until row rows - 1; the rows that showed an ad. */
    private static List<Integer> adRows(RecyclerView list, int rows) {
        // A TreeSet keeps positions sorted and once each, since a row often stays on screen over
        // several passes.
        Set<Integer> ads = new TreeSet<>();
        // Scrolls far up first so the scan always starts from row 0.
        list.scrollBy(0, -1000000);
        int last = -1;
        do {
            // Half-height steps overlap, so every row is on screen in at least one pass.
            list.scrollBy(0, list.getHeight() / 2);
            // Idling lets the list bind the new rows and the ads fill before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                int position = list.getChildAdapterPosition(row);
                last = Math.max(last, position);
                // Only visible rows below the limit count; holds ignores hidden views, so an
                // empty, hidden ad slot is not an ad row.
                if (position < rows && holds(row, "Placeholder ad")) ads.add(position);
            }
        } while (last < rows - 1 && list.canScrollVertically(1));
        return new ArrayList<>(ads);
    }

    private static boolean shownPost(ViewPager pager, int item) {
        ArticlePagerAdapter adapter = (ArticlePagerAdapter) pager.getAdapter();
        // The page must be current and its fragment must already hold the loaded post.
        return pager.getCurrentItem() == item && adapter.getFragment(item).getPost() != null;
    }

    /** The "Ad" box that an ad stand-in put into the container. */
    private static View adIn(View container) {
        // Unlike holds, this does not check visibility, so it also finds a box in a hidden
        // container.
        if (container instanceof TextView && "Ad".contentEquals(((TextView) container).getText())) return container;
        if (container instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) container).getChildCount(); i++) {
                View found = adIn(((ViewGroup) container).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View tab(View tabs, String label) {
        // The tab views are taken to sit in the first child of the tabs view.
        ViewGroup strip = (ViewGroup) ((ViewGroup) tabs).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (holds(strip.getChildAt(i), label)) return strip.getChildAt(i);
        }
        throw new AssertionError("no tab " + label);
    }

    private static boolean holds(View view, String text) {
        // A hidden view hides its whole subtree, so nothing below it can match.
        if (!view.isShown()) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The last Google Analytics hit with that category and action. */
    private static Map<String, String> hit(String category, String action) {
        // Reads under the list's own monitor, the same one any writer synchronizing on it takes.
        synchronized (Tracker.hits) {
            // Searches from the end so the newest matching hit wins.
            for (int i = Tracker.hits.size() - 1; i >= 0; i--) {
                Map<String, String> hit = Tracker.hits.get(i);
                if (category.equals(hit.get("&ec")) && action.equals(hit.get("&ea"))) return hit;
            }
        }
        // The message lists every hit recorded, to show what was sent instead.
        throw new AssertionError("no hit " + category + "/" + action + " in " + Tracker.hits);
    }

    /** The parameters of the last Firebase event of that name. */
    private static Bundle event(String name) {
        synchronized (FirebaseAnalytics.events) {
            // Searches from the end so the newest event of that name wins.
            for (int i = FirebaseAnalytics.events.size() - 1; i >= 0; i--) {
                Pair<String, Bundle> event = FirebaseAnalytics.events.get(i);
                if (event.first.equals(name)) return event.second;
            }
        }
        throw new AssertionError("no event " + name + " in " + FirebaseAnalytics.events);
    }
}
