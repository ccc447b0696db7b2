/*
 * Checks the home screen and the navigation drawer against site settings served from test data. It
 * covers category tabs, a static page or URL as home, web and native lists, bottom tabs, and where
 * each drawer item leads. Most tests edit the settings through siteWith, read them with
 * CommonFunctions.getSettings and start the home screen in homeWith. Views are found by their
 * shown text through shownTexts, pager pages by their fragment tags, and web content by the last
 * URL the WebView shadow loaded. The drawer is opened by tapping the toolbar button and drawing
 * frames so that it slides open.
 */
package com.zalverel;

import static com.zalverel.AppRunner.titles;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.LoginActivity;
import com.zalverel.activity.NativeActivity;
import com.zalverel.activity.SettingsActivity;
import com.zalverel.activity.WebActivity;
import com.zalverel.fragment.NativeFragment;
import com.zalverel.fragment.WebFragment;
import com.zalverel.fragment.WildcardFragment;
import com.zalverel.tools.CommonFunctions;
import com.vrfitness.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The home screen (list, tabs, bottom tabs, static home) and the navigation drawer. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * ROOT is the served site's root and P the plugin's API root under it; the expected URLs are
     * built from both.
     */
    private static final String ROOT = "https://localhost:8443";
    private static final String P = ROOT + "/ml-api/v2";

    @Rule
    public final AppRunner app = new AppRunner();

    @Test
    public void homeShowsCategoryTabsAndTheDrawerOpensItsItems() throws Exception {
        // The default site data supplies the toolbar colour, the category tabs and the drawer
        // items.
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        HomepageActivity home = app.top(HomepageActivity.class);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The toolbar background is a plain colour drawable in the colour from the settings.
        assertEquals(Color.parseColor("#337ab7"), ((ColorDrawable) toolbar.getBackground()).getColor());
        // The logo is set some time after launch, so it is waited for rather than checked at once.
        app.waitFor("the logo", () -> toolbar.getLogo() != null);

        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        // Latest comes first, so Nutrition is pager page 2.
        assertEquals(asList("Latest", "Training", "Nutrition", "Recovery"), texts(tabs));
        app.tap(find(tabs, "Nutrition"));
        ViewPager pager = home.findViewById(R.id.homepage_pager);
        assertEquals(2, pager.getCurrentItem());
        // Only the Nutrition page is read; it must list the nutrition post and not the training
        // one.
        List<String> nutrition = texts(tab(home, 2).getView());
        assertTrue(nutrition.toString(), nutrition.contains("Snacks before a workout") && !nutrition.contains("Setting goals you keep"));

        // A category item in the drawer opens a native list screen, a page item opens the page in
        // a web screen, and Home returns to the same home instance with the pager reset to its
        // first tab.
        tapDrawer("Nutrition");
        app.top(NativeActivity.class);
        assertTrue(app.texts().containsAll(asList("Nutrition", "Vegetables in every meal", "Coffee and training")));
        app.back();
        tapDrawer("Our coaches");
        assertEquals(P + "/page/?page_ID=102", loaded(app.top(WebActivity.class).getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
        app.back();
        tapDrawer("Home");
        assertEquals(home, app.top());
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void navigationSettingsAreSavedAndReadBack() throws Exception {
        // Each kind of navigation gets items that leave out different fields, so the test shows
        // what every read-back fills in.
        AppRunner.startSite(AppRunner.siteWith(s -> {
            s.add("horizontal_navigation", json("[{label:'A', type:'category', link:'LA', endpoint_url:'EA', slug:'sa', id:'11'}, {label:'B', type:'page', id:'102'}]"));
            s.add("tabbed_navigation", json("{tabs:[{label:'T0', enabled:true, endpoint_url:'E0', first_item_label:'All', horizontal_navigation:[{label:'In', type:'post', id:'2'}]},"
                    + "{label:'T1', enabled:false, url:'U1', endpoint_url:'E1', taxonomy_id:'101', first_item_label:'F1'},"
                    + "{label:'T2', enabled:true, horizontal_navigation:[{label:'Y', type:'page', link:'LY'}]}]}"));
            s.add("hamburger_navigation", json("[{label:'H', type:'custom_link', link:'HL', opening_method:'external'}, {label:'Q', type:'post', id:'2'}]"));
        }));
        // getSettings returns true when the settings it reads differ from those stored; the false
        // returned for a second read of the same site below shows this.
        assertTrue(CommonFunctions.getSettings(AppRunner.app()));

        List<CommonFunctions.HorizontalNavigation> horizontal = CommonFunctions.getHorizontalNavigationList();
        assertEquals(2, horizontal.size());
        assertEquals(asList("A", "category", "LA", "EA", "sa", "11"), fields(horizontal.get(0)));
        // Fields missing from an item are read back as empty strings, not null.
        assertEquals(asList("B", "page", "", "", "", "102"), fields(horizontal.get(1)));

        List<CommonFunctions.TabbedNavigation> tabbed = CommonFunctions.getTabbedNavigationList();
        // Disabled tabs stay in the list with their flag, so positions keep matching the settings.
        assertEquals(asList(true, false, true), asList(tabbed.get(0).enabled, tabbed.get(1).enabled, tabbed.get(2).enabled));
        // a tab's own url or endpoint (the url first) comes as a first custom_link tab
        assertEquals(asList("All", "custom_link", "E0", "", "", ""), fields(tabbed.get(0).horizontalNavigationList.get(0)));
        assertEquals(asList("In", "post", "", "", "", "2"), fields(tabbed.get(0).horizontalNavigationList.get(1)));
        // T1 has both a url and an endpoint_url, and the url wins. Its taxonomy_id becomes the id
        // of its first item, while T0's first item, built from its endpoint, gets no id.
        assertEquals(asList("F1", "custom_link", "U1", "", "", "101"), fields(tabbed.get(1).horizontalNavigationList.get(0)));
        // T2 has neither a url nor an endpoint, so only its own item is listed.
        assertEquals(1, tabbed.get(2).horizontalNavigationList.size());
        assertEquals(asList("Y", "page", "LY", "", "", ""), fields(tabbed.get(2).horizontalNavigationList.get(0)));

        SharedPreferences prefs = AppRunner.app().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        // The drawer items are stored one by one along with a count, and HamburgerNavigation reads
        // item i back from the preferences.
        assertEquals(2, prefs.getInt("hamburger_navigation_size", 0));
        CommonFunctions.HamburgerNavigation custom = new CommonFunctions.HamburgerNavigation(0, prefs);
        assertEquals(asList("H", "custom_link", "HL", "external"), asList(custom.label, custom.type, custom.link, custom.method));
        CommonFunctions.HamburgerNavigation post = new CommonFunctions.HamburgerNavigation(1, prefs);
        // A post item keeps its id, and its missing opening method reads back as empty.
        assertEquals(asList("Q", "post", "2", ""), asList(post.label, post.type, post.id, post.method));

        // the same settings again change nothing; a shorter list is read back at its new size
        assertFalse(CommonFunctions.getSettings(AppRunner.app()));
        // A site with a single horizontal item replaces the two stored ones. The list is read back
        // at its new size, so the old second item is not returned.
        AppRunner.startSite(AppRunner.siteWith(s -> s.add("horizontal_navigation", json("[{label:'C', type:'client_side', link:'LC'}]"))));
        assertTrue(CommonFunctions.getSettings(AppRunner.app()));
        assertEquals(1, CommonFunctions.getHorizontalNavigationList().size());
        assertEquals(asList("C", "client_side", "LC", "", "", ""), fields(CommonFunctions.getHorizontalNavigationList().get(0)));
    }

    @Test
    public void eachDrawerItemOpensWhatItsKindSays() throws Exception {
        AppRunner.startSite(AppRunner.siteWith(s -> {
            // Three drawer items are added: an external link, an internal link under the site, and
            // a tag item.
            s.getAsJsonArray("hamburger_navigation").addAll(json("[{label:'Partner site', type:'custom_link', link:'https://example.org/', opening_method:'external'},"
                    + "{label:'Events', type:'custom_link', link:'" + ROOT + "/events/', opening_method:'internal'}, {label:'Tags', type:'tag', id:'5'}]").getAsJsonArray());
        }));
        app.launch();
        HomepageActivity home = app.top(HomepageActivity.class);
        Menu menu = ((NavigationView) home.findViewById(R.id.navigationView)).getMenu();
        // The tag item is not among the titles, and the added links follow Settings in the order
        // they were given.
        assertEquals(asList("Home", "Nutrition", "Ten minutes of stretching", "Our coaches", "Members area", "Favorites", "Log in",
                "Settings", "Partner site", "Events"), titles(menu));
        // opens checks which screen each item starts and returns the item's intent, without
        // tapping it.
        assertEquals(2, opens(menu, "Ten minutes of stretching", ArticleActivity.class).getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));
        assertEquals(P + "/page/?page_ID=102", opens(menu, "Our coaches", WebActivity.class).getStringExtra(WebActivity.EXTRA_URL));
        assertEquals(P + "/list?category=nutrition", opens(menu, "Nutrition", NativeActivity.class).getStringExtra(NativeActivity.EXTRA_ENDPOINT));
        assertEquals("favorites", opens(menu, "Favorites", NativeActivity.class).getStringExtra(NativeActivity.EXTRA_TYPE));
        assertTrue(opens(menu, "Log in", LoginActivity.class).getBooleanExtra("isCanBack", false));
        opens(menu, "Settings", SettingsActivity.class);

        // custom links by their opening method: the in-app browser, the browser, a custom tab
        tapDrawer("Members area");
        // Members area opens the in-app browser, whose toolbar has back and forward actions.
        assertEquals(ROOT + "/members/", app.top(WebActivity.class).getIntent().getStringExtra(WebActivity.EXTRA_URL));
        Menu browser = ((Toolbar) app.top().findViewById(R.id.toolbar)).getMenu();
        assertNotNull(browser.findItem(R.id.action_back));
        assertNotNull(browser.findItem(R.id.action_forward));
        app.back();
        // Neither link changes the top screen; both outgoing intents are collected in
        // app.external.
        tapDrawer("Partner site");
        tapDrawer("Events");
        assertEquals(home, app.top());
        assertEquals(2, app.external.size());
        assertEquals(asList(Intent.ACTION_VIEW, "https://example.org/"), asList(app.external.get(0).getAction(), app.external.get(0).getDataString()));
        // The external link is a plain view intent. The internal one carries the custom tabs
        // session extra that every custom tab intent has.
        assertFalse(app.external.get(0).hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals(ROOT + "/events/", app.external.get(1).getDataString());
        assertTrue(app.external.get(1).hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void homePageTypeChoosesAStaticPageAUrlOrTheList() throws Exception {
        // A page as home with the drawer turned off: the content frame loads page 101, and the
        // drawer is locked closed.
        HomepageActivity home = homeWith(s -> {
            s.addProperty("home_page_type", "page");
            s.addProperty("home_page_id", 101);
            s.addProperty("hamburger_navigation_enabled", false);
        });
        assertEquals(P + "/page/?page_ID=101", loaded(content(home)));
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        // A URL as home loads that URL as given.
        home = homeWith(s -> {
            s.addProperty("home_page_type", "url");
            s.addProperty("home_page_url", ROOT + "/events/");
        });
        assertEquals(ROOT + "/events/", loaded(content(home)));

        // Without tabs, the list sits directly in the content frame as a NativeFragment, and the
        // extended format has no compact item container.
        home = homeWith(s -> {
            s.addProperty("horizontal_navigation_enabled", false);
            s.addProperty("list_format", "extended");
        });
        assertTrue(content(home) instanceof NativeFragment);
        assertTrue(texts(content(home).getView()).contains("Welcome to the training club"));
        assertNull(content(home).getView().findViewById(R.id.article_list_item_compact_container));
    }

    @Test
    public void aStaticHomeKeepsADrawerItemForThePostListWhenTheSettingsAskForIt() throws Exception {
        // With a static home, article_list_menu_item_title renames the first drawer item, and that
        // item opens the post list.
        HomepageActivity home = homeWith(s -> {
            s.addProperty("home_page_type", "page");
            s.addProperty("home_page_id", 101);
            s.addProperty("article_list_menu_item_title", "All posts");
        });
        assertEquals("All posts", titles(((NavigationView) home.findViewById(R.id.navigationView)).getMenu()).get(0));
        tapDrawer("All posts");
        app.top(NativeActivity.class);
        assertTrue(app.texts().contains("Welcome to the training club"));

        // With show_article_list_menu_item off, the first item is Home again.
        home = homeWith(s -> {
            s.addProperty("home_page_type", "page");
            s.addProperty("show_article_list_menu_item", false);
        });
        assertEquals("Home", titles(((NavigationView) home.findViewById(R.id.navigationView)).getMenu()).get(0));
    }

    @Test
    public void webListTypeGivesWebListsOnTheHomeScreenAndInTheDrawer() throws Exception {
        // The subscribed flag is stored before launch, and the drawer checked below then has no
        // Log in item.
        AppRunner.app().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE).edit().putBoolean("subscribed", true).commit();
        HomepageActivity home = homeWith(s -> {
            s.addProperty("list_type", "web");
            s.addProperty("horizontal_navigation_enabled", false);
        });
        // With web lists and no tabs, the home content is a web page of the plugin's list address.
        assertEquals(P + "/list", loaded(content(home)));
        Menu menu = ((NavigationView) home.findViewById(R.id.navigationView)).getMenu();
        assertEquals(P + "/list?category=nutrition", opens(menu, "Nutrition", WebActivity.class).getStringExtra(WebActivity.EXTRA_URL));
        assertEquals("favorites", opens(menu, "Favorites", WebActivity.class).getStringExtra(WebActivity.EXTRA_TYPE));
        // no login item for a subscriber
        assertFalse(titles(menu).contains("Log in"));

        // tabs: a category with an endpoint is a web list, one without stays native
        home = homeWith(s -> {
            s.addProperty("list_type", "web");
            s.add("horizontal_navigation", json("[{label:'Training', type:'category', link:'" + P + "/posts?category=training', endpoint_url:'" + P + "/list?category=training'},"
                    + "{label:'Recovery', type:'category', link:'" + P + "/posts?category=recovery'}]"));
        });
        // Training has an endpoint_url, which its web tab loads; Recovery has only a link and
        // shows a native list once tapped.
        assertEquals(P + "/list?category=training", loaded(tab(home, 0)));
        app.tap(find(home.findViewById(R.id.sliding_tabs), "Recovery"));
        assertTrue(texts(tab(home, 1).getView()).contains("Foam rolling for tight legs"));
    }

    @Test
    public void eachTabTypeShowsItsContentWhenOpened() throws Exception {
        // One tab of each type: category, page, post and client_side.
        HomepageActivity home = homeWith(s -> s.add("horizontal_navigation", json("["
                + "{label:'Training', type:'category', link:'" + P + "/posts?category=training', id:'11'},"
                + "{label:'Coaches', type:'page', id:'102'},"
                + "{label:'Stretching', type:'post', id:'2'},"
                + "{label:'Events', type:'client_side', link:'" + ROOT + "/events/'}]")));
        // The first tab is a native category list and shows its posts at once.
        assertTrue(texts(tab(home, 0).getView()).contains("Setting goals you keep"));
        // later tabs load only once shown
        assertNull(loaded(tab(home, 1)));
        app.tap(find(home.findViewById(R.id.sliding_tabs), "Coaches"));
        // Tapping the page tab loads the page by its id.
        assertEquals(P + "/page/?page_ID=102", loaded(tab(home, 1)));
        app.tap(find(home.findViewById(R.id.sliding_tabs), "Stretching"));
        // A post tab asks for the post's full content.
        assertEquals(P + "/post?post_id=2&fullcontent=true", loaded(tab(home, 2)));
        app.tap(find(home.findViewById(R.id.sliding_tabs), "Events"));
        // A client_side tab loads its link as it stands.
        assertEquals(ROOT + "/events/", loaded(tab(home, 3)));
    }

    @Test
    public void aLaterWebTabLoadsOnceShownWhetherShownBeforeOrAfterItsViewCame() throws Exception {
        HomepageActivity home = homeWith(s -> s.add("horizontal_navigation", json("["
                + "{label:'Training', type:'category', link:'" + P + "/posts?category=training', id:'11'},"
                + "{label:'Coaches', type:'page', id:'102'}]")));
        // hidden again before it was ever shown, as a pager does with the page it leaves: nothing loads
        Fragment coaches = tab(home, 1);
        coaches.setUserVisibleHint(false);
        app.settle();
        assertNull(loaded(coaches));
        // Tapping the tab then shows it, and only at that point is the page loaded.
        app.tap(find(home.findViewById(R.id.sliding_tabs), "Coaches"));
        assertEquals(P + "/page/?page_ID=102", loaded(coaches));

        // shown before its view exists, as a pager does with a page it makes current at once
        WebFragment events = new WebFragment.Builder().setUrl(ROOT + "/events/").setFirstPagerTab(true).build();
        events.setUserVisibleHint(true);
        home.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, events).commitNow();
        app.settle();
        assertEquals(ROOT + "/events/", loaded(events));
    }

    @Test
    public void bottomTabsEachShowTheirOwnTabs() throws Exception {
        // Three bottom tabs: Home with an endpoint and one category, a disabled tab, and About, a
        // page tab with a url and no items of its own.
        AppRunner.startSite(AppRunner.siteWith(s -> {
            s.addProperty("tabbed_navigation_enabled", true);
            s.add("tabbed_navigation", json("{tabs:["
                    + "{label:'Home', enabled:true, endpoint_url:'" + P + "/list', first_item_label:'Latest', horizontal_navigation:["
                    + "  {label:'Recovery', type:'category', link:'" + P + "/posts?category=recovery'}]},"
                    + "{label:'Hidden', enabled:false, url:'" + ROOT + "/events/'},"
                    + "{label:'About', enabled:true, type:'page', url:'" + P + "/page/?page_ID=101', taxonomy_id:'101', first_item_label:'About us'}]}"));
        }));
        app.launch();
        HomepageActivity home = app.top(HomepageActivity.class);
        BottomNavigationView bottom = home.findViewById(R.id.bottom_navigation);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        // The disabled tab gets no bottom item.
        assertEquals(asList("Home", "About"), titles(bottom.getMenu()));
        assertEquals(asList("Latest", "Recovery"), texts(home.findViewById(R.id.sliding_tabs)));
        // Home's first tab, labelled by first_item_label, is the web list at its endpoint.
        assertEquals(P + "/list", loaded(tab(home, 0)));

        app.tap(find(bottom, "About"));
        // Item ids follow the position in the settings list, the disabled tab included, so About
        // is item 2, not 1.
        assertEquals(2, bottom.getSelectedItemId());
        // About has only one tab, so the tab strip is hidden and that single tab loads the About
        // url.
        assertEquals(View.GONE, home.findViewById(R.id.sliding_tabs).getVisibility());
        assertEquals(P + "/page/?page_ID=101", loaded(tab(home, 0)));

        // Home in the drawer selects the first bottom item again and brings back its two tabs.
        tapDrawer("Home");
        assertEquals(0, bottom.getSelectedItemId());
        assertEquals(asList("Latest", "Recovery"), texts(home.findViewById(R.id.sliding_tabs)));
    }

    @Test
    public void settingsWithoutLoginSettingsAreStillReadToTheEnd() throws Exception {
        // Without login_settings, getSettings must still run to the end, which areSettingsLoaded
        // then reports.
        AppRunner.startSite(AppRunner.siteWith(s -> s.remove("login_settings")));
        CommonFunctions.getSettings(AppRunner.app());
        assertTrue(CommonFunctions.areSettingsLoaded());
    }

    /** The site's settings edited, read as a fresh start would, and the home screen started on them. */
    private HomepageActivity homeWith(Consumer<JsonObject> edit) throws Exception {
        // Reading the settings before launch stores them as a first start would, and the explicit
        // intent starts the home screen directly.
        AppRunner.startSite(AppRunner.siteWith(edit));
        CommonFunctions.getSettings(AppRunner.app());
        app.launch(new Intent(AppRunner.app(), HomepageActivity.class));
        return app.top(HomepageActivity.class);
    }

    /** Opens the drawer with the toolbar's button, as a finger would, and taps the item. */
    private void tapDrawer(String label) {
        // The loop taps image buttons in the toolbar only until the drawer is open, so no later
        // button is tapped once it has opened.
        HomepageActivity home = app.top(HomepageActivity.class);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Frames are drawn before the tap so the toolbar is laid out, and again after it so the
        // drawer has slid fully open, since find only sees views that are shown.
        frames(home);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount() && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) app.tap(toolbar.getChildAt(i));
        }
        frames(home);
        app.tap(find(home.findViewById(R.id.navigationView), label));
    }

    /** Draws the screen's frames for a while: the drawer slides as they are drawn. */
    private static void frames(HomepageActivity home) {
        View screen = home.getWindow().getDecorView();
        // The decor view must already have a nonzero size, because createBitmap refuses a width or
        // height of zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Fifty steps of 16 ms advance the main looper by 800 ms, with the screen drawn after each
        // step.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(new Canvas(bitmap));
        }
    }

    /** The intent of the drawer item, checked to start the given screen. */
    private static Intent opens(Menu menu, String title, Class<?> screen) {
        for (int i = 0; i < menu.size(); i++) {
            // Titles are matched exactly, case included.
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                Intent intent = menu.getItem(i).getIntent();
                assertEquals(screen.getName(), intent.getComponent().getClassName());
                return intent;
            }
        }
        // An unknown title fails the test instead of returning null.
        throw new AssertionError("no drawer item " + title);
    }

    private static Fragment content(HomepageActivity home) {
        // The home screen's current content fragment: a web page, a native list or the tab holder.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The fragment of the home screen's tab at this position. */
    private static Fragment tab(HomepageActivity home, int position) {
        WildcardFragment tabs = (WildcardFragment) content(home);
        // Pager pages are found by the tag FragmentPagerAdapter gives them, android:switcher:
        // followed by the pager id and the position; the result is null if that page has not been
        // made.
        return tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.homepage_pager + ":" + position);
    }

    private static String loaded(Fragment fragment) {
        // The cast to WebFragment makes a native page throw, and null means the WebView has loaded
        // nothing yet.
        return shadowOf(((WebFragment) fragment).getWebView()).getLastLoadedUrl();
    }

    private static List<String> fields(CommonFunctions.HorizontalNavigation item) {
        // The fields are put in a fixed order, so a whole item compares as one list.
        return asList(item.label, item.type, item.link, item.endpoint_url, item.slug, item.id);
    }

    private static com.google.gson.JsonElement json(String text) {
        // Gson's JsonParser reads leniently, so the unquoted keys and single-quoted strings in
        // these tests parse.
        return new JsonParser().parse(text);
    }

    private static View find(View root, String text) {
        // Returns the first shown TextView whose text matches exactly, or null when there is none.
        for (TextView view : shownTexts(root)) if (text.equals(view.getText().toString())) return view;
        return null;
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Empty texts are skipped, so the compared lists hold only the labels a user can read.
        for (TextView view : shownTexts(root)) if (view.getText().length() > 0) texts.add(view.getText().toString());
        return texts;
    }

    private static List<TextView> shownTexts(View root) {
        List<TextView> views = new ArrayList<>();
        // A pre-order walk: a root that is a shown TextView comes first, then each child's results
        // in child order. Views hidden by an ancestor are left out, since isShown checks the whole
        // parent chain.
        if (root instanceof TextView && root.isShown()) views.add((TextView) root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) views.addAll(shownTexts(((ViewGroup) root).getChildAt(i)));
        return views;
    }
}
