/*
 * Robolectric tests that drive the app's login screen against a local site, which each test starts
 * through AppRunner before launching the app. They cover the refusal dialogs, a login that stores
 * the site's token, logout from Settings, the return to login when a web page answers 401, and the
 * headers that carry the token. The helpers below always look up views in the activity AppRunner
 * reports on top. dialogMessage reads the most recent alert dialog, so each message assertion
 * checks the dialog raised by the press just before it. Login state is read and changed only
 * through AuthorizeFunctions' static methods, which the app itself also uses.
 */
package com.zalverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.EditText;
import android.widget.TextView;

import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.LoginActivity;
import com.zalverel.activity.SettingsActivity;
import com.zalverel.activity.WebActivity;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.tools.AuthorizeFunctions;
import com.zalverel.views.MLWebView;
import com.vrfitness.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.Map;

import site.SiteServer;

/** Login and logout, the 401 path back to login; and the headers that carry the token. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Base address of the local site; every URL compared in these tests is built on it.
     */
    private static final String ROOT = "https://localhost:8443";

    /**
     * Gives each test its own app driver; launch, top, press, drawerItem, back and settle all come
     * from it.
     */
    @Rule
    public final AppRunner app = new AppRunner();

    /**
     * Copies the site data with android_login_type set to "login", so the first test finds the
     * login screen on top right after launch instead of the home screen.
     */
    static File loginSite() throws Exception {
        return AppRunner.siteWith(s -> s.getAsJsonObject("login_settings").addProperty("android_login_type", "login"));
    }

    @Test
    public void loginFromTheStartRefusesEmptyAndWrongThenLogsInAndOut() throws Exception {
        AppRunner.startSite(loginSite());
        app.launch();
        LoginActivity login = app.top(LoginActivity.class);
        assertTrue(app.texts().contains("Log in to read the members area."));
        // no close button: this login is the gate
        assertEquals(View.GONE, login.findViewById(R.id.close_button).getVisibility());

        // Both fields empty and then only the password empty give the same dialog, so a missing
        // password alone is enough to refuse the attempt.
        signIn("", "");
        assertEquals("Please fill out Username and Password fields", dialogMessage());
        signIn("reader", "");
        assertEquals("Please fill out Username and Password fields", dialogMessage());
        // A filled but wrong pair reaches the site and gets its refusal; the next line checks the
        // login screen is still on top.
        signIn("reader", "wrong");
        assertEquals("Wrong user name or password", dialogMessage());
        app.top(LoginActivity.class);
        assertFalse(AuthorizeFunctions.isAuthorized());
        // The button shows "Log in" again after the failed attempt, ready for the next try.
        assertEquals("Log in", ((TextView) login.findViewById(R.id.btn_sign_in)).getText().toString());

        // The right pair moves to the home screen, and the token is then checked by fetching the
        // members page through ZalverelAPI.
        signIn("reader", "reader123");
        app.top(HomepageActivity.class);
        // the token kept is the site's: the API client sends it and the members page opens
        assertTrue(new ZalverelAPI().getUrlContent(ROOT + "/members/").contains("Hello, Rita Reader"));

        // Logout is reached from the Settings screen opened from the drawer, and it returns to the
        // login screen with no token kept.
        app.drawerItem("Settings");
        app.top(SettingsActivity.class);
        app.press(withText(app.top(), "Log out"));
        app.top(LoginActivity.class);
        assertFalse(AuthorizeFunctions.isAuthorized());
    }

    @Test
    public void aPageAnswering401TakesTheUserBackToLoginWithTheSiteMessage() throws Exception {
        // With the default site data, launch lands on the home screen, and login is opened only
        // from the drawer item.
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        // the drawer's login item may be left with back
        app.drawerItem("Log in");
        assertEquals(View.VISIBLE, app.top(LoginActivity.class).findViewById(R.id.close_button).getVisibility());
        // Back leaves this login screen, unlike the one shown at launch in the first test.
        app.back();
        app.top(HomepageActivity.class);
        app.drawerItem("Log in");
        signIn("reader", "reader123");
        app.top(HomepageActivity.class);
        // The token is kept here so it can be compared with the one from the second login further
        // down.
        String token = AuthorizeFunctions.getAuthorizationHeader();

        app.drawerItem("Members area");
        MLWebView web = webView();
        assertEquals(ROOT + "/members/", shadowOf(web).getLastLoadedUrl());
        // The web view must send the current token in the x-ml-validation header of its request.
        assertEquals(token, shadowOf(web).getLastAdditionalHttpHeaders().get("x-ml-validation"));

        // the site no longer takes the token: the page answers 401
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, null,
                new WebResourceResponse("application/json", "utf-8", 401, "Unauthorized", null, null));
        // settle lets the app react to the 401 before the test checks that login is on top and the
        // token is cleared.
        app.settle();
        app.top(LoginActivity.class);
        assertFalse(AuthorizeFunctions.isAuthorized());
        assertEquals("Please log in to read this page", dialogMessage());
        // a failed attempt gives the button back for another
        signIn("coach", "wrong");
        assertEquals("Wrong user name or password", dialogMessage());
        View button = app.top(LoginActivity.class).findViewById(R.id.btn_sign_in);
        assertTrue(button.isEnabled() && "Log in".equals(((TextView) button).getText().toString()));

        // After this login the WebActivity that got the 401 is on top again, not the home screen.
        signIn("coach", "coach456");
        app.top(WebActivity.class);
        String newToken = AuthorizeFunctions.getAuthorizationHeader();
        // The new token must be non-empty and differ from the first one, which proves it was
        // replaced rather than kept.
        assertFalse(newToken.isEmpty() || newToken.equals(token));
        // `web` still refers to the same view object, so these checks show that the page below the
        // login was reloaded with the new header.
        assertEquals(ROOT + "/members/", shadowOf(web).getLastLoadedUrl());
        assertEquals(newToken, shadowOf(web).getLastAdditionalHttpHeaders().get("x-ml-validation"));
    }

    @Test
    public void theDrawerOffersLoginOnlyWhileLoggedOut() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        app.drawerItem("Log in");
        signIn("reader", "reader123");
        assertFalse(drawerTitles().contains("Log in"));
        app.drawerItem("Settings");
        app.press(withText(app.top(), "Log out"));
        assertTrue(drawerTitles().contains("Log in"));
    }

    @Test
    public void requestsCarryTheTokenOnlyWhileLoggedIn() throws Exception {
        // No login happens here; the site is started only to answer ZalverelAPI and record the
        // requests it gets.
        SiteServer site = AppRunner.startSite(AppRunner.SITE_DATA);
        Map<String, String> headers = AuthorizeFunctions.getHttpHeaders();
        assertNull(headers.get("x-ml-validation"));
        assertEquals("Android", headers.get("x-ml-platform"));
        assertEquals("false", headers.get("x-ml-is-user-subscribed"));
        String members = ROOT + "/members/";
        assertFalse(new ZalverelAPI().getUrlContent(members).contains("Members area"));
        // site.received holds the requests in arrival order, so its last entry is the members
        // fetch just made.
        assertNull(site.received.get(site.received.size() - 1).getFirst("x-ml-validation"));

        // Any string set as the token is sent unchanged, whether or not the site accepts it.
        AuthorizeFunctions.setAuthorizationHeader("not-a-token");
        assertEquals("not-a-token", AuthorizeFunctions.getHttpHeaders().get("x-ml-validation"));
        new ZalverelAPI().getUrlContent(members);
        assertEquals("not-a-token", site.received.get(site.received.size() - 1).getFirst("x-ml-validation"));

        AuthorizeFunctions.authorizationLogout();
        assertFalse(AuthorizeFunctions.isAuthorized());
        assertNull(AuthorizeFunctions.getHttpHeaders().get("x-ml-validation"));
    }

    @Test
    public void withoutTheSiteTheLoginReportsTheFailureAndStays() throws Exception {
        // The site is stopped after launch, so the login screen is showing but the sign-in request
        // cannot reach it.
        AppRunner.startSite(loginSite());
        app.launch();
        AppRunner.stopSite();
        signIn("reader", "reader123");
        assertEquals("Backend fetch failed", dialogMessage());
        LoginActivity login = app.top(LoginActivity.class);
        // After the failure the button is enabled again and no token is stored.
        assertTrue(login.findViewById(R.id.btn_sign_in).isEnabled());
        assertFalse(AuthorizeFunctions.isAuthorized());
    }

    /**
     * Fills both fields of the LoginActivity on top and presses its button; it is used for empty,
     * wrong and right pairs alike.
     */
    private void signIn(String user, String password) {
        Activity login = app.top(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        app.press(login.findViewById(R.id.btn_sign_in));
    }

    /** The drawer's items on the home screen on top. */
    private List<String> drawerTitles() {
        return AppRunner.titles(((NavigationView) app.top(HomepageActivity.class).findViewById(R.id.navigationView)).getMenu());
    }

    /**
     * Needs an alert dialog to have been shown during the test.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Passing null as the text matches the first MLWebView in the top activity's view tree,
     * whatever it contains.
     */
    private MLWebView webView() {
        return AppRunner.find(app.top().getWindow().getDecorView(), MLWebView.class, null);
    }

    /**
     * Finds the TextView with exactly this text, such as the "Log out" item on the Settings
     * screen.
     */
    private static View withText(Activity activity, String text) {
        return AppRunner.find(activity.getWindow().getDecorView(), TextView.class, text);
    }


}
