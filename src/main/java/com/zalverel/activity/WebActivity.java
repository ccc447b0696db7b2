/*
 * Shows a web page inside a WebFragment under a toolbar, set up from intent extras, with optional
 * back and forward menu items that follow the fragment's WebView history. onCreate reads the
 * extras, fills in defaults, swaps the URL for the favorites URL when the type is "favorites",
 * sets up the toolbar and adds the fragment unless one was restored. onCreateOptionsMenu stores
 * the inflated menu so that changeHistoryMenu can later re-tint, fade and enable the two arrows as
 * the WebView's history changes.
 */
package com.zalverel.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.zalverel.fragment.WebFragment;
import com.zalverel.tools.DatabaseFunctions;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.ToolbarUtils;
import com.zalverel.views.ZalverelChromeClient;
import com.vrfitness.android.R;

public class WebActivity extends BaseFragmentActivity implements ZalverelChromeClient.ValueCallbackSettable {

    /**
     * These keys name the extras read in onCreate; they are not final, so any reassignment changes
     * the key for both the sender and this activity.
     */
    public static String EXTRA_ID = "EXTRA_ID";
    public static String EXTRA_TYPE = "EXTRA_TYPE";
    public static String EXTRA_TITLE = "EXTRA_TITLE";
    public static String EXTRA_URL = "EXTRA_URL";
    public static String EXTRA_SHOW_HISTORY = "EXTRA_SHOW_HISTORY";
    private WebFragment fragment;
    /**
     * Read once in onCreate; when false no menu is inflated and changeHistoryMenu does nothing.
     */
    private boolean isShowHistory;
    /**
     * Set only in onCreateOptionsMenu, so changeHistoryMenu expects that method to have run before
     * it is called.
     */
    private Menu mHistoryMenu;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that this exit animation replaces the default one for the finish
        // that super performs.
        overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_link);

        // A missing id becomes 0 and is passed to the fragment builder as is.
        int id = getIntent().getIntExtra(EXTRA_ID, 0);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title == null) {
            title = "";
        }
        String type = getIntent().getStringExtra(EXTRA_TYPE);
        if (type == null) {
            type = "custom_link";
        }
        String url = getIntent().getStringExtra(EXTRA_URL);
        // For "favorites" the EXTRA_URL value is ignored and the URL comes from the database
        // instead.
        if (type.equals("favorites")) {
            url = DatabaseFunctions.getFavoritesUrl(this);
        }
        isShowHistory = getIntent().getBooleanExtra(EXTRA_SHOW_HISTORY, false);

        //setup actionBar
        setupActionBar(title);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Kept in a field so the menu handlers can reach its WebView. A recreated activity keeps
        // the fragment restored with it.
        fragment = (WebFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = new WebFragment.Builder().setId(id).setUrl(url).setType(type).build();
            fragmentTransaction.add(R.id.fragment_container, fragment);
        }
        // Committed even when a restored fragment was found, in which case the transaction is
        // empty.
        fragmentTransaction.commit();
    }


    /**
     * Refreshes the same icon state that onCreateOptionsMenu sets, reading canGoBack and
     * canGoForward again so the arrows match the current history.
     */
    public void changeHistoryMenu() {
        // Update tint, alpha and enabled state of the back/forward history items.
        if (isShowHistory) {
            MenuItem arrowBack = mHistoryMenu.findItem(R.id.action_back);
            MenuItem arrowForward = mHistoryMenu.findItem(R.id.action_forward);

            Drawable icon = arrowBack.getIcon();
            if (SettingsUtils.isActionBarTextDark()) {
                DrawableCompat.setTint(icon, Color.GRAY);
            } else {
                DrawableCompat.setTint(icon, Color.WHITE);
            }
            // A usable arrow is fully opaque (255); an unusable one is drawn at 64 of 255, roughly
            // a quarter, and is also disabled below.
            if (fragment.getWebView().canGoBack()) {
                icon.setAlpha(255);
            } else {
                icon.setAlpha(64);
            }
            arrowBack.setEnabled(fragment.getWebView().canGoBack());
            icon = arrowForward.getIcon();
            if (SettingsUtils.isActionBarTextDark()) {
                DrawableCompat.setTint(icon, Color.GRAY);
            } else {
                DrawableCompat.setTint(icon, Color.WHITE);
            }
            if (fragment.getWebView().canGoForward()) {
                icon.setAlpha(255);
            } else {
                icon.setAlpha(64);
            }
            arrowForward.setEnabled(fragment.getWebView().canGoForward());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every item, so all selections are treated as handled here.
        switch (item.getItemId()) {
            case R.id.action_back:
                if (fragment.getWebView() != null) {
                    fragment.getWebView().goBack();
                }
                break;
            case R.id.action_forward:
                if (fragment.getWebView() != null) {
                    fragment.getWebView().goForward();
                }
                break;
            case android.R.id.home:
                // Up finishes directly and does not go through onBackPressed, so the custom exit
                // animation is not applied.
                finish();
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With history off the menu stays empty, but true is still returned so the options menu is
        // shown.
        if (isShowHistory) {
            mHistoryMenu = menu;
            getMenuInflater().inflate(R.menu.menu_browser, mHistoryMenu);

            MenuItem arrowBack = mHistoryMenu.findItem(R.id.action_back);
            MenuItem arrowForward = mHistoryMenu.findItem(R.id.action_forward);

            Drawable icon = arrowBack.getIcon();
            if (SettingsUtils.isActionBarTextDark()) {
                DrawableCompat.setTint(icon, Color.GRAY);
            } else {
                DrawableCompat.setTint(icon, Color.WHITE);
            }
            if (fragment.getWebView().canGoBack()) {
                icon.setAlpha(255);
            } else {
                icon.setAlpha(64);
            }
            arrowBack.setEnabled(fragment.getWebView().canGoBack());
            icon = arrowForward.getIcon();
            if (SettingsUtils.isActionBarTextDark()) {
                DrawableCompat.setTint(icon, Color.GRAY);
            } else {
                DrawableCompat.setTint(icon, Color.WHITE);
            }
            if (fragment.getWebView().canGoForward()) {
                icon.setAlpha(255);
            } else {
                icon.setAlpha(64);
            }
            arrowForward.setEnabled(fragment.getWebView().canGoForward());
        }
        return true;
    }


    private void setupActionBar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The built-in title is hidden; when enabled, ToolbarUtils writes the title onto the
            // toolbar instead.
            actionBar.setDisplayShowTitleEnabled(false);
        }
        ToolbarUtils.setBackgroundColor(this, toolbar);
        // onCreate always passes a non-null title (possibly ""), so the null check here only
        // matters for other callers.
        if (getResources().getBoolean(R.bool.show_page_titles)) {
            if (title != null) {
                ToolbarUtils.setTitle(this, toolbar, title);
            }
        }
    }
}
