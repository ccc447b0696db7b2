/*
 * Fills a NavigationView menu from a hamburger navigation list stored in the "ZalverelPreferences"
 * shared preferences, then mirrors the resulting items into Utils.menu. setupNavigationDrawer
 * reads a stored count and one HamburgerNavigation per index. It may add a static-home entry for
 * the post list, then turns each entry into a menu item that either carries an Intent or runs a
 * click listener, depending on its type. Subclasses assign navigationView, and mDrawerLayout for
 * the home-screen entry, before calling it; pausing or receiving a new intent closes any open
 * drawer.
 */
package com.zalverel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;

import com.zalverel.application.BaseApplication;
import com.zalverel.config.Config;
import com.zalverel.object.CategoryPage;
import com.zalverel.tools.AuthorizeFunctions;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.utils.LinkUtil;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.ShareUtils;
import com.zalverel.utils.Utils;
import com.vrfitness.android.R;

import java.util.ArrayList;
import java.util.List;

public class DrawerFragmentActivity extends BaseFragmentActivity {

    /**
     * Group id passed to addMenuItem for the static home entry.
     */
    public static int staticHomeGroupId = 1;
    public static int categoriesGroupId = 2;
    public CategoryPage cat_pages_menu;

    protected DrawerLayout mDrawerLayout;
    protected NavigationView navigationView;
    /**
     * The order value items are added with; setupNavigationDrawer resets maxMenuItemOrder to it,
     * and since nothing here raises that value, all items share one order and keep their insertion
     * sequence.
     */
    protected int baseMenuItemOrder = 1;
    private int maxMenuItemOrder = baseMenuItemOrder;
    
    /**
     * Paired by index with colors: ColorStateList takes the first matching row, so a selected item
     * is red, a focused-and-pressed one blue, and anything else gray, because the empty last row
     * matches every state.
     */
    private int[][] states = new int[][] {
            new int[] {android.R.attr.state_selected},
            new int[] {android.R.attr.state_focused, android.R.attr.state_pressed},
            new int[] {}
    };
    
    private int[] colors = new int[] {
            Color.RED,
            Color.BLUE,
            Color.GRAY
    };

    @Override
    protected void onPause() {
        super.onPause();
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawers();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawers();
    }

    protected void setupNavigationDrawer() {
        final Menu menu = navigationView.getMenu();
        // Clearing first and resetting the order lets repeated calls rebuild the menu rather than
        // append duplicates.
        menu.clear();
        maxMenuItemOrder = baseMenuItemOrder;
        ColorStateList csl = new ColorStateList(states, colors);
        navigationView.setItemTextColor(csl);
        navigationView.setItemIconTintList(csl);

        List<CommonFunctions.HamburgerNavigation> hamburgerNavigations = new ArrayList<>();

        SharedPreferences sharedPreferences = getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        // With no stored size the count is 0, so the loop adds nothing and only the static home
        // item can appear.
        int size = sharedPreferences.getInt("hamburger_navigation_size", 0);

        //fetch and store hamburger menu set to local variable
        for (int i = 0; i < size; i++) {
            // Each entry is built from the preferences by its index i.
            CommonFunctions.HamburgerNavigation data = new CommonFunctions.HamburgerNavigation(
                    i,
                    sharedPreferences
            );
            hamburgerNavigations.add(data);
        }

        // A static home keeps a way to the post list when the settings ask for it.
        if (SettingsUtils.hasStaticHome() && SettingsUtils.hasArticleListMenu()) {
            // The label falls back to Config.ARTICLES when no title is stored, and the same label
            // feeds both branches below.
            String title = SettingsUtils.getSettingsPreference(this).getString("article_list_menu_item_title", Config.ARTICLES);
            Intent articles;
            // Web list type opens the posts URL in WebActivity; otherwise NativeActivity receives
            // the posts endpoint.
            if (SettingsUtils.isWebListType()) {
                articles = new Intent(this, WebActivity.class);
                articles.putExtra(WebActivity.EXTRA_TITLE, title);
                articles.putExtra(WebActivity.EXTRA_URL, SettingsUtils.getWebPostsUrl());
            } else {
                articles = new Intent(this, NativeActivity.class);
                articles.putExtra(NativeActivity.EXTRA_TITLE, title);
                articles.putExtra(NativeActivity.EXTRA_ENDPOINT, SettingsUtils.getPostsUrl());
            }
            // This overload gives the fixed home item id and the action_home title, which setTitle
            // then replaces with the configured label.
            addMenuItem(menu, staticHomeGroupId).setTitle(title).setIntent(articles);
        }

        for(CommonFunctions.HamburgerNavigation nav : hamburgerNavigations) {
            // Types not matched below add no item, so unknown entries are dropped without notice.
            switch (nav.type) {
                case "custom_link":
                    // Copied into finals so the anonymous listener can still read them when the
                    // item is tapped, long after the loop has moved on.
                    final String link = nav.link;
                    final String label = nav.label;
                    final String method = nav.method;
                    addMenuItem(menu, nav.label)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Only "native" and "external" pick other openers; "internal"
                                    // and any other method open a custom tab.
                                    switch (method) {
                                        case "native":
                                            LinkUtil.openInNativeBrowser(BaseApplication.getContext(), link, label);
                                            break;
                                        case "external":
                                            LinkUtil.openInBrowser(DrawerFragmentActivity.this, link);
                                            break;
                                        case "internal":
                                            LinkUtil.openInCustomTab(getBaseContext(), link);
                                            break;
                                        default:
                                            LinkUtil.openInCustomTab(getBaseContext(), link);
                                    }
                                    return true;
                                }
                            });

                    break;
                case "post":
                    Intent article = new Intent(this, ArticleActivity.class);
                    // The id is parsed as an integer; Integer.valueOf throws NumberFormatException
                    // for a non-numeric id such as "abc".
                    article.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, Integer.valueOf(nav.id));
                    addMenuItem(menu, nav.label).setIntent(article);

                    break;
                case "page":
                    // The page id is appended to the page base URL, e.g. id "7" gives getPageUrl()
                    // + "7".
                    String url = SettingsUtils.getPageUrl()+nav.id;
                    Intent page = new Intent(this, WebActivity.class);
                    page.putExtra(WebActivity.EXTRA_TITLE, nav.label);
                    page.putExtra(WebActivity.EXTRA_URL, url);
                    addMenuItem(menu, nav.label).setIntent(page);

                    break;
                case "category":
                    // Web list type opens the category's endpoint URL in WebActivity; otherwise
                    // NativeActivity receives the endpoint plus the type, which is "category"
                    // here.
                    if (SettingsUtils.isWebListType()) {
                        Intent category = new Intent(this, WebActivity.class);
                        category.putExtra(WebActivity.EXTRA_TITLE, nav.label);
                        category.putExtra(WebActivity.EXTRA_URL, nav.endpoint_url);
                        addMenuItem(menu, nav.label).setIntent(category);
                    } else {
                        Intent category = new Intent(this, NativeActivity.class);
                        category.putExtra(NativeActivity.EXTRA_TITLE, nav.label);
                        category.putExtra(NativeActivity.EXTRA_TYPE, nav.type);
                        category.putExtra(NativeActivity.EXTRA_ENDPOINT, nav.endpoint_url);
                        addMenuItem(menu, nav.label).setIntent(category);
                    }

                    break;
                case "home_screen":
                    addMenuItem(menu, nav.label)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    // No activity is started: the tap sends a local
                                    // "click_home_screen" broadcast and closes the drawer, so
                                    // mDrawerLayout must be set by then.
                                    Intent i = new Intent("click_home_screen");
                                    LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(i);
                                    mDrawerLayout.closeDrawers();
                                    return true;
                                }
                            });
                    break;
                case "login":
                    // The login entry is added only when the user is neither subscribed nor
                    // authorized, and isCanBack is passed as true.
                    if (!AuthorizeFunctions.isSubscribed() && !AuthorizeFunctions.isAuthorized()) {
                        Intent login = new Intent(this, LoginActivity.class);
                        login.putExtra("isCanBack", true);
                        addMenuItem(menu, nav.label).setIntent(login);
                    }

                    break;
                case "settings":
                    Intent settings = new Intent(this, SettingsActivity.class);
                    addMenuItem(menu, nav.label).setIntent(settings);

                    break;
                case "favorites":
                    //get saved posts url
                    if (SettingsUtils.isWebListType()) {
                        Intent favorites = new Intent(this, WebActivity.class);
                        favorites.putExtra(WebActivity.EXTRA_TITLE, nav.label);
                        // No URL is passed for favorites; the target screen receives only the
                        // title and the type.
                        favorites.putExtra(WebActivity.EXTRA_TYPE, nav.type);
                        addMenuItem(menu, nav.label).setIntent(favorites);
                    } else {
                        Intent favorites = new Intent(this, NativeActivity.class);
                        favorites.putExtra(NativeActivity.EXTRA_TITLE, nav.label);
                        favorites.putExtra(NativeActivity.EXTRA_TYPE, nav.type);
                        addMenuItem(menu, nav.label).setIntent(favorites);
                    }
                        
                    break;
            }
        }
        //updates menu for utils side
        Utils.menu = new MenuBuilder(this.getApplicationContext());
        // A fresh MenuBuilder is made on each call; the copy keeps group, id, order, title and
        // intent but not click listeners, so custom-link and home-screen items are copied without
        // any action.
        Utils.menu.clear();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem target = menu.getItem(i);
            MenuItem custom = Utils.menu.add(target.getGroupId(), target.getItemId(), target.getOrder(), target.getTitle());
            custom.setIntent(target.getIntent());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 is handled as the image-share permission: when the first result is a
        // grant, the image URL from this activity's intent is shared, and a denial or an empty
        // result does nothing.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ShareUtils.shareFeatureImage(this, getIntent().getStringExtra(ShareUtils.EXTRA_IMAGE_URL));
            }
        }
    }

    private MenuItem addMenuItem(Menu menu, String title) {
        // Custom items get no group and no id, only the shared order value.
        return menu.add(Menu.NONE, Menu.NONE, maxMenuItemOrder, title);
    }

    private MenuItem addMenuItem(Menu menu, int group) {
        return menu.add(group, R.id.home_navigation_menu_item, maxMenuItemOrder, R.string.action_home);
    }

}
