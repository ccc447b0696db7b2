/*
 * Tests what the app stores while the local site is up and what it shows from that store once the
 * site is stopped or the device has no network. Post and page content fetched through
 * DatabaseFunctions goes into CacheTable under a type and id, and web links go into UrlCacheTable
 * under their exact address. Lists are stored per endpoint and served back fifteen titles at a
 * time by PostsLoaderTask. The helpers load, fromCache, cache and urlCache wrap these tasks and
 * tables, and callers poll with app.waitFor because rows may not be written yet when a fetch
 * returns. Other tests also check the broadcasts and the CommonFunctions.downloading flag around a
 * list download.
 */
package com.zalverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebViewClient;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.PageActivity;
import com.zalverel.activity.WebActivity;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.object.PostListItem;
import com.zalverel.sqlite.CacheTable;
import com.zalverel.sqlite.UrlCacheTable;
import com.zalverel.tasks.CashedDataSyncTask;
import com.zalverel.tasks.LoadCacheTaskResultCallback;
import com.zalverel.tasks.PostsLoaderCallback;
import com.zalverel.tasks.PostsLoaderTask;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.DatabaseFunctions;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.views.MLWebView;
import com.zalverel.views.MLWebViewWithLoading;
import com.vrfitness.android.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Offline reading; and what is cached under which key, and shown when the site is down. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private static final String ROOT = "https://localhost:8443";
    /**
     * The public page that siteWithLinks sets as the drawer's custom link, and the address whose
     * stored copy is checked.
     */
    private static final String ABOUT = ROOT + "/about/";

    @Rule
    public final AppRunner app = new AppRunner();

    /**
     * Everything is read once online to fill the store, then the site is stopped and the same path
     * is taken again from the stored data.
     */
    @Test
    public void aListTwoPostsAPageAndALinkThatWereReadStayReadableWhenTheSiteIsDown() throws Exception {
        AppRunner.startSite(siteWithLinks());
        app.launch();
        readTwoPostsAndThePage();
        assertTrue(pageText().contains("Meet the people behind the plans."));
        // Two backs leave the page screen and then the article screen, returning to the home list.
        app.back().back();
        ListsTest.openDrawerItem(app, "Members area");
        MLWebView web = app.top(WebActivity.class).findViewById(R.id.webview);
        // what the WebView reports once the page shows
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, ABOUT);
        app.waitFor("the link cached", () -> urlCache(ABOUT) != null);
        app.back();

        AppRunner.stopSite();
        app.launch();
        app.top(HomepageActivity.class);
        List<String> texts = app.texts();
        // Offline, the pinned post must still come before "Setting goals you keep", so the stored
        // list keeps the site's order.
        int sticky = texts.indexOf("Welcome to the training club");
        assertTrue(texts.toString(), sticky >= 0 && sticky < texts.indexOf("Setting goals you keep"));
        readTwoPostsAndThePage();
        assertTrue(pageText().contains("Meet the people behind the plans."));
        app.back().back();
        ListsTest.openDrawerItem(app, "Members area");
        web = app.top(WebActivity.class).findViewById(R.id.webview);
        // what the WebView reports when the site cannot be reached
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "Connection refused", ABOUT);
        app.settle();
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("We are a small club of coaches"));
    }

    @Test
    public void contentIsCachedUnderItsKeyAndServedFromThereWhenTheSiteIsDownOrTheDeviceOffline() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        Context context = AppRunner.app();
        // Only the id is set on the post; the content is fetched and stored under that id.
        Post post = new Post();
        post.id = 2;
        Page page = new Page(new JSONObject("{\"id\": 102, \"title\": \"Our coaches\"}"));
        String pageUrl = ROOT + "/ml-api/v2/page/?page_ID=102";
        String postHtml = DatabaseFunctions.getPostContent(context, post);
        String pageHtml = DatabaseFunctions.getPageContent(context, page, pageUrl);
        String linkHtml = DatabaseFunctions.getCustomLinkContent(context, ABOUT);
        assertTrue(postHtml.contains("Stretch your calves"));
        assertTrue(pageHtml.contains("Meet the people behind the plans."));
        assertTrue(linkHtml.contains("We are a small club of coaches"));
        // The three rows may be written after the getters return, so the test waits until all are
        // present before comparing them.
        app.waitFor("the cache", () -> cache(CacheTable.PostType, 2) != null && cache(CacheTable.PageType, 102) != null && urlCache(ABOUT) != null);
        assertEquals(postHtml, cache(CacheTable.PostType, 2));
        assertEquals(pageHtml, cache(CacheTable.PageType, 102));
        assertEquals(linkHtml, urlCache(ABOUT));

        AppRunner.stopSite();
        for (int round = 0; round < 2; round++) {
            assertEquals(postHtml, DatabaseFunctions.getPostContent(context, post));
            // a page by its id, whatever the address; a link by its exact address
            assertEquals(pageHtml, DatabaseFunctions.getPageContent(context, page, ROOT + "/?page_id=102"));
            assertEquals(linkHtml, DatabaseFunctions.getCustomLinkContent(context, ABOUT));
            // Adding a query string gives a different link key, so nothing is found for it.
            assertNull(DatabaseFunctions.getCustomLinkContent(context, ABOUT + "?lang=en"));
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }

        // the web screens read the cache by their type: a link by its address, never a search
        assertEquals(linkHtml, fromCache("custom_link", ABOUT));
        // The post type ignores the URL and reads by the id 2 that fromCache passes to the task.
        assertEquals(postHtml, fromCache("post", null));
        assertNull(fromCache("search", ABOUT));
        assertNull(fromCache("favorites", ABOUT));
    }

    @Test
    public void aListIsServedInItsOrderFromWhatWasStoredUnderItsEndpointFifteenAPage() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        // Scrolling through the whole home list online fetches and stores all 25 titles.
        List<String> online = ListsTest.scrollThrough(app);
        assertEquals(25, online.size());
        // storing a post again (as marking it a favourite does) keeps its place in the list
        DatabaseFunctions.addFavoritePost(AppRunner.app(), DatabaseFunctions.getPostFromDB(24), false);
        app.back();

        AppRunner.stopSite();
        String latest = ROOT + "/ml-api/v2/posts";
        // Offset 0 gives the first 15 titles, and offset 15 gives the remaining 10; together they
        // must equal the online list in order.
        List<String> stored = load(latest, 0);
        assertEquals(15, stored.size());
        stored.addAll(load(latest, 15));
        assertEquals(online, stored);
        // An offset past the end reports failure (null) rather than an empty list, and so does an
        // endpoint that was never stored.
        assertNull(load(latest, 25));
        assertNull(load(ROOT + "/ml-api/v2/posts?category=recovery", 0));

        // with no connection at all the start goes to the home screen, on the stored list
        ConnectivityManager connectivity = (ConnectivityManager) AppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the launch must still reach the home screen and list the stored
        // titles in the same order.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.launch();
        app.top(HomepageActivity.class);
        assertEquals(online, ListsTest.scrollThrough(app));
    }

    @Test
    public void theDownloadOfAListIsMarkedByTwoBroadcasts() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        List<String> marks = new ArrayList<>();
        // Each broadcast is recorded as "<slug> <start>"; the slug here is "", so the marks begin
        // with a space.
        LocalBroadcastManager.getInstance(AppRunner.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                marks.add(intent.getStringExtra("category-slug") + " " + intent.getBooleanExtra("start", false));
            }
        }, new IntentFilter("downloading-posts"));
        assertEquals(10, DatabaseFunctions.downloadPostsAndSaveToDb(AppRunner.app(), "", null).getPostList().size());
        // settle lets the queued broadcasts reach the receiver before the marks are compared.
        app.settle();
        assertEquals(List.of(" true", " false"), marks);
    }

    @Test
    public void withTheSettingsJustReadAPageWithNothingStoredIsFetched() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        // Setting settings_update_time to now marks the settings as just read before the download
        // is started with 0 as its last argument.
        SettingsUtils.getSettingsPreference(AppRunner.app()).edit().putLong("settings_update_time", System.currentTimeMillis()).commit();
        assertEquals(10, DatabaseFunctions.downloadPostsAndSaveToDb(AppRunner.app(), "", 0).getPostList().size());
        // The downloading flag must be cleared once the download returns.
        assertFalse(CommonFunctions.downloading);
    }

    @Test
    public void aDownloadThatFailsIsStillMarkedEnded() throws Exception {
        // the site is down
        boolean failed = false;
        try {
            DatabaseFunctions.downloadPostsAndSaveToDb(AppRunner.app(), "", null);
        } catch (Exception e) {
            failed = true;
        }
        assertTrue(failed);
        assertFalse(CommonFunctions.downloading);
    }

    /** Opens "Setting goals you keep" from the home list, swipes to the next post and back, and follows its link to a page. */
    private void readTwoPostsAndThePage() {
        app.tap(ArticleTest.row(app, "Setting goals you keep"));
        ViewPager pager = app.top(ArticleActivity.class).findViewById(R.id.pager);
        app.waitFor("post 25", () -> ArticleTest.shownPost(pager) == 25);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        ListsTest.frames(app);
        app.waitFor("post 24", () -> ArticleTest.shownPost(pager) == 24);
        assertTrue(shadowOf(ArticleTest.webOf(pager)).getLastLoadDataWithBaseURL().data.contains("Add spinach to eggs"));
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        ListsTest.frames(app);
        app.waitFor("post 25", () -> ArticleTest.shownPost(pager) == 25);
        MLWebView web = ArticleTest.webOf(pager);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ROOT + "/?page_id=102");
        app.settle();
        app.top(PageActivity.class);
    }

    /**
     * Returns the HTML last loaded into the web view of the page screen on top.
     */
    private String pageText() {
        MLWebViewWithLoading page = app.top().findViewById(R.id.txt_page);
        return shadowOf(page.getWebView()).getLastLoadDataWithBaseURL().data;
    }

    /** The site's data with a link to the page "Our coaches" in post 25, and the drawer's custom link on the public "About us". */
    private static File siteWithLinks() throws Exception {
        File copy = AppRunner.siteWith(settings -> {
            for (com.google.gson.JsonElement item : settings.getAsJsonArray("hamburger_navigation")) {
                if ("custom_link".equals(item.getAsJsonObject().get("type").getAsString())) {
                    item.getAsJsonObject().addProperty("link", "{root}/about/");
                }
            }
        });
        JsonArray posts = ListsTest.posts(copy);
        JsonObject post = posts.get(24).getAsJsonObject();
        post.addProperty("content", post.get("content").getAsString() + "<p>Ask <a href=\"{root}/?page_id=102\">our coaches</a>.</p>");
        Files.writeString(copy.toPath().resolve("posts.json"), posts.toString(), StandardCharsets.UTF_8);
        return copy;
    }

    /** The titles that a list loader gives for a page of the endpoint; null when it fails. */
    private List<String> load(String endpoint, int offset) {
        List<List<String>> result = new ArrayList<>();
        new PostsLoaderTask(new PostsLoaderCallback() {
            @Override
            public void onLoadSuccessful(List<PostListItem> postListItems) {
                List<String> titles = new ArrayList<>();
                for (PostListItem item : postListItems) titles.add(item.title);
                result.add(titles);
            }

            @Override
            public void onNoPosts() {
                result.add(new ArrayList<>());
            }

            @Override
            public void onLoadFailed() {
                result.add(null);
            }
        }, endpoint).execute(offset);
        app.waitFor("the list", () -> !result.isEmpty());
        return result.get(0);
    }

    /**
     * Runs the cache task for id 2 and the given type and URL, and returns the content or null
     * when the task reports failure.
     */
    private String fromCache(String type, String url) {
        List<String> result = new ArrayList<>();
        new CashedDataSyncTask(2, type, url, new LoadCacheTaskResultCallback() {
            @Override
            public void onCacheReceived(String content) {
                result.add(content);
            }

            @Override
            public void onCacheFailed() {
                result.add(null);
            }
        }).execute();
        app.waitFor("the cache", () -> !result.isEmpty());
        return result.get(0);
    }

    /**
     * Opens the table, reads one row and closes it again; the result is null when nothing is
     * stored under that type and id.
     */
    private static String cache(int type, int id) {
        CacheTable table = new CacheTable();
        table.open();
        String content = table.getContent(type, id);
        table.close();
        return content;
    }

    /**
     * Same as cache but keyed by the exact URL string, so the same address with a query string is
     * a different key.
     */
    private static String urlCache(String url) {
        UrlCacheTable table = new UrlCacheTable();
        table.open();
        String content = table.getContent(url);
        table.close();
        return content;
    }
}
