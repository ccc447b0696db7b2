/*
 * Drives the article screen on a site served from test data and checks what the comments item in
 * its toolbar does under the default, Disqus, Facebook and disabled comments settings. Each screen
 * test goes through openPost, which starts the site with edited settings, launches the app and
 * opens the sticky post; commentsButton and badge then read the toolbar of whichever screen is on
 * top. Robolectric's WebView shadow shows what the comment screens loaded. ZalverelAPI fetches the
 * same addresses directly to show what a reader would find there, and posts a comment to see the
 * page change.
 */
package com.zalverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.DisscusCommentsActivity;
import com.zalverel.activity.FacebookCommentsActivity;
import com.zalverel.activity.WebActivity;
import com.zalverel.fragment.WebFragment;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.Comment;
import com.zalverel.object.Post;
import com.zalverel.object.User;
import com.vrfitness.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

/** The comments item of an article under each comments system, and a comment posted to the site. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    /**
     * ROOT is the root the served site answers on; P is the plugin's API root under it, which the
     * comment screens load from.
     */
    private static final String ROOT = "https://localhost:8443";
    private static final String P = ROOT + "/ml-api/v2";
    /** Post 4, the sticky post on top of the home list, has one comment. */
    private static final String POST = "Welcome to the training club";

    @Rule
    public final AppRunner app = new AppRunner();

    @Test
    public void theCommentsItemOpensTheSitesCommentsPageWhereAPostedCommentIsListed() throws Exception {
        // The settings are left as they are, so the site's own comments system is used and the
        // badge counts the post's single comment.
        openPost(settings -> { });
        assertEquals("1", badge().getText().toString());
        app.tap(commentsButton());
        WebActivity comments = app.top(WebActivity.class);
        assertTrue(app.texts().contains("Comments (1)"));
        // The comment page lives in the WebFragment held in the screen's fragment container; its
        // WebView is the one the shadow inspects.
        WebView web = ((WebFragment) comments.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getWebView();
        String url = P + "/comments/?post_id=4";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // A cleared cache means the list is fetched fresh rather than served from an earlier
        // visit.
        assertTrue(shadowOf(web).wasClearCacheCalled());
        ZalverelAPI api = new ZalverelAPI();
        // Fetching the loaded address directly shows the existing comment, which ties that URL to
        // the site's comment page.
        assertTrue(api.getUrlContent(url).contains("Happy to join."));

        // A bare Post with only its id set is enough for the comment to land on post 4's page.
        Post post = new Post();
        post.id = 4;
        api.addComment(new Comment(post, new User("Rita Reader", "rita@localhost"), "Week two done!"));
        // Fetched again, the heading counts two comments, and the new author is shown in bold
        // beside the text. The page is the assertion message, so a failure shows what came back.
        String page = api.getUrlContent(url);
        assertTrue(page, page.contains("(2)</h1>") && page.contains("<b>Rita Reader</b>") && page.contains("Week two done!"));
    }

    @Test
    public void aCommentThatCannotReachTheSiteFailsWithAnIOException() {
        // This test starts no site. Catching every Exception lets the assertion report any type
        // other than IOException by its toString.
        Post post = new Post();
        post.id = 4;
        try {
            new ZalverelAPI().addComment(new Comment(post, new User("Rita Reader", "rita@localhost"), "Week two done!"));
            fail("no site takes the comment");
        } catch (Exception expected) {
            assertTrue(expected.toString(), expected instanceof IOException);
        }
    }

    @Test
    public void disqusOpensTheSitesDisqusThreadAndReturnsToItsLoginAfterLogout() throws Exception {
        openPost(settings -> settings.addProperty("comments_system", "disqus"));
        // With Disqus the badge stays empty.
        assertEquals("", badge().getText().toString());
        app.tap(commentsButton());
        DisscusCommentsActivity disqus = app.top(DisscusCommentsActivity.class);
        WebView web = disqus.findViewById(R.id.txt_descr_art);
        // The thread address carries the site's Disqus shortname and the post id; fetched
        // directly, it names the forum in bold.
        String url = P + "/comments/disqus/?shortname=training-club&post_id=4";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(new ZalverelAPI().getUrlContent(url).contains("forum <b>training-club</b>"));

        // The client is driven by hand with finished-page calls. A finished login page leaves the
        // thread loaded, and a finished logout page makes the view load the thread's login.php.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, "https://disqus.com/next/login/?forum=training-club");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        client.onPageFinished(web, "https://disqus.com/logout/?forum=training-club");
        assertEquals(url + "/login.php", shadowOf(web).getLastLoadedUrl());
        // The login page is loaded by hand first, so the next check passes only if a finished
        // login-success page puts the view back on login.php itself.
        web.loadUrl("https://disqus.com/next/login/?forum=training-club");
        client.onPageFinished(web, "https://disqus.com/next/login-success/");
        assertEquals(url + "/login.php", shadowOf(web).getLastLoadedUrl());
        // Back from the comments returns to the article screen.
        app.back();
        app.top(ArticleActivity.class);
    }

    @Test
    public void facebookFillsFbHtmlWithThePostUrlAndTheScreenWidth() throws Exception {
        // With Facebook the badge also stays empty. The comments page is built from the bundled
        // fb.html asset rather than loaded from the site.
        openPost(settings -> settings.addProperty("comments_system", "facebook"));
        assertEquals("", badge().getText().toString());
        app.tap(commentsButton());
        FacebookCommentsActivity facebook = app.top(FacebookCommentsActivity.class);
        WebView web = facebook.findViewById(R.id.txt_descr_art);
        int width = facebook.getResources().getDisplayMetrics().widthPixels;
        // The template is read from the source tree, relative to the directory the tests run in.
        // Its xxxx marker becomes the post's short link under ROOT and XXXX the display width in
        // pixels, and the loaded page must be exactly that result.
        String template = new String(Files.readAllBytes(Paths.get("src/main/assets/fb.html")), StandardCharsets.UTF_8);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertEquals(template.replace("xxxx", ROOT + "/?p=4").replace("XXXX", String.valueOf(width)), page);
        assertTrue(page.contains("data-href=\"" + ROOT + "/?p=4\" data-width=\"" + width + "\""));
        // The base URL is the site's scheme and host without its port.
        assertEquals("https://localhost", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);

        // Facebook's own pages stay in the view; other links leave the app
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.facebook.com/plugins/comments.php"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/"));
        // Settling lets the started view intent reach app.external, which holds such intents in
        // the order they were started.
        app.settle();
        Intent out = app.external.get(0);
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/", out.getDataString());
        // a link without a host, such as a mail link, leaves the app too
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:coach@localhost"));
        app.settle();
        assertEquals("mailto:coach@localhost", app.external.get(1).getDataString());

        // the plugin's login popup opens over the comments, and closing it brings them back
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // onCreateWindow gets a transport wrapped in a Message on the main looper. Returning true
        // means the popup was made, and the comments view stays hidden until onCloseWindow gets
        // the popup's WebView.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        assertEquals(View.GONE, web.getVisibility());
        chrome.onCloseWindow(transport.getWebView());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void disabledCommentsShowNoCommentsItem() throws Exception {
        openPost(settings -> settings.addProperty("comments_system", "disabled"));
        // Disabled comments hide the item, and commentsButton gives null whether the button is
        // absent or merely not shown.
        assertNull(commentsButton());
    }

    /**
     * The settings are edited in the site data built by siteWith before that site starts, so the
     * app reads them at launch. The sticky post is then found by its title anywhere on the top
     * screen and tapped.
     */
    private void openPost(Consumer<JsonObject> settings) throws Exception {
        AppRunner.startSite(AppRunner.siteWith(settings));
        app.launch();
        app.tap(AppRunner.find(app.top().getWindow().getDecorView(), TextView.class, POST));
        app.top(ArticleActivity.class);
    }

    /** The comments item's button in the article's toolbar, null when the item is hidden. */
    private View commentsButton() {
        // Both views are looked up inside the toolbar, so a view with the same id elsewhere on the
        // screen is never taken.
        View button = app.top().findViewById(R.id.toolbar).findViewById(R.id.button);
        return button != null && button.isShown() ? button : null;
    }

    private TextView badge() {
        // The badge is the toolbar's comments TextView; empty text means no count is shown.
        return app.top().findViewById(R.id.toolbar).findViewById(R.id.comments);
    }
}
