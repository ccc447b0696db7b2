/*
 * Tests where links go from the app's web views and page screens. Each tap is handed to the view's
 * WebViewClient through shouldOverrideUrlLoading, and the test then checks which activity opens,
 * which intent leaves the app (collected in app.external), or which download is queued. Other
 * tests cover child pages, the error panel and stored copies, screen recreation, download
 * completion and ProcessUrl's results. launch starts a copy of the site with altered settings and
 * waits until the five menu pages are stored, so every test begins with the pages table filled.
 * openWebPage, tapLink and follow then drive the screens, and follow goes back after each step so
 * the next link is tapped from the same page.
 */
package com.zalverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.CategoryActivity;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.PageActivity;
import com.zalverel.activity.WebActivity;
import com.zalverel.fragment.WebFragment;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.Page;
import com.zalverel.sqlite.PagesTable;
import com.zalverel.tools.ProcessUrl;
import com.zalverel.tools.ZalverelDownloadManager;
import com.zalverel.tools.ZalverelWebViewClient;
import com.zalverel.utils.IntentUtils;
import com.zalverel.utils.LinkUtil;
import com.zalverel.views.MLWebView;
import com.zalverel.views.MLWebViewWithLoading;
import com.vrfitness.android.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.Consumer;

/** Pages and their child pages, web pages and custom links, and where a link tapped in a page leads. */
@RunWith(RobolectricTestRunner.class)
public class PagesAndLinksTest {
    private static final String ROOT = "https://localhost:8443";
    /**
     * Base of the site's API; a page is loaded from P + "/page/?page_ID=" followed by its id.
     */
    private static final String P = ROOT + "/ml-api/v2";
    /** The site stand-in under another host name: files on a site other than the app's. */
    private static final String ELSEWHERE = "https://127.0.0.1:8443";

    @Rule
    public final AppRunner app = new AppRunner();

    @Test
    public void drawerPageLeadsToItsChildPagesAndTheCustomLinkOpensInTheApp() throws Exception {
        launch(settings -> { });
        // The drawer item for a page opens a WebActivity that loads the page through the API URL,
        // not the page's public address.
        drawer("Our coaches");
        MLWebView coaches = webView(app.top(WebActivity.class));
        assertTrue(app.texts().contains("Our coaches"));
        String pageUrl = P + "/page/?page_ID=102";
        assertEquals(pageUrl, shadowOf(coaches).getLastLoadedUrl());
        // The served HTML contains a link to child page 104, which the next tap follows into a
        // PageActivity.
        String served = new ZalverelAPI().getUrlContent(pageUrl);
        assertTrue(served, served.contains("<a href=\"" + ROOT + "/?page_id=104\">Anna Berg</a>"));

        tapLink(coaches, ROOT + "/?page_id=104");
        PageActivity anna = app.top(PageActivity.class);
        assertTrue(app.texts().contains("Anna Berg"));
        assertTrue(pageHtml(anna).contains("Anna coaches mobility and running."));

        // Two backs return from the child page and the page's web screen to the home screen before
        // the custom link is tried.
        app.back().back();
        drawer("Members area");
        assertTrue(app.texts().contains("Members area"));
        assertEquals(ROOT + "/members/", shadowOf(webView(app.top(WebActivity.class))).getLastLoadedUrl());
    }

    @Test
    public void aPageShowsItsChildPagesOnceLoadedAndEachOpensItsOwnPage() throws Exception {
        launch(settings -> { });
        tapLink(openWebPage(ROOT + "/?p=1"), ROOT + "/?page_id=102");
        PageActivity coaches = app.top(PageActivity.class);
        assertTrue(pageHtml(coaches).contains("Meet the people behind the plans."));
        // the page's script bridge gets no content fetched over plain http
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, pageView(coaches).getSettings().getMixedContentMode());
        ViewGroup children = coaches.findViewById(R.id.childList);
        // The child list stays hidden until the page reports it has finished; onPageFinished is
        // simulated here, and the list then shows two entries.
        assertEquals(View.GONE, children.getVisibility());
        pageView(coaches).getWebViewClient().onPageFinished(pageView(coaches), ROOT);
        app.settle();
        assertEquals(View.VISIBLE, children.getVisibility());
        assertEquals(2, children.getChildCount());

        app.tap(AppRunner.find(children, TextView.class, "Marek Nowak"));
        PageActivity marek = app.top(PageActivity.class);
        assertTrue(app.texts().contains("Marek Nowak"));
        assertTrue(pageHtml(marek).contains("Marek coaches strength training."));
    }

    @Test
    public void withoutHierarchicalPagesAPageLinkLoadsThePageUrlAndNoChildren() throws Exception {
        // With enable_hierarchical_pages false, the page screen loads the API URL directly, loads
        // no data into the view and builds no child list.
        launch(settings -> settings.addProperty("enable_hierarchical_pages", false));
        tapLink(openWebPage(ROOT + "/?p=1"), ROOT + "/?page_id=102");
        PageActivity coaches = app.top(PageActivity.class);
        assertEquals(P + "/page/?page_ID=102", shadowOf(pageView(coaches)).getLastLoadedUrl());
        assertNull(shadowOf(pageView(coaches)).getLastLoadDataWithBaseURL());
        assertEquals(0, ((ViewGroup) coaches.findViewById(R.id.childList)).getChildCount());
    }

    @Test
    public void aPageWhoseLinkHasNoQueryShowsItsContent() throws Exception {
        launch(settings -> { });
        PagesTable pages = new PagesTable(AppRunner.app());
        pages.open();
        // A page is inserted directly with an ml_link that has no query part, then opened by its
        // id 900 through the intent extra.
        pages.insertItem(new Page(new JSONObject().put("id", 900).put("title", "About us").put("ml_link", ROOT + "/about/")));
        pages.close();
        ListsTest.open(app, new Intent(AppRunner.app(), PageActivity.class).putExtra(PageActivity.EXTRA_ID, 900));
        assertTrue(pageHtml(app.top(PageActivity.class)).contains("We are a small club of coaches"));
    }

    @Test
    public void aWebScreenRecreatedKeepsItsOnePage() throws Exception {
        launch(settings -> { });
        ActivityController<WebActivity> screen = Robolectric.buildActivity(WebActivity.class,
                new Intent(AppRunner.app(), WebActivity.class).putExtra(WebActivity.EXTRA_URL, ROOT + "/about/")).setup();
        // After recreate, exactly one WebFragment must exist; a fragment added again on restore
        // would make the count two.
        screen.recreate();
        app.settle();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof WebFragment).count());
        assertEquals(ROOT + "/about/", shadowOf(webView(screen.get())).getLastLoadedUrl());
        // This controller was built outside the AppRunner rule, so the test tears it down itself.
        screen.pause().stop().destroy();
    }

    @Test
    public void internalLinksOpenTheirPostPageOrCategoryElseWhatTheSitesPermalinkLookupAnswers() throws Exception {
        launch(settings -> { });
        MLWebView web = openWebPage(ROOT + "/?p=1");
        // follow returns the intent of the screen each link opened: post 2 by its ?p= form, page
        // 101 with its API URL, and a category by its slug. A tag address is opened as a plain web
        // screen.
        assertEquals(2, follow(web, ROOT + "/?p=2", ArticleActivity.class).getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));
        Intent page = follow(web, ROOT + "/?page_id=101", PageActivity.class);
        assertEquals(101, page.getIntExtra(PageActivity.EXTRA_ID, 0));
        assertEquals(P + "/page/?page_ID=101", page.getStringExtra(PageActivity.EXTRA_URL));
        assertEquals("nutrition", follow(web, ROOT + "/category/nutrition/", CategoryActivity.class).getStringExtra(CategoryActivity.EXTRA_SLUG));
        assertEquals(ROOT + "/tag/stretching/", follow(web, ROOT + "/tag/stretching/", WebActivity.class).getStringExtra(WebActivity.EXTRA_URL));
        // not a post, page or category by its form: the site's permalink lookup tells
        Intent coaches = follow(web, ROOT + "/coaches/", WebActivity.class);
        assertEquals("Our coaches", coaches.getStringExtra(WebActivity.EXTRA_TITLE));
        assertEquals(ROOT + "/coaches/", coaches.getStringExtra(WebActivity.EXTRA_URL));
        // The replytocom query does not stop ?p=2 from opening post 2.
        assertEquals(2, follow(web, ROOT + "/?p=2&replytocom=1", ArticleActivity.class).getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));
        // None of these links may have produced an intent outside the app.
        assertTrue(app.external.isEmpty());
    }

    @Test
    public void externalLinksOpenInACustomTabTheBrowserOrTheApp() throws Exception {
        launch(settings -> { });
        MLWebView web = openWebPage(ROOT + "/?p=1");
        // A link to another site, tapped without the external mark, opens in a custom tab.
        tapLink(web, "https://example.org/");
        assertCustomTab("https://example.org/", nextExternal());

        // a target=_blank link, marked external: by the page's script: the app's browser when no browser is installed
        tapLink(web, ZalverelWebViewClient.EXTERNAL_LINK_PREFIX + "https://example.org/");
        // The wait checks for a different web view, so it does not stop at the screen that holds
        // `web`.
        app.waitFor("the app's browser", () -> app.top() instanceof WebActivity && webView((WebActivity) app.top()) != web);
        assertEquals("https://example.org/", shadowOf(webView(app.top(WebActivity.class))).getLastLoadedUrl());
        app.back();
        // ... and a custom tab once one is
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(AppRunner.app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(AppRunner.app().getPackageManager()).addIntentFilterForActivity(browser, filter);
        tapLink(web, ZalverelWebViewClient.EXTERNAL_LINK_PREFIX + "https://example.org/");
        assertCustomTab("https://example.org/", nextExternal());

        // links that a page hands to nativeFunctions.handleLink open as their method says
        ZalverelWebViewClient.JSPostOnClickListener js = (ZalverelWebViewClient.JSPostOnClickListener) shadowOf(web).getJavascriptInterface("nativeFunctions");
        js.handleLink("https://example.org/a", "A", "internal");
        assertCustomTab("https://example.org/a", nextExternal());
        // The "external" method gives a plain VIEW intent with no custom-tab session, whereas
        // "internal" on an off-site URL still gives a custom tab.
        js.handleLink("https://example.org/b", "B", "external");
        Intent browse = nextExternal();
        assertEquals("https://example.org/b", browse.getDataString());
        assertFalse(browse.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void filesOpenByTheirContentTypeAPdfThroughTheViewerAnotherTypeAsADownload() throws Exception {
        launch(settings -> { });
        MLWebView web = openWebPage(ROOT + "/?p=1");
        // a PDF by the content type the site answers (the URL does not end in .pdf)
        tapLink(web, ELSEWHERE + "/files/guide.pdf?download=1");
        assertCustomTab("http://docs.google.com/gview?embedded=true&url=" + ELSEWHERE + "/files/guide.pdf?download=1", nextExternal());
        // a URL ending in .pdf goes to the system's viewer as it is
        tapLink(web, ROOT + "/files/guide.pdf");
        Intent pdf = nextExternal();
        assertEquals(ROOT + "/files/guide.pdf", pdf.getDataString());
        assertFalse(pdf.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // A file of another type asks before downloading; pressing the positive button queues
        // exactly one request.
        tapLink(web, ELSEWHERE + "/files/photos.zip");
        app.waitFor("the download question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("photos.zip will be downloaded.", ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        DownloadManager downloads = (DownloadManager) AppRunner.app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        // The queued request is looked up by the id from the download cursor, and its URL and
        // destination are then checked against the app's external Downloads directory.
        DownloadManager.Request request = shadowOf(downloads).getRequest(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID)));
        assertEquals(ELSEWHERE + "/files/photos.zip", shadowOf(request).getUri().toString());
        File target = new File(app.top().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "photos.zip");
        assertEquals(Uri.fromFile(target), shadowOf(request).getDestination());
        assertTrue(app.external.isEmpty());
    }

    @Test
    public void aFailedWebPageShowsTheErrorPanelWithRetryAndOfflineTheStoredCopy() throws Exception {
        launch(settings -> { });
        String url = ROOT + "/about/";
        MLWebView web = openWebPage(url);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // It simulates a page start followed by an HTTP 500, which shows the error panel with the
        // status and its reason phrase.
        client.onPageStarted(web, url, null);
        client.onReceivedHttpError(web, null, new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        app.settle();
        Activity screen = app.top();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_error).getVisibility());
        assertTrue(app.texts().contains("The page could not be loaded: 500 Internal Server Error"));

        // Retry is followed by a simulated start, commit and finish of the same URL, after which
        // the error panel must be hidden.
        app.tap(screen.findViewById(R.id.btn_retry_connection));
        client.onPageStarted(web, url, null);
        client.onPageCommitVisible(web, url);
        client.onPageFinished(web, url);
        app.settle();
        assertEquals(View.GONE, screen.findViewById(R.id.layout_error).getVisibility());

        // the page loaded is stored; offline, the same link shows the stored copy
        app.back();
        ConnectivityManager connectivity = (ConnectivityManager) AppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, the same link does not load the URL at all; it loads the stored copy as data,
        // with ROOT as the base URL.
        MLWebView offline = openWebPage(url);
        assertNull(shadowOf(offline).getLastLoadedUrl());
        assertTrue(shadowOf(offline).getLastLoadDataWithBaseURL().data.contains("We are a small club of coaches"));
        assertEquals(ROOT, shadowOf(offline).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void aWebPageLeftBeforeItsStoredCopyOrItsLoginMessageCameStaysClosed() throws Exception {
        launch(settings -> { });
        // the page fails and its stored copy is read
        MLWebView web = openWebPage(ROOT + "/about/");
        // The error starts reading the stored copy; leavePage then removes the screen before that
        // read returns.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "Host not found", ROOT + "/about/");
        leavePage();
        // a members page asks for a login; the site's message is fetched
        web = openWebPage(ROOT + "/members/");
        // The 401 starts fetching the site's login message, and again the screen is removed first.
        // The test passes if the home screen is on top with no failure.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, null,
                new WebResourceResponse("application/json", "utf-8", 401, "Unauthorized", null, null));
        leavePage();
        app.top(HomepageActivity.class);
    }

    @Test
    public void aCategoryLinkWithoutItsEndSlashKeepsItsSlugAndALinkThatNoAppOpensIsLeftAlone() throws Exception {
        launch(settings -> { });
        MLWebView web = openWebPage(ROOT + "/?p=1");
        assertEquals("nutrition", follow(web, ROOT + "/category/nutrition", CategoryActivity.class).getStringExtra(CategoryActivity.EXTRA_SLUG));
        // no app for the fb: scheme is installed
        shadowOf(AppRunner.app()).checkActivities(true);
        tapLink(web, "fb://profile/1");
        IntentUtils.handleIntentFromUri(app.top(), Uri.parse("fb://profile/1"));
        assertTrue(app.external.isEmpty());
    }

    @Test
    public void aDownloadQuestionEndsTheLoadingIndicator() throws Exception {
        launch(settings -> { });
        tapLink(openWebPage(ROOT + "/?p=1"), ROOT + "/?page_id=102");
        PageActivity coaches = app.top(PageActivity.class);
        // The page is marked finished first, so that the download question is what the indicator
        // check then depends on.
        pageView(coaches).getWebViewClient().onPageFinished(pageView(coaches), ROOT);
        tapLink(pageView(coaches), ELSEWHERE + "/files/photos.zip");
        app.waitFor("the download question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Child 1 of the page container is the indicator the test name refers to; it must be
        // hidden once the question is showing.
        assertEquals(View.GONE, ((ViewGroup) coaches.findViewById(R.id.txt_page)).getChildAt(1).getVisibility());
    }

    @Test
    public void aDownloadAfterAReleaseStillReportsItsEnd() throws Exception {
        launch(settings -> { });
        ZalverelDownloadManager manager = ZalverelDownloadManager.getDownloadManager();
        // Releasing before each download checks that a manager reused after release still queues
        // and still reports the end.
        manager.releaseDownloadManager();
        manager.downloadImage(ELSEWHERE + "/files/photos.zip");
        manager.releaseDownloadManager();
        manager.downloadImage(ELSEWHERE + "/files/photos.zip");

        DownloadManager downloads = (DownloadManager) AppRunner.app().getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor[] queried = new Cursor[1];
        // It replaces the manager's private downloadManager with one that records the cursor from
        // each query, so the test can check that the cursor is closed after completion.
        ReflectionHelpers.setField(manager, "downloadManager", new DownloadManager(AppRunner.app()) {
            @Override
            public Cursor query(Query query) {
                return queried[0] = downloads.query(query);
            }
        });
        long id = 0;
        // It takes the highest id among the queued downloads, which is the last request, without
        // relying on the cursor's order.
        for (Cursor all = downloads.query(new DownloadManager.Query()); all.moveToNext(); ) id = Math.max(id, all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID)));
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast for that id should lead to the "Download complete" toast, after
        // the successful status set on the line above.
        AppRunner.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        app.settle();
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
        assertTrue(queried[0].isClosed());
    }

    @Test
    public void aPageWhoseHostIsNotFoundShowsWhyWhenNoCopyIsStored() throws Exception {
        launch(settings -> { });
        // No copy of this address was stored in this test, so the error text itself must be shown.
        String url = ROOT + "/about/";
        MLWebView web = openWebPage(url);
        ConnectivityManager connectivity = (ConnectivityManager) AppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        app.settle();
        assertTrue(app.texts().contains("The page could not be loaded: net::ERR_NAME_NOT_RESOLVED"));
    }

    @Test
    public void processUrlResolvesALinkByItsContentTypeAndTheSitesPermalinkLookup() throws Exception {
        launch(settings -> { });
        // The result reads "isNotParsed resolved isOpened". An off-site PDF resolves to the viewer
        // URL and is opened, while a zip resolves to null and is not opened.
        assertEquals("false http://docs.google.com/gview?embedded=true&url=" + ELSEWHERE + "/files/guide.pdf true",
                process(ELSEWHERE + "/files/guide.pdf"));
        assertEquals("false null false", process(ROOT + "/files/photos.zip"));
        // /coaches/ resolves through the site's permalink lookup to "localhost:8443/?page_id=102",
        // with no scheme, and the replytocom query is dropped from ?p=2.
        assertEquals("false localhost:8443/?page_id=102 true", process(ROOT + "/coaches/"));
        assertEquals("false localhost:8443/?p=2 true", process(ROOT + "/?p=2&replytocom=1"));
        // An address the lookup does not know comes back unparsed, as itself, with isOpened true.
        assertEquals("true " + ROOT + "/no-such-page/ true", process(ROOT + "/no-such-page/"));
        // a link the site answers with several posts opens them as a list
        assertEquals("false null false", process(ROOT + "/category/nutrition/"));
        CategoryActivity list = app.top(CategoryActivity.class);
        assertTrue(list.getIntent().getBooleanExtra(CategoryActivity.EXTRA_CONTENT, false));
        assertTrue(app.texts().contains("Vegetables in every meal"));
    }

    // ---- helpers ----

    private void launch(Consumer<JsonObject> settings) throws Exception {
        // The settings callback edits the copy before the site starts; passing an empty lambda
        // keeps the site data as it is.
        AppRunner.startSite(AppRunner.siteWith(settings));
        app.launch();
        app.waitFor("the menu's pages", () -> {
            PagesTable pages = new PagesTable(AppRunner.app());
            pages.open();
            int count = pages.getAll().size();
            pages.close();
            // Five is the number of menu pages the site data stores; the tests rely on that table
            // being filled.
            return count == 5;
        });
    }

    /** Leaves the web page at once, before the work it started is back. */
    private void leavePage() {
        // commitNow removes the fragment at once, before finish, so the callbacks that settle then
        // runs find a removed fragment.
        WebActivity screen = app.top(WebActivity.class);
        screen.getSupportFragmentManager().beginTransaction()
                .remove(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).commitNow();
        screen.finish();
        app.settle();
    }

    /** Opens a link in the app's own browser, as a custom link with the native method does. */
    private MLWebView openWebPage(String url) {
        // The empty string is the title passed along with the URL.
        LinkUtil.openInNativeBrowser(app.top(), url, "");
        app.settle();
        return webView(app.top(WebActivity.class));
    }

    private static MLWebView webView(WebActivity activity) {
        // The web view lives in the WebFragment placed in fragment_container, not directly in the
        // activity's layout.
        return ((WebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getWebView();
    }

    private static MLWebView pageView(PageActivity activity) {
        return ((MLWebViewWithLoading) activity.findViewById(R.id.txt_page)).getWebView();
    }

    private static String pageHtml(PageActivity activity) {
        return shadowOf(pageView(activity)).getLastLoadDataWithBaseURL().data;
    }

    /** Hands a link to the web view's client as a tap in its page would. */
    private void tapLink(MLWebView web, String url) {
        // The client must return true, so every link tapped in these tests is handled by the app
        // rather than loaded by the web view.
        assertTrue(url, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        app.settle();
    }

    /** Taps a link that opens another screen of the app: that screen's intent, after going back. */
    private Intent follow(MLWebView web, String url, Class<? extends Activity> screen) {
        Activity from = app.top();
        tapLink(web, url);
        // The new screen must differ from the one tapped in, which matters when a WebActivity
        // opens another WebActivity.
        app.waitFor(url, () -> screen.isInstance(app.top()) && app.top() != from);
        Intent intent = app.top().getIntent();
        // Going back leaves the original web page on top for the next follow.
        app.back();
        return intent;
    }

    private Intent nextExternal() {
        app.waitFor("an intent outside the app", () -> !app.external.isEmpty());
        // Intents are removed in the order they left the app, so consecutive calls match
        // consecutive taps.
        return app.external.remove(0);
    }

    private static void assertCustomTab(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        // The session extra is what tells a custom tab apart from a plain VIEW intent.
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    private String process(String url) {
        String[] result = new String[1];
        // The callback's three values are joined with spaces, and the string is returned once the
        // task reports back.
        new ProcessUrl(app.top(), (isNotParsed, resolved, isOpened) -> result[0] = isNotParsed + " " + resolved + " " + isOpened).execute(url);
        app.waitFor("ProcessUrl", () -> result[0] != null);
        return result[0];
    }

    private void drawer(String label) {
        Activity top = app.top();
        DrawerLayout drawer = top.findViewById(R.id.drawer_layout);
        // a closing slide goes on at each drawn frame, which Robolectric does not draw: finish it as a frame would
        drawer.computeScroll();
        drawer.openDrawer(GravityCompat.START, false);
        app.settle();
        app.tap(AppRunner.find(top.findViewById(R.id.navigationView), TextView.class, label));
    }
}
