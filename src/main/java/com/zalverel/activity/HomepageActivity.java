/*
 * The main screen's setup runs in onCreate: toolbar and drawer first, then showHomeContent fills
 * content_frame, loadBanner may add an ad, and loadMenu fetches and stores categories and pages on
 * a pool thread. On a fresh start only, openLaunchTarget follows a push or link target. Bottom tab
 * picks, the home broadcast and the search box each lead either to showContent or to another
 * activity. firstTabId and bottomNavigation are set only when bottom tabs are built, and the home
 * broadcast reads both of them.
 */
package com.zalverel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalverel.fragment.NativeFragment;
import com.zalverel.fragment.WebFragment;
import com.zalverel.fragment.WildcardFragment;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.sqlite.CategoriesTable;
import com.zalverel.sqlite.PagesTable;
import com.zalverel.tools.AuthorizeFunctions;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.ProcessUrl;
import com.zalverel.tools.ads.AdPlace;
import com.zalverel.utils.IntentUtils;
import com.zalverel.utils.LinkUtil;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.ToolbarUtils;
import com.zalverel.utils.Utils;
import com.vrfitness.android.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen. It shows the home content the settings ask for (bottom tabs, category tabs,
 * the post list, a static page or a URL) with the navigation drawer, loads the site's menu into
 * the local tables, and opens the post or URL that a push notification or a link brought.
 */
public class HomepageActivity extends DrawerFragmentActivity {

    public static String EXTRA_IS_FROM_PUSH = "EXTRA_IS_FROM_PUSH";
    public static String EXTRA_IS_FROM_LINKING = "EXTRA_IS_FROM_LINKING";
    /**
     * Also the keys of the post id and the URL in a push notification's data.
     */
    public static String EXTRA_URL = "url";
    public static String EXTRA_POST_ID = "post_id";

    private BottomNavigationView bottomNavigation;
    /**
     * Stays -1 until setupBottomNavigation runs. The receiver uses it to tell whether bottom tabs
     * exist.
     */
    private int firstTabId = -1;

    /**
     * The drawer's home item returns to the first bottom tab.
     */
    private BroadcastReceiver clickingHomeScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without bottom tabs, bottomNavigation is never assigned, so this check also keeps
            // the receiver away from a null view.
            if (firstTabId != -1) {
                bottomNavigation.setSelectedItemId(firstTabId);
            }
        }
    };

    /**
     * Checked state gets the active colour, any other the inactive one; unset colours fall back
     * to dark and light gray.
     */
    public static ColorStateList selectorForColor(String activeColor, String inactiveColor) {
        // ColorStateList matches the specs in order, so the checked spec must come first. The
        // empty spec matches every state and catches all the rest.
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{Utils.safeParseColor(activeColor, Color.DKGRAY), Utils.safeParseColor(inactiveColor, Color.LTGRAY)});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        ToolbarUtils.setBackgroundColor(this, toolbar);
        ToolbarUtils.setTitle(this, toolbar, R.string.app_name);

        // These inherited drawer fields are assigned here, before onResume calls
        // setupNavigationDrawer.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        if (SettingsUtils.isHamburgerMenuEnabled()) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            // The toggle's arrow takes the toolbar text colour so it stays readable on the toolbar
            // background.
            toggle.getDrawerArrowDrawable().setColor(SettingsUtils.getBackgroundTextColor(this));
            mDrawerLayout.addDrawerListener(toggle);
            toggle.syncState();
        } else {
            // With the hamburger menu off, the drawer is locked closed, so a swipe cannot open it
            // either.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        showHomeContent();
        loadBanner();
        loadMenu();
        // Registered for the activity's whole lifetime and removed in onDestroy. It receives only
        // local broadcasts that carry exactly this action string.
        LocalBroadcastManager.getInstance(this).registerReceiver(clickingHomeScreenReceiver,
                new IntentFilter("click_home_screen"));
        EventsTracker.getTracker().trackScreenView("Homepage");

        // A saved state means the activity is being recreated, for example after rotation, and the
        // target was already opened the first time. Skipping it here keeps the post or URL from
        // opening again.
        if (savedInstanceState == null) {
            openLaunchTarget(getIntent());
        }
    }

    /**
     * The drawer is rebuilt each time the screen comes to the front, so its login item follows
     * the login state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setupNavigationDrawer();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(clickingHomeScreenReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A submitted search opens the results screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_homepage, menu);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        ((ImageView) searchView.findViewById(R.id.search_button)).setColorFilter(SettingsUtils.getBackgroundTextColor(this));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(HomepageActivity.this, SearchActivity.class);
                intent.putExtra(SearchActivity.EXTRA_SEARCH, query);
                startActivity(intent);
                // Clearing the query and collapsing the view after starting the search leaves the
                // toolbar as it was when the user comes back.
                searchView.setQuery("", false);
                searchView.setIconified(true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling; nothing is
                // searched until the query is submitted.
                return false;
            }
        });
        return true;
    }

    /**
     * Enabled bottom tabs win; otherwise home_page_type picks a static page, a URL or the post
     * list, which comes as category tabs when horizontal navigation is on.
     */
    private void showHomeContent() {
        SharedPreferences settings = SettingsUtils.getSettingsPreference(this);
        List<CommonFunctions.TabbedNavigation> tabs = new ArrayList<>();
        // Disabled tabs are dropped before the check below, so a list with only disabled tabs
        // falls through to the home_page_type content.
        for (CommonFunctions.TabbedNavigation tab : CommonFunctions.getTabbedNavigationList()) {
            if (tab.enabled) {
                tabs.add(tab);
            }
        }
        // This needs both the setting and at least one enabled tab. The return skips the
        // home_page_type content entirely.
        if (settings.getBoolean("tabbed_navigation_enabled", false) && !tabs.isEmpty()) {
            setupBottomNavigation(settings, tabs);
            return;
        }

        // An unset home_page_type reads as 0. Any type other than PAGE and URL lands in the
        // default branch and shows the post list.
        switch (CommonFunctions.HomePageType.identifierToHomepageType(settings.getInt("home_page_type", 0))) {
            case PAGE:
                int pageId = settings.getInt("home_page_id", 0);
                // The page id serves both as the fragment's id and as the end of the page URL; for
                // example, id 42 gives getPageUrl() followed by "42".
                showContent(new WebFragment.Builder().setId(pageId).setUrl(SettingsUtils.getPageUrl() + pageId)
                        .setType("page").build());
                break;
            case URL:
                showContent(new WebFragment.Builder().setUrl(settings.getString("home_page_url", "")).build());
                break;
            default:
                // Category tabs need both the setting and willUseAndroidTab to agree. Otherwise
                // the list is a web or native list, by list type.
                if (settings.getBoolean("horizontal_navigation_enabled", false) && SettingsUtils.willUseAndroidTab(this)) {
                    Bundle args = new Bundle();
                    args.putString("type", "horizontal");
                    showContent(wildcardFragment(args));
                } else if (SettingsUtils.isWebListType()) {
                    showContent(new WebFragment.Builder().setUrl(SettingsUtils.getWebPostsUrl()).build());
                } else {
                    showContent(new NativeFragment.Builder().build());
                }
        }
    }

    /**
     * One item per enabled tab, its id the tab's index; each shows that tab's own category tabs.
     */
    private void setupBottomNavigation(SharedPreferences settings, List<CommonFunctions.TabbedNavigation> tabs) {
        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNavigation.setBackgroundColor(Utils.safeParseColor(settings.getString("tabbed_navigation_background_color", ""), Color.WHITE));
        ColorStateList colors = selectorForColor(settings.getString("tabbed_navigation_active_icon_color", ""),
                settings.getString("tabbed_navigation_inactive_icon_color", ""));
        bottomNavigation.setItemIconTintList(colors);
        bottomNavigation.setItemTextColor(colors);

        for (CommonFunctions.TabbedNavigation tab : tabs) {
            // Each tab's id becomes its menu item id, and the selection listener passes that id
            // back to showTab.
            final MenuItem item = bottomNavigation.getMenu().add(Menu.NONE, tab.id, Menu.NONE, tab.label);
            if (!tab.icon_url.isEmpty()) {
                // Icons load asynchronously. Until Glide delivers the bitmap the item has no icon,
                // and a tab with an empty icon_url never gets one.
                Glide.with(this).load(tab.icon_url).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        item.setIcon(new BitmapDrawable(getResources(), resource));
                    }
                });
            }
        }
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                showTab(item.getItemId());
                // Returning true marks the tapped item as selected.
                return true;
            }
        });
        bottomNavigation.setVisibility(View.VISIBLE);
        // The first enabled tab is shown directly so content_frame is filled at start. The home
        // broadcast later selects this same id to return to it.
        firstTabId = tabs.get(0).id;
        showTab(firstTabId);
    }

    private void showTab(int tabId) {
        Bundle args = new Bundle();
        args.putInt("tab_id", tabId);
        showContent(wildcardFragment(args));
    }

    private static Fragment wildcardFragment(Bundle args) {
        WildcardFragment fragment = new WildcardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void showContent(Fragment fragment) {
        // commitAllowingStateLoss lets a replacement go through even after the state has been
        // saved, at the cost of losing that change if the activity is restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    }

    /**
     * A banner above or below the content, as android_banner_position says, for users who are
     * neither logged in nor subscribed.
     */
    private void loadBanner() {
        SharedPreferences settings = SettingsUtils.getSettingsPreference(this);
        // Tablets and phones read separate unit ids from the settings.
        String bannerId = settings.getString(Utils.isTablet(this) ? "android_tablet_banner_unit_id" : "android_phone_banner_unit_id", "");
        // There is no banner when there is no unit id, when the user is logged in, or when the
        // user is subscribed.
        if (bannerId.isEmpty() || AuthorizeFunctions.isAuthorized() || AuthorizeFunctions.isSubscribed()) {
            return;
        }
        boolean bottom = SettingsUtils.isBannerAtBottom();
        ViewGroup container = (ViewGroup) findViewById(bottom ? R.id.banner_bottom : R.id.banner_top);
        // The ad position passed here matches the container chosen above, top or bottom.
        CommonFunctions.loadBanner(settings.getString("advertising_platform", ""), bannerId, new AdPlace(container),
                bottom ? EventsTracker.AdPosition.BANNER_HOMEPAGE_BOTTOM : EventsTracker.AdPosition.BANNER_HOMEPAGE_TOP);
    }

    /**
     * Fetches the site's categories and pages in the background and stores them, for the pages
     * screen and the category lists by slug.
     */
    private void loadMenu() {
        // Using the application context keeps the background task from holding a reference to this
        // activity.
        final Context context = getApplicationContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                CategoryPage menu = new CategoryPage();
                try {
                    new ZalverelAPI().getAllCategoriesPages(context, menu);
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a network failure nothing is stored, and cat_pages_menu keeps its
                    // previous value.
                    return;
                }
                CategoriesTable categoriesTable = new CategoriesTable(context);
                categoriesTable.open();
                for (Category category : menu.getList_categories()) {
                    categoriesTable.insertItem(category);
                }
                categoriesTable.close();
                PagesTable pagesTable = new PagesTable(context);
                pagesTable.open();
                for (Page page : menu.getList_pages()) {
                    pagesTable.insertItem(page);
                }
                pagesTable.close();
                // Assigned from the pool thread, and only after both tables have been written.
                cat_pages_menu = menu;
            }
        });
    }

    /**
     * Opens the post, else the URL, that a push notification or a link brought.
     */
    private void openLaunchTarget(Intent intent) {
        // Only intents flagged as coming from a push or from a link are followed; any other launch
        // does nothing here.
        if (!intent.getBooleanExtra(EXTRA_IS_FROM_PUSH, false) && !intent.getBooleanExtra(EXTRA_IS_FROM_LINKING, false)) {
            return;
        }
        int postId = intent.getIntExtra(EXTRA_POST_ID, 0);
        String url = intent.getStringExtra(EXTRA_URL);
        // A positive post id wins over the URL. A missing or 0 id falls back to the URL, and an
        // empty URL opens nothing.
        if (postId > 0) {
            Intent article = new Intent(this, ArticleActivity.class);
            article.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, postId);
            startActivity(article);
        } else if (url != null && !url.isEmpty()) {
            openUrl(url);
        }
    }

    /**
     * intent:// links go to their app or fallback URL; other sites open in the in-app browser;
     * site links open their post, page or category, looked up on the site when the URL does not
     * tell.
     */
    private void openUrl(String url) {
        if (url.startsWith(IntentUtils.INTENT_URI_SCHEME)) {
            // A null result ends here. A non-null result is handled below as an ordinary URL.
            url = IntentUtils.handleIntentFromUrlScheme(this, url);
            if (url == null) {
                return;
            }
        }
        String siteHost = SettingsUtils.getRootUrl().replace("http://", "").replace("https://", "").replace("www.", "");
        if (!url.contains(siteHost)) {
            LinkUtil.openInNativeBrowser(this, url, "");
        } else if (!openSiteLink(url)) {
            // When the URL alone names no page, post or category, ProcessUrl resolves it against
            // the site, and the callback tries the routes again on the resolved URL.
            new ProcessUrl(this, new ProcessUrl.OnProcessUrlFinished() {
                @Override
                public void onProcessUrlFinish(boolean isNotParsed, String resolvedUrl, boolean isOpened) {
                    // Nothing opens when isOpened is false. If resolution failed, or the resolved
                    // URL still matches no route, the URL goes to the in-app browser.
                    if (isOpened && (isNotParsed || !openSiteLink(resolvedUrl))) {
                        LinkUtil.openInNativeBrowser(HomepageActivity.this, resolvedUrl, "");
                    }
                }
            }).execute(url);
        }
    }

    /**
     * Same routes as the web view client's internal links; false when the URL names none.
     */
    private boolean openSiteLink(String url) {
        Intent intent;
        if (LinkUtil.isPage(url)) {
            // getID reads the id from the URL, and the page URL passed on is rebuilt from that id.
            int pageId = CommonFunctions.getID(url);
            intent = new Intent(this, PageActivity.class);
            intent.putExtra(PageActivity.EXTRA_ID, pageId);
            intent.putExtra(PageActivity.EXTRA_IS_FROM_MENU, false);
            intent.putExtra(PageActivity.EXTRA_URL, SettingsUtils.getPageUrl() + pageId);
        } else if (LinkUtil.isPost(url)) {
            intent = new Intent(this, ArticleActivity.class);
            intent.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, CommonFunctions.getID(url));
        } else if (LinkUtil.isCategory(url)) {
            intent = new Intent(this, CategoryActivity.class);
            intent.putExtra(CategoryActivity.EXTRA_SLUG, LinkUtil.getCategorySlugFromUrl(url));
        } else {
            return false;
        }
        startActivity(intent);
        return true;
    }
}
