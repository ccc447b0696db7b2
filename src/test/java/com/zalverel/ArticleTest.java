/*
 * Robolectric tests drive the app through AppRunner against a local site server, opening articles
 * from the post list or by intent and checking the article pager, its toolbar menu, web view,
 * image gallery, downloads and database. Loads run off the main thread, so each step that waits on
 * the site goes through app.settle or app.waitFor before asserting. Tests that need data start the
 * site first, with its stock data or a settings file changed by siteWith, and may stop it to make
 * requests fail. Helpers at the end find a pager's shown post, its fragment and web view, and a
 * list row by title by walking the view tree and scrolling the list.
 */
package com.zalverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.Headers;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.ArticlePagerAdapter;
import com.zalverel.activity.ImagePagerActivity;
import com.zalverel.fragment.ArticleFragment;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.Image;
import com.zalverel.object.Post;
import com.zalverel.object.WordpressDate;
import com.zalverel.sqlite.PostOpenCountTable;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.sqlite.ZalverelDB;
import com.zalverel.tasks.LoadPostAsyncTask;
import com.zalverel.tasks.LoadPostTaskResultCallback;
import com.zalverel.tools.ArticleJavascriptInterface;
import com.zalverel.tools.DatabaseFunctions;
import com.zalverel.tools.PostNetworkStatusCommunicator;
import com.zalverel.tools.ads.interstitial.InterstitialAdsController;
import com.zalverel.views.MLWebView;
import com.zalverel.views.MLWebViewWithLoading;
import com.vrfitness.android.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Timer;
import java.util.TimerTask;

import site.SiteServer;

/** Reading an article; and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    /**
     * Expected base URLs, share text and image URLs are all built on this address of the local
     * site.
     */
    private static final String ROOT = "https://localhost:8443";

    /**
     * JUnit makes a new test instance per test, so each test gets its own AppRunner; launch, tap,
     * top, settle and waitFor all act through it.
     */
    @Rule
    public final AppRunner app = new AppRunner();

    /**
     * Opens post 25 from the list, swipes forward to 24 and then 2, and on post 2 checks the
     * comment badge, sharing, favouriting, a full-screen video and saving the featured image, then
     * reopens from a later row.
     */
    @Test
    public void aPostTappedInTheListSwipesThroughTheListAndIsSharedFavouritedAndItsImageSaved() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        app.tap(row(app, "Setting goals you keep"));
        ArticleActivity article = app.top(ArticleActivity.class);
        ViewPager pager = article.findViewById(R.id.pager);
        // shownPost is -1 until the page has both its post and its view, so this waits out the
        // asynchronous load.
        app.waitFor("post 25", () -> shownPost(pager) == 25);
        // The page renders its post with loadDataWithBaseURL, using the post's link as the base
        // URL.
        ShadowWebView.LoadDataWithBaseURL html = shadowOf(webOf(pager)).getLastLoadDataWithBaseURL();
        assertEquals(ROOT + "/?p=25", html.baseUrl);
        assertTrue(html.data, html.data.contains("Pick one goal for the month"));

        // The pager follows the list's order, so the next pages after 25 are 24 and then 2.
        swipe(pager, 24);
        swipe(pager, 2);
        Toolbar toolbar = article.findViewById(R.id.toolbar);
        // The comment count sits in the action view of the comment menu item, not in its title.
        TextView comments = toolbar.getMenu().findItem(R.id.action_comment).getActionView().findViewById(R.id.comments);
        assertEquals("2", comments.getText().toString());

        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        app.settle();
        // Sharing goes through a chooser, so the share itself is the EXTRA_INTENT of the last
        // intent recorded in app.external.
        Intent share = app.external.get(app.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ten minutes of stretching\n" + ROOT + "/?p=2", share.getStringExtra(Intent.EXTRA_TEXT));

        // Each tap toggles the favourite; the database and the icon's resource id are both checked
        // after each tap, first on and then off.
        toolbar.getMenu().performIdentifierAction(R.id.action_favorite, 0);
        assertTrue(DatabaseFunctions.isPostInFavorites(2));
        assertEquals(R.drawable.ic_bookmark_on, shadowOf(toolbar.getMenu().findItem(R.id.action_favorite).getIcon()).getCreatedFromResId());
        toolbar.getMenu().performIdentifierAction(R.id.action_favorite, 0);
        assertFalse(DatabaseFunctions.isPostInFavorites(2));
        assertEquals(R.drawable.ic_bookmark_off, shadowOf(toolbar.getMenu().findItem(R.id.action_favorite).getIcon()).getCreatedFromResId());

        // an HTML5 video goes full screen over the article, and back
        View video = new View(article);
        // An array so the lambda below can set it.
        boolean[] hidden = {false};
        WebChromeClient chrome = shadowOf(webOf(pager)).getWebChromeClient();
        // Showing the custom view should attach it to the window's decor view; the callback passed
        // here must run when the view is hidden again.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(article.getWindow().getDecorView(), video.getParent());
        chrome.onHideCustomView();
        assertTrue(hidden[0] && video.getParent() == null);

        // the featured image: the page's script collects the article's images and hands them to the app
        String image = ROOT + "/images/training.png";
        // The tap makes the page evaluate a script whose last quoted argument is the featured
        // image's URL.
        app.tap(fragmentOf(pager).getView().findViewById(R.id.article_img));
        assertTrue(shadowOf(webOf(pager)).getLastEvaluatedJavascript().endsWith("\"" + image + "\")"));
        ((ArticleJavascriptInterface) shadowOf(webOf(pager)).getJavascriptInterface("jsInterface")).fillImageArray("", "", image);
        // fillImageArray starts the gallery; settle lets it come up.
        app.settle();
        ViewPager gallery = app.top(ImagePagerActivity.class).findViewById(R.id.image_pager);
        // A long click on the first gallery page asks to save the image; confirming queues exactly
        // one download of that URL.
        gallery.getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        DownloadManager downloads = (DownloadManager) AppRunner.app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(image, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        // Back twice closes the gallery and then the article, back to the list.
        app.back().back();
        app.tap(row(app, "Vegetables in every meal"));
        ViewPager second = app.top(ArticleActivity.class).findViewById(R.id.pager);
        // Post 24 opens on its own this time, and post 2 must still follow it.
        app.waitFor("post 24", () -> shownPost(second) == 24);
        // post 2 was stored again when marked, and keeps its place in the list
        swipe(second, 2);
        // each post shown counts once: 25, 24, 2, then 24 and 2 again
        app.waitFor("five opens", () -> DatabaseFunctions.getPostOpenCount().getDay() >= 5);
        // The wait accepts five or more; asserting exactly five makes an extra count fail.
        assertEquals(5, DatabaseFunctions.getPostOpenCount().getDay());
    }

    /**
     * With featured images, comments and favourites turned off in the site settings, only the
     * share item stays in the menu.
     */
    @Test
    public void theFeaturedImageCommentsAndFavouriteShowOnlyAsTheSettingsSay() throws Exception {
        // siteWith changes the settings of the site data before it is served.
        AppRunner.startSite(AppRunner.siteWith(settings -> {
            settings.addProperty("enable_featured_images", false);
            settings.addProperty("comments_system", "disabled");
            settings.addProperty("show_favorites", false);
        }));
        app.launch();
        app.tap(row(app, "Ten minutes of stretching"));
        ArticleActivity article = app.top(ArticleActivity.class);
        ViewPager pager = article.findViewById(R.id.pager);
        app.waitFor("post 2", () -> shownPost(pager) == 2);
        // isShown is false when the featured image or any parent is hidden.
        assertFalse(fragmentOf(pager).getView().findViewById(R.id.article_img).isShown());
        Toolbar toolbar = article.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_comment).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.action_favorite).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.action_share).isVisible());
    }

    /**
     * Stores one open now and three backdated ones, then checks the counts sent as headers: last
     * day 1 (now), last 7 days 2 (now and 3 days), last 30 days 3 (adds 20 days); the one of 40
     * days counts in none.
     */
    @Test
    public void theOpensOfTheLastDayWeekAndMonthGoWithEachRequest() throws Exception {
        SiteServer site = AppRunner.startSite(AppRunner.SITE_DATA);
        PostOpenCountTable opens = new PostOpenCountTable();
        opens.open();
        opens.insertItem(3);
        // The rows are written with SQLite DATETIME('now', modifier) so each timestamp lies the
        // given time in the past.
        SQLiteDatabase db = ZalverelDB.openDatabase();
        for (String ago : new String[]{"-3 days", "-20 days", "-40 days"}) {
            db.execSQL("INSERT INTO TB_Post_Open (id_post, timestamp) VALUES (3, DATETIME('now', ?))", new Object[]{ago});
        }
        // Each open is matched by a close, for the database and then the table.
        ZalverelDB.closeDatabase();
        opens.close();

        // A direct post request; the headers checked are those of the last request the site
        // received.
        new ZalverelAPI().getPostResult(3);
        Headers headers = site.received.get(site.received.size() - 1);
        assertEquals("1", headers.getFirst("x-ml-posts-read-last-1-day"));
        assertEquals("2", headers.getFirst("x-ml-posts-read-last-7-days"));
        assertEquals("3", headers.getFirst("x-ml-posts-read-last-30-days"));
    }

    /**
     * getOpenCount gives 0 before the table is opened and after its table is dropped, and
     * insertItem works again with the table gone.
     */
    @Test
    public void theOpenCountIsZeroWhileItsTableIsNotOpenAndItsTableIsMadeWhenMissing() {
        PostOpenCountTable opens = new PostOpenCountTable();
        assertEquals(0, opens.getOpenCount().getMonth());
        opens.open();
        // Drops the table behind the open PostOpenCountTable to test how it copes.
        ZalverelDB.safeExec(ZalverelDB.openDatabase(), "DROP TABLE TB_Post_Open");
        ZalverelDB.closeDatabase();
        assertEquals(0, opens.getOpenCount().getMonth());
        opens.insertItem(3);
        // The insert made the table again, so the month now counts this one open.
        assertEquals(1, opens.getOpenCount().getMonth());
        opens.close();
    }

    /**
     * The lookup of a post that is not stored must open one cursor and close it even though it
     * returns null.
     */
    @Test
    public void aPostThatIsNotStoredReadsAsNullAndClosesItsCursor() {
        List<Cursor> cursors = ListsTest.cursors();
        assertNull(DatabaseFunctions.getPostFromDB(99));
        assertEquals(1, cursors.size());
        assertTrue(cursors.get(0).isClosed());
    }

    /**
     * Fetches post 25's JSON from the site, then stores a Post parsed each way and checks every
     * field reads back as in the JSON.
     */
    @Test
    public void aPostIsStoredAndReadBackWithTheFieldsOfTheSitesJson() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        String answer;
        try (InputStream in = new URL(ROOT + "/ml-api/v2/posts?post_id=25").openStream()) {
            // The raw answer is read here so the expected values come from the site, not from the
            // app's parsing.
            answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject json = new JSONObject(answer).getJSONArray("posts").getJSONObject(0);
        JSONObject image = json.getJSONArray("images").getJSONObject(0).getJSONObject("medium_large");
        // The stored date is formatted in the site's time zone and DB format so it can be compared
        // with the JSON's date text.
        SimpleDateFormat siteDate = new SimpleDateFormat(WordpressDate.DB_FORMAT);
        siteDate.setTimeZone(WordpressDate.getSiteTimeZone());
        // as LoadPostAsyncTask reads a post (Gson), and as the list loader does (JSONObject)
        for (Post read : new Post[]{new ZalverelAPI().getPostResult(25).getPost(), new Post(json)}) {
            store(read);
            Post stored = DatabaseFunctions.getPostFromDB(25);
            assertEquals(25, stored.id);
            assertEquals(json.getString("type"), stored.type);
            assertEquals(json.getString("title"), stored.title);
            assertEquals(json.getString("url"), stored.url);
            assertEquals(json.getString("content"), stored.content);
            assertEquals(json.getString("author"), stored.author);
            assertEquals(json.getString("date"), siteDate.format(stored.date));
            assertEquals(json.getInt("comments_count"), stored.getComments_count());
            assertEquals(json.getString("custom1"), stored.custom1);
            assertEquals(json.getString("excerpt"), stored.excerpt);
            assertEquals(json.getBoolean("sticky"), stored.sticky);
            // Only the medium_large size of the first image is compared.
            Image.ImageStructure storedImage = stored.getList_images().get(0).getMediumLarge();
            assertEquals(image.getString("url"), storedImage.url);
            assertEquals(image.getInt("width"), storedImage.width);
            assertEquals(image.getInt("height"), storedImage.height);
        }
    }

    /**
     * An id the site does not know shows the error layout with no pager adapter; a remote load of
     * it fails and deletes a stored copy, but a load that fails because the site is down keeps the
     * copy.
     */
    @Test
    public void aPostTheSiteDoesNotKnowShowsTheScreensErrorAndLosesItsLocalCopy() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        app.top().startActivity(new Intent(app.top(), ArticleActivity.class).putExtra(ArticleActivity.EXTRA_ARTICLE_ID, 999));
        app.settle();
        ArticleActivity article = app.top(ArticleActivity.class);
        assertTrue(article.findViewById(R.id.layout_error).isShown());
        // No adapter is set when the post could not be loaded.
        assertNull(((ViewPager) article.findViewById(R.id.pager)).getAdapter());

        // Post 25 is in the database from the list loaded at launch; its copy under id 999 stands
        // for a post the site no longer has.
        Post copy = DatabaseFunctions.getPostFromDB(25);
        copy.id = 999;
        List<String> results = new ArrayList<>();
        LoadPostTaskResultCallback callback = new LoadPostTaskResultCallback() {
            @Override
            public void onPostReceived(Post post, int id) {
                results.add("received " + id);
            }

            @Override
            public void onPostFailed(int id, LoadPostAsyncTask.Type type) {
                results.add(id + " " + type);
            }
        };
        store(copy);
        // Each failure reaches onPostFailed with the id and type, so both runs add "999 REMOTE".
        new LoadPostAsyncTask(callback, LoadPostAsyncTask.Type.REMOTE).execute(999);
        app.settle();
        assertNull(DatabaseFunctions.getPostFromDB(999));
        // a request that fails keeps the copy
        store(copy);
        AppRunner.stopSite();
        new LoadPostAsyncTask(callback, LoadPostAsyncTask.Type.REMOTE).execute(999);
        app.settle();
        assertNotNull(DatabaseFunctions.getPostFromDB(999));
        assertEquals(List.of("999 REMOTE", "999 REMOTE"), results);
    }

    /**
     * Opens a post that is not stored while the site is down, checks that ad and post-update
     * events change nothing while the error shows, then restarts the site and retries until the
     * pager is set and the post is stored.
     */
    @Test
    public void aPostMissingOfflineWaitsForItsLoadThroughAdsAndUpdatesAndOpensOnRetry() throws Exception {
        // These settings make the app set up an interstitial, so its listener exists to be called
        // below.
        File site = AppRunner.siteWith(s -> {
            s.addProperty("advertising_platform", "admob");
            s.addProperty("android_interstitial_unit_id", "interstitial");
        });
        AppRunner.startSite(site);
        app.launch();
        // The list is loaded before the site stops; only the article's own load fails.
        AppRunner.stopSite();
        // post 1 is older than the list's first page, so not stored
        app.top().startActivity(new Intent(app.top(), ArticleActivity.class)
                .putExtra(ArticleActivity.EXTRA_ARTICLE_ID, 1).putExtra(ArticleActivity.EXTRA_CATEGORY_SLUG, "training"));
        app.settle();
        ArticleActivity article = app.top(ArticleActivity.class);
        assertTrue(article.findViewById(R.id.layout_error).isShown());
        // an interstitial closed and a post removed while no post is shown change nothing
        InterstitialAdsController.getInstance().getAdMobInterstitial().getAdListener().onAdClosed();
        // A null post for id 25 while no post is shown.
        PostNetworkStatusCommunicator.updatePost(null, 25);
        app.settle();

        AppRunner.startSite(site);
        app.tap(article.findViewById(R.id.btn_retry_connection));
        ViewPager pager = article.findViewById(R.id.pager);
        // Retrying loads post 1 from the site and sets the adapter.
        app.waitFor("the pager", () -> pager.getAdapter() != null);
        assertFalse(article.findViewById(R.id.layout_error).isShown());
        assertNotNull(DatabaseFunctions.getPostFromDB(1));
    }

    /**
     * Opening and leaving an article screen with no post id and no category must leave the
     * database open counter where it was.
     */
    @Test
    public void anArticleScreenWithNeitherPostNorCategoryLeavesTheDatabaseAsItFoundIt() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        int open = openCount();
        app.top().startActivity(new Intent(app.top(), ArticleActivity.class));
        app.settle();
        app.top(ArticleActivity.class);
        app.back();
        assertEquals(open, openCount());
    }

    /**
     * Reads the private static open counter of ZalverelDB by reflection.
     */
    private static int openCount() {
        return ((AtomicInteger) ReflectionHelpers.getStaticField(ZalverelDB.class, "mOpenCounter")).get();
    }

    /**
     * With featured images on, the featured image comes first, the SVG is left out, and the tapped
     * image is index 2 of the three shown.
     */
    @Test
    public void theGalleryOpensAtTheTappedImageAfterTheFeaturedOnes() throws Exception {
        // The interface reads this preference to decide whether the featured images lead the
        // gallery.
        AppRunner.app().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("enable_featured_images", true).commit();
        // A bare activity is enough to host the interface and start the gallery.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Image> featured = List.of(new Image(new Image.ImageStructure(ROOT + "/images/featured.png", 600, 400)));
        String images = ROOT + "/images/a-300x200.jpg," + ROOT + "/images/b.png," + ROOT + "/images/c.svg";
        // The same list is passed twice; the three entries and the featured one make [featured,
        // a-300x200.jpg, b.png] once c.svg is dropped.
        new ArticleJavascriptInterface(activity, featured, null).fillImageArray(images, images, ROOT + "/images/b.png");
        app.settle();
        ImagePagerActivity gallery = app.top(ImagePagerActivity.class);
        assertEquals(List.of(ROOT + "/images/featured.png", ROOT + "/images/a-300x200.jpg", ROOT + "/images/b.png"),
                gallery.getIntent().getSerializableExtra(ImagePagerActivity.EXTRA_IMAGES));
        assertEquals(2, ((ViewPager) gallery.findViewById(R.id.image_pager)).getCurrentItem());
    }

    /**
     * A login change while the post is still loading, a rebuilt page view, and a login change just
     * before the page is removed must all leave the article shown.
     */
    @Test
    public void aLoginChangeBeforeThePostCameOrAfterThePageWentAndANewViewOfThePageKeepTheArticle() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        app.tap(row(app, "Setting goals you keep"));
        ArticleActivity article = app.top(ArticleActivity.class);
        FragmentManager fragments = article.getSupportFragmentManager();
        // The broadcast the test sends as a login change.
        Intent loginChanged = new Intent("updated-auth-state");

        // a page whose post is still on its way when the login state changes
        ArticleFragment page = ArticleFragment.newInstance(25);
        fragments.beginTransaction().add(android.R.id.content, page).commitNow();
        // Sent synchronously before loadPost, so the page hears it while it has no post.
        LocalBroadcastManager.getInstance(AppRunner.app()).sendBroadcastSync(loginChanged);
        page.loadPost(25);
        app.waitFor("post 25", () -> page.getPost() != null);

        // the page's view made anew shows the post again
        fragments.beginTransaction().detach(page).commitNow();
        fragments.beginTransaction().attach(page).commitNow();
        app.settle();
        MLWebView web = ((MLWebViewWithLoading) page.getView().findViewById(R.id.txt_descr_art)).getWebView();
        assertEquals(ROOT + "/?p=25", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);

        // the post fetched for the new login state comes after the page has gone
        LocalBroadcastManager.getInstance(AppRunner.app()).sendBroadcastSync(loginChanged);
        // The page goes before the post fetched for the new login state comes back.
        fragments.beginTransaction().remove(page).commitNow();
        app.settle();
        // top passing shows the article screen is still there after the late result.
        app.top(ArticleActivity.class);
    }

    /**
     * SVG and empty entries are left out and the gallery opens at the tapped image's place in what
     * is left.
     */
    @Test
    public void theGalleryLeavesOutSvgAndEmptyImagesAndOpensAtTheTappedOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String images = ROOT + "/images/a.svg," + ROOT + "/images/b.png," + ROOT + "/images/c.png";
        // With a.svg dropped, the list is [b.png, c.png] and the tapped b.png is index 0.
        new ArticleJavascriptInterface(activity, null, null).fillImageArray(images, images, ROOT + "/images/b.png");
        app.settle();
        assertEquals(0, ((ViewPager) app.top(ImagePagerActivity.class).findViewById(R.id.image_pager)).getCurrentItem());

        // The leading comma makes an empty first entry, which is dropped too; c.png is index 1 of
        // [b.png, c.png].
        new ArticleJavascriptInterface(activity, null, null).fillImageArray("," + images, "," + images, ROOT + "/images/c.png");
        app.settle();
        ImagePagerActivity gallery = app.top(ImagePagerActivity.class);
        assertEquals(List.of(ROOT + "/images/b.png", ROOT + "/images/c.png"),
                gallery.getIntent().getSerializableExtra(ImagePagerActivity.EXTRA_IMAGES));
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.image_pager)).getCurrentItem());
    }

    /**
     * Builds the nested ReloadWebView by reflection, finishes its activity, and polls its timer
     * until the timer is ended.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void aReloadTimerEndsWithItsActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The arguments are the activity, 1 and a web view, in the order of the constructor's
        // parameters.
        Object reload = ReflectionHelpers.callConstructor((Class<Object>) Class.forName("com.zalverel.tools.CommonFunctions$ReloadWebView"),
                ReflectionHelpers.ClassParameter.from(Activity.class, activity),
                ReflectionHelpers.ClassParameter.from(int.class, 1),
                ReflectionHelpers.ClassParameter.from(WebView.class, new WebView(activity)));
        activity.finish();
        Timer timer = ReflectionHelpers.getField(reload, "timer");
        // The poll gives up after 5 seconds, trying every 100 ms.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                // a timer that was ended takes no more tasks
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                    }
                }, 60000);
            } catch (IllegalStateException ended) {
                return;
            }
            assertTrue("the timer still runs", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /** Swipes the article pager to its next page, which must show the post. */
    private void swipe(ViewPager pager, int postId) {
        // One page forward, then ListsTest.frames lets the pager lay out before waiting for the
        // post.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        ListsTest.frames(app);
        app.waitFor("post " + postId + " on the next page", () -> shownPost(pager) == postId);
    }

    /**
     * Writes a post the way the app does, through insertPostWithCheck, opening and closing its own
     * table.
     */
    private static void store(Post post) {
        PostsTable table = new PostsTable(AppRunner.app());
        table.open();
        table.insertPostWithCheck(post, null);
        table.close();
    }

    static ArticleFragment fragmentOf(ViewPager pager) {
        // The fragment of the current page, as the adapter holds it.
        return ((ArticlePagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
    }

    /** The id of the post that the current page shows, -1 while it has none. */
    static int shownPost(ViewPager pager) {
        // -1 when the pager has no adapter yet, as after a failed load.
        if (pager.getAdapter() == null) return -1;
        ArticleFragment fragment = fragmentOf(pager);
        // A page with a post but no view also counts as showing nothing, so callers wait until it
        // is drawn.
        return fragment.getPost() == null || fragment.getView() == null ? -1 : fragment.getPost().getId();
    }

    static MLWebView webOf(ViewPager pager) {
        // The web view sits inside the MLWebViewWithLoading of the page's view, which must exist.
        return ((MLWebViewWithLoading) fragmentOf(pager).getView().findViewById(R.id.txt_descr_art)).getWebView();
    }

    /** The row of the shown post list that holds the title, scrolled into view. */
    static View row(AppRunner app, String title) {
        // Only a list that is on screen in the top activity is searched.
        RecyclerView list = shown(app.top().getWindow().getDecorView(), R.id.native_list);
        assertNotNull("no list shown", list);
        // Up to 20 rounds: each scrolls half the list height, or, when the row is found cut off at
        // the bottom, just enough to bring its bottom to the list's bottom; with a list 1000 high
        // and a row ending at 1150 it scrolls 150 and returns the row next round.
        for (int round = 0; round < 20; round++) {
            int scroll = list.getHeight() / 2;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (!holds(row, title)) continue;
                // A row whose bottom is within the list height counts as on screen.
                if (row.getBottom() <= list.getHeight()) return row;
                scroll = row.getBottom() - list.getHeight();
            }
            list.scrollBy(0, scroll);
            app.settle();
        }
        // Still not fully shown after 20 rounds.
        throw new AssertionError("no row " + title);
    }

    /** The view with the id that is on screen. */
    @SuppressWarnings("unchecked")
    static <T extends View> T shown(View view, int id) {
        // A view that is hidden or has no visible area ends the search of its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return null;
        if (view.getId() == id) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean holds(View view, String text) {
        // contentEquals compares with the shown text as a CharSequence; the search goes depth
        // first through child views.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
