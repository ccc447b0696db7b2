/*
 * Shows a single page in a web view, found either by id in the local pages table or, failing that,
 * by loading a raw URL from the intent. onCreate sets up the drawer menu, toolbar and web view,
 * works out the page from the intent extras, and then starts LoadPageData. LoadPageData fetches
 * the HTML off the main thread and then either renders it or shows a retry layout. It also lists
 * the page's child pages, and tapping one opens another PageActivity. At the end of onCreate an
 * interstitial ad is requested, after first checking the subscription through BillingManager when
 * subscriptions are enabled.
 */
package com.zalverel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.crashlytics.android.Crashlytics;
import com.zalverel.adapter.PageChildAdapter;
import com.zalverel.application.BaseApplication;
import com.zalverel.listener.ImageSaveListener;
import com.zalverel.object.Page;
import com.zalverel.sqlite.PagesTable;
import com.zalverel.subscription.BillingManager;
import com.zalverel.subscription.ShowInterstitialOnFailRunnable;
import com.zalverel.tools.ArticleJavascriptInterface;
import com.zalverel.tools.AuthorizeFunctions;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.DatabaseFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.ads.interstitial.InterstitialAdsController;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.ToolbarUtils;
import com.zalverel.utils.Utils;
import com.zalverel.views.LinearListView;
import com.zalverel.views.MLWebViewWithLoading;
import com.vrfitness.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PageActivity extends DrawerFragmentActivity {

    /**
     * Intent extra keys. EXTRA_IS_FROM_MENU defaults to true when absent, so a caller that sets
     * only EXTRA_ID gets a direct table lookup. EXTRA_URL is read only when EXTRA_IS_FROM_MENU is
     * false.
     */
    public static String EXTRA_ID       = "EXTRA_ID";
    public static String EXTRA_URL      = "EXTRA_URL";
    public static String EXTRA_INDEX_PAGE = "EXTRA_INDEX_PAGE";
    public static String EXTRA_IS_FROM_MENU = "EXTRA_IS_FROM_MENU";

    /**
     * Created only when subscriptions are enabled, and released in onDestroy.
     */
    private BillingManager mBillingManager;
    private InterstitialAdsController adsController;

    /**
     * Stays null when no page is found. In that case the web view loads EXTRA_URL directly and
     * LoadPageData never runs.
     */
    private Page page;

    private MLWebViewWithLoading webview_page;
    RelativeLayout layout_error;
    Button btn_retry_connection;

    /**
     * Copy of the enable_hierarchical_pages preference (default true), taken in onCreate. It
     * decides both whether the whole tree is searched and whether the child list is shown.
     */
    private boolean showChildren;
    private LinearListView children;

    /**
     * Depth-first search of the page tree that returns the first page with this id in list order,
     * or null. Children are searched only while enable_hierarchical_pages is true, and that
     * preference is read again for each page that does not match. Example: for pages [A(1) with
     * children [B(2)], C(3)] and id 2, A does not match but has children, so the recursion returns
     * B before C is checked. With the preference false, the result is null.
     */
    public static Page getPage(int id, List<Page> pages) {

        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            if(p.id == id)
                return p;
            else if(!CommonFunctions.getBooleanPreference(BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Activity.MODE_PRIVATE), "enable_hierarchical_pages", true)) {
                continue;
            } else if(p.list_children == null || p.list_children.size() == 0) {
                continue;
            } else {
                // A null result from a subtree is not returned, so the loop goes on to the
                // remaining siblings.
                Page c = getPage(id, p.list_children);
                if(c != null)
                    return c;
            }
        }

        return null;
    }

    @Override
    protected void onResume() {
        // Focus is cleared on both the wrapper and its inner WebView before the activity resumes.
        webview_page.clearFocus();
        webview_page.getWebView().clearFocus();
        super.onResume();
        // The inner WebView is resumed after the activity here and paused after it in onPause.
        webview_page.getWebView().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webview_page.getWebView().onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);
        adsController = InterstitialAdsController.getInstance();
        // Setup action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // With the hamburger menu disabled, the drawer is locked closed and cannot be swiped open.
        if(!SettingsUtils.isHamburgerMenuEnabled()) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        navigationView = (NavigationView) findViewById(R.id.navigationView);
        Menu menu = navigationView.getMenu();
        // Rebuilds the drawer menu from the shared Utils.menu, copying each item's group, id,
        // order, title and intent. When Utils.menu is null, the layout's own menu is kept.
        if (Utils.menu != null) {
            menu.clear();
            for (int i = 0; i < Utils.menu.size(); i++) {
                MenuItem item = Utils.menu.getItem(i);
                menu.add(item.getGroupId(), item.getItemId(), item.getOrder(), item.getTitle()).setIntent(item.getIntent());
            }
        }

        ActionBar action_bar = getSupportActionBar();

        if (action_bar != null){
            action_bar.setDisplayHomeAsUpEnabled(true);
            action_bar.setDisplayShowTitleEnabled(false);
        }

        ToolbarUtils.setBackgroundColor(this, toolbar);

        webview_page = (MLWebViewWithLoading) findViewById(R.id.txt_page);
        webview_page.setup(this, null);
        webview_page.setWebChromeClient(new FullScreenChromeClient(PageActivity.this, webview_page.getWebView(), this));
        webview_page.enableProgress(true);

        webview_page.setDrawingCacheEnabled(true);
        webview_page.setHorizontalScrollBarEnabled(false);
        webview_page.getWebView().setHorizontalScrollBarEnabled(false);

        // Each setting is applied through the wrapper here and again directly on the inner
        // WebView's settings below.
        webview_page.getSettings().setSupportMultipleWindows(false);
        webview_page.getSettings().setLoadWithOverviewMode(true);
        webview_page.getSettings().setUseWideViewPort(true);
        webview_page.setImageTouchListener(new ImageSaveListener(PageActivity.this, webview_page.getWebView()));
        webview_page.getSettings().setJavaScriptEnabled(true);
        // Exposes an ArticleJavascriptInterface to page scripts as the global object jsInterface,
        // built with an empty list.
        webview_page.addJavascriptInterface(new ArticleJavascriptInterface(PageActivity.this, new ArrayList<>(), webview_page.getWebView()), "jsInterface");
        webview_page.getSettings().setAllowContentAccess(true);
        // setMixedContentMode exists only from API 21. On those versions, HTTP resources inside an
        // HTTPS page are refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview_page.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webview_page.getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webview_page.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview_page.getSettings().setDomStorageEnabled(true);
        webview_page.getSettings().setBlockNetworkImage(false);
        webview_page.getSettings().setBlockNetworkLoads(false);
        webview_page.getSettings().setLoadsImagesAutomatically(true);

        webview_page.getWebView().getSettings().setJavaScriptEnabled(true);
        webview_page.getWebView().getSettings().setSupportMultipleWindows(false);
        webview_page.getWebView().getSettings().setLoadWithOverviewMode(true);
        webview_page.getWebView().getSettings().setUseWideViewPort(true);
        webview_page.getWebView().getSettings().setAllowContentAccess(true);
        webview_page.getWebView().getSettings().setPluginState(WebSettings.PluginState.ON);
        webview_page.getWebView().getSettings().setDomStorageEnabled(true);
        webview_page.getWebView().getSettings().setBlockNetworkImage(false);
        webview_page.getWebView().getSettings().setBlockNetworkLoads(false);
        webview_page.getWebView().getSettings().setLoadsImagesAutomatically(true);

        // Setup error layout
        layout_error = (RelativeLayout) findViewById(R.id.layout_error);
        btn_retry_connection = (Button) findViewById(R.id.btn_retry_connection);

        children = (LinearListView) findViewById(R.id.childList);

        showChildren = CommonFunctions.getBooleanPreference(getSharedPreferences("ZalverelPreferences", Activity.MODE_PRIVATE), "enable_hierarchical_pages", true);

        // Get Page ID and load page data
        boolean isFromMenu = getIntent().getBooleanExtra(EXTRA_IS_FROM_MENU, true);
        // The id is 0 when the extra is missing.
        int id = getIntent().getIntExtra(EXTRA_ID, 0);
        // Menu launches read a single row by id. Other launches that carry an id search the whole
        // tree so nested children can be found, and fall back to EXTRA_URL otherwise. A launch
        // with EXTRA_IS_FROM_MENU false and no EXTRA_ID leaves page null and loads nothing.
        if(isFromMenu) {
            PagesTable pagesTable = new PagesTable(this);
            pagesTable.open();
            page = pagesTable.getById(id);
            pagesTable.close();
        } else if(getIntent().hasExtra(EXTRA_ID)) {
            String url = getIntent().getStringExtra(EXTRA_URL);

            if(showChildren) {
                PagesTable pagesTable = new PagesTable(this);
                pagesTable.open();
                List<Page> pages = pagesTable.getAll();
                pagesTable.close();

                page = getPage(id, pages);
                if(page == null)
                    webview_page.loadUrl(url);
            } else {
                page = null;
                webview_page.loadUrl(url);
            }
        }

        // Hidden at first, because LoadPageData fills the list only after the content arrives.
        children.setVisibility(View.GONE);

        // LoadPageData reads page in its field initializers, so it may only be created once page
        // is non-null.
        if(page != null) {
            LoadPageData loadPageData = new LoadPageData();
            loadPageData.execute();
        }

        // The title is shown only when the show_page_titles resource is true and a page was found.
        if(getResources().getBoolean(R.bool.show_page_titles) && page != null) {
            ToolbarUtils.setTitle(this, toolbar, page.getTitle());
        }
        handleShowingInterstitialAd();
    }

    /**
     * Fetches the page HTML through DatabaseFunctions.getPageContent on a background thread, then
     * renders it or shows the error layout on the UI thread. Its fields are initialized on the
     * main thread when the task is constructed.
     */
    private class LoadPageData extends AsyncTask<Void, Void, Void> {

        String data = null;

        String url = page.getMl_link();
        String[] array_url = url.split("\\?");
        final StringBuffer buffer = new StringBuffer(array_url[0]);

        String[] url_params = (array_url.length > 1 ? array_url[1] : "").split("=");

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            webview_page.setProgress(-1);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Load Page Content
            try {
                if (url_params.length > 1) buffer.append("?"+url_params[0]+"="+URLEncoder.encode(url_params[1],"UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }

            data = DatabaseFunctions.getPageContent(
                    PageActivity.this,
                    page,url);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Check if there is content
            if(data == null) {
                // Show no content notice
                layout_error.setVisibility(View.VISIBLE);
                btn_retry_connection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(CommonFunctions.hasInternet(getApplicationContext())) {
                            layout_error.setVisibility(View.GONE);
                            webview_page.reloadPage(PageActivity.this, page, buffer.toString(), layout_error);
                        } else {
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // Renders the HTML against the site root as base URL, so relative links and assets
                // resolve against it.
                webview_page.loadDataWithBaseURL(SettingsUtils.getRootUrl(), data, "text/html", "utf-8", "");
            }

            // The child list is attached only when hierarchy is on and the page has children. Each
            // tap opens a new PageActivity with just EXTRA_ID, so it takes the default from-menu
            // path and reads that child from the table.
            if(showChildren && page.list_children.size() > 0) {
                webview_page.setChildView(children);
                PageChildAdapter child_adapter = new PageChildAdapter(PageActivity.this, R.layout.item_page_child, page.list_children);
                children.setAdapter(child_adapter);
                children.setOnItemClickListener(new LinearListView.OnItemClickListener() {

                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, long id) {
                        int child_id = page.list_children.get(position).id;

                        Intent intent = new Intent(PageActivity.this, PageActivity.class);
                        intent.putExtra(EXTRA_ID, child_id);
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
                    }
                });

                children.setVisibility(View.GONE);
            }
            // Records the page open with the page's link, whether or not content was found.
            EventsTracker.getTracker().trackPageOpen(url);
        }
    }

    /**
     * Home/up closes the activity, and every other item is also reported as handled by returning
     * true.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        super.onDestroy();
    }


    /**
     * Without subscriptions, the ad is requested at once. With subscriptions, the ad decision
     * waits for BillingManager to report purchases in onPurchasesUpdated, and a
     * ShowInterstitialOnFailRunnable is handed to startServiceConnection.
     */
    private void handleShowingInterstitialAd() {

        if (SettingsUtils.isSubscriptionEnabled()) {
            mBillingManager = new BillingManager(this, new BillingManager.BillingUpdatesListener() {
                @Override
                public void onPurchasesUpdated(List<Purchase> purchases) {
                    // Order ids are stored from the purchase list before the subscription check.
                    new MySharedPreferences(PageActivity.this).setPreferencesSubscriptionOrderIdsFromPurchases(purchases);
                    // The user counts as subscribed if the stored status says so, or if any
                    // returned purchase's SKU equals the stored purchase id.
                    boolean isSubscribed = AuthorizeFunctions.isSubscribed();
                    for (Purchase purchase: purchases) {
                        if (purchase.getSku().equals(AuthorizeFunctions.getPurchaseId())) {
                            isSubscribed = true;
                        }
                    }

                    // Shows the ad unless the user is subscribed and isShowInterstitialAds is
                    // false. Example: subscribed with isShowInterstitialAds() false skips the ad;
                    // subscribed with it true, or not subscribed at all, shows it.
                    if (!(isSubscribed && !CommonFunctions.isShowInterstitialAds())) {
                        adsController.showInterstitial(PageActivity.this, EventsTracker.AdPosition.INTERSTITIAL_PAGE, true);
                    }
                }

                @Override
                public void onBillingClientSetupFinished() {
                }
            }, null);
            mBillingManager.startServiceConnection(null, new ShowInterstitialOnFailRunnable (PageActivity.this, mBillingManager, EventsTracker.AdPosition.INTERSTITIAL_PAGE));
        } else {
            adsController.showInterstitial(this, EventsTracker.AdPosition.INTERSTITIAL_PAGE, true);
        }
    }
}
