/*
 * Robolectric tests that drive the app's category, search and favourite lists against a local site
 * served from a data folder, and compare the rows shown with titles worked out from that folder's
 * posts.json. Each UI test starts the site before app.launch(), drives the screens through the
 * helpers below, and then reads the list with scrollThrough, which keeps loading pages until the
 * list ends. titles sorts the expected posts the way the site is expected to order them. cursors
 * and withCategoryFilter swap in a recording database connection or a changed string resource for
 * tests that call the API and tables directly.
 */
package com.zalverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.CategoryActivity;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.NativeActivity;
import com.zalverel.activity.SearchActivity;
import com.zalverel.activity.WebActivity;
import com.zalverel.fragment.FavoritesFragment;
import com.zalverel.fragment.WebFragment;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Post;
import com.zalverel.sqlite.CategoriesTable;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.sqlite.ZalverelDB;
import com.zalverel.tools.DatabaseFunctions;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.views.MLWebView;
import com.vrfitness.android.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/** Category lists, search and favourites, with paging; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * Base URL of the local site, used both to build links fed to the app and to spell out the
     * URLs the web views are expected to load.
     */
    private static final String ROOT = "https://localhost:8443";

    /**
     * Gives each test its launch, tap, settle, back and top-screen helpers.
     */
    @Rule
    public final AppRunner app = new AppRunner();

    @Test
    public void aCategoryFromATabAndOneFromALinkListTheirOwnPostsPageByPage() throws Exception {
        // The extra Nutrition posts give that category more than one page, so the link half of
        // this test also checks paging.
        File site = siteWithMoreNutrition();
        AppRunner.startSite(site);
        app.launch();
        HomepageActivity home = app.top(HomepageActivity.class);
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        // Child 0 of the TabLayout is its tab strip, so this taps the second tab, whose list is
        // expected to hold category 11; frames lets the pager finish its slide before the list is
        // read.
        app.tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(1));
        frames(app);
        assertEquals(titles(site, inCategory(11)), scrollThrough(app));

        app.tap(ArticleTest.row(app, "Links around the site"));
        ArticleActivity article = app.top(ArticleActivity.class);
        ViewPager pager = article.findViewById(R.id.pager);
        app.waitFor("post 1", () -> ArticleTest.shownPost(pager) == 1);
        MLWebView web = ArticleTest.webOf(pager);
        // Hands the category URL to the web view's client the way a tapped link would reach it, so
        // the app opens a CategoryActivity for category 12 instead of loading the page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ROOT + "/category/nutrition/");
        app.settle();
        app.top(CategoryActivity.class);
        assertEquals(titles(site, inCategory(12)), scrollThrough(app));
    }

    @Test
    public void aCategoryBySlugOrByAPermalinkAnswerOfSeveralPostsListsThosePosts() throws Exception {
        // The slug "recovery" is expected to resolve to category 13.
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        open(app, new Intent(AppRunner.app(), CategoryActivity.class).putExtra(CategoryActivity.EXTRA_SLUG, "recovery"));
        assertEquals(titles(AppRunner.SITE_DATA, inCategory(13)), scrollThrough(app));

        // A permalink lookup on the posts endpoint for the Nutrition category page, whose answer
        // holds several posts rather than one.
        String permalink = ROOT + "/ml-api/v2/posts?permalink=" + ROOT + "/category/nutrition/";
        try (InputStream in = new URL(permalink).openStream()) {
            // The raw JSON body is put in the static field so that the screen started with
            // EXTRA_CONTENT can read it instead of fetching anything.
            CategoryActivity.EXTRA_CONTENT_VALUE = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Leaves the slug screen first, so the second category screen is opened from the screen
        // below it.
        app.back();
        open(app, new Intent(AppRunner.app(), CategoryActivity.class).putExtra(CategoryActivity.EXTRA_CONTENT, true));
        assertEquals(titles(AppRunner.SITE_DATA, inCategory(12)), scrollThrough(app));
        // The field is static and outlives this test, so it is cleared to keep the answer out of
        // later tests.
        CategoryActivity.EXTRA_CONTENT_VALUE = "";
    }

    @Test
    public void aSearchFromTheToolbarListsItsHitsAndANewQueryReplacesThem() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        search(app, "stretch");
        app.top(SearchActivity.class);
        List<String> hits = titles(AppRunner.SITE_DATA, matching("stretch"));
        // Pins the hit count so that the comparison cannot pass on an empty list.
        assertEquals(5, hits.size());
        assertEquals(hits, scrollThrough(app));

        search(app, "zucchini");
        List<String> texts = app.texts();
        // After the second query, none of the first query's titles are left on screen, and the
        // error layout is shown where the list was.
        assertTrue(texts.toString(), texts.stream().noneMatch(hits::contains));
        assertTrue(app.top().findViewById(R.id.layout_error).isShown());
    }

    @Test
    public void aSearchForWordsWithAnAmpersandFindsThePostsHoldingThem() throws Exception {
        File site = AppRunner.siteWith(settings -> { });
        JsonArray posts = posts(site);
        // Puts an ampersand into the title of the post at index 2, so exactly one post holds the
        // phrase.
        posts.get(2).getAsJsonObject().addProperty("title", "Stretch & breathe");
        Files.writeString(site.toPath().resolve("posts.json"), posts.toString(), StandardCharsets.UTF_8);
        AppRunner.startSite(site);
        app.launch();
        search(app, "stretch & breathe");
        app.top(SearchActivity.class);
        List<String> hits = titles(site, matching("stretch & breathe"));
        assertEquals(1, hits.size());
        assertEquals(hits, scrollThrough(app));
        // a new query from the search screen is sent the same way
        search(app, "& breathe");
        // The hits for "& breathe" are only checked against the first list; a query that starts
        // with the ampersand must still reach the site in one piece.
        assertEquals(hits, scrollThrough(app));
    }

    @Test
    public void postsMarkedInTheArticleAreTheFavouritesUntilUnmarked() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        app.tap(ArticleTest.row(app, "Setting goals you keep"));
        ViewPager pager = app.top(ArticleActivity.class).findViewById(R.id.pager);
        // The tapped row opens post 25; stepping the pager back one page then shows post 4, so two
        // posts get marked.
        app.waitFor("post 25", () -> ArticleTest.shownPost(pager) == 25);
        favourite(app);
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        app.waitFor("post 4", () -> ArticleTest.shownPost(pager) == 4);
        favourite(app);
        app.back();

        openDrawerItem(app, "Favorites");
        NativeActivity favourites = app.top(NativeActivity.class);
        List<String> texts = app.texts();
        int newest = texts.indexOf("Setting goals you keep");
        int older = texts.indexOf("Welcome to the training club");
        // The post marked first (25) must be listed above post 4. An unmarked post such as
        // "Vegetables in every meal" must not appear at all.
        assertTrue(texts.toString(), newest >= 0 && newest < older);
        assertFalse(texts.contains("Vegetables in every meal"));

        app.tap(ArticleTest.row(app, "Welcome to the training club"));
        ViewPager favouritePager = app.top(ArticleActivity.class).findViewById(R.id.pager);
        app.waitFor("post 4", () -> ArticleTest.shownPost(favouritePager) == 4);
        // Marking an already marked post unmarks it; back then returns to the same favourites
        // screen, which must reload without post 4.
        favourite(app);
        app.back();
        assertEquals(favourites, app.top());
        assertTrue(app.texts().contains("Setting goals you keep"));
        assertFalse(app.texts().contains("Welcome to the training club"));
    }

    @Test
    public void withNoFavouritesTheFavouritesTableIsClosedAgain() {
        // Reads the database's shared open counter so the test can check that a read of an empty
        // favourites table gives back every open it made.
        AtomicInteger opened = ReflectionHelpers.getStaticField(ZalverelDB.class, "mOpenCounter");
        int before = opened.get();
        // With no favourites, getFavorites answers null rather than an empty list.
        assertNull(DatabaseFunctions.getFavorites(AppRunner.app()));
        assertEquals(before, opened.get());
    }

    @Test
    public void theListViewChosenIsTheOneRead() {
        MySharedPreferences preferences = new MySharedPreferences(AppRunner.app());
        // Sets false first so that true is not just a default left in place.
        preferences.setPreferencesView(false);
        assertFalse(preferences.getPreferencesView());
        preferences.setPreferencesView(true);
        assertTrue(preferences.getPreferencesView());
    }

    @Test
    public void aPulledListAndANewQueryPageFromTheirFirstPostWithoutRepeats() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        List<String> all = titles(AppRunner.SITE_DATA, post -> true);
        assertEquals(all, scrollThrough(app));

        RecyclerView list = ArticleTest.shown(app.top().getWindow().getDecorView(), R.id.native_list);
        while (list.canScrollVertically(-1)) list.scrollBy(0, -list.getHeight());
        pull(app, list);
        // After the pull, only the first page of 10 is held; scrolling again must rebuild the full
        // list with no repeated rows.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(all, scrollThrough(app));

        search(app, "the");
        // The second query must replace the first one's rows and page from its own first post, so
        // only the "for" hits are left.
        search(app, "for");
        assertEquals(titles(AppRunner.SITE_DATA, matching("for")), scrollThrough(app));
    }

    @Test
    public void aSecondScrollAtTheEndWhileThePageLoadsAddsThatPageOnce() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        RecyclerView list = ArticleTest.shown(app.top().getWindow().getDecorView(), R.id.native_list);
        // The long scroll reaches the end and starts loading the next page. The small step back
        // and forth reaches the end again while that load is still running.
        list.scrollBy(0, 100000);
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        app.settle();
        while (list.canScrollVertically(-1)) list.scrollBy(0, -list.getHeight());
        // scrollThrough keys rows by adapter position, so a page added twice would show up as
        // repeated titles and fail this equality.
        assertEquals(titles(AppRunner.SITE_DATA, post -> true), scrollThrough(app));
    }

    @Test
    public void aSearchListWhoseViewIsRebuiltShowsItsHitsOnceAndSoDoesTheNextQuery() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        search(app, "stretch");
        FragmentManager fragments = app.top(SearchActivity.class).getSupportFragmentManager();
        Fragment results = fragments.findFragmentById(R.id.fragment_container);
        // Detaching and attaching the results fragment destroys and rebuilds its view while the
        // fragment itself lives on.
        fragments.beginTransaction().detach(results).commitNow();
        fragments.beginTransaction().attach(results).commitNow();
        app.settle();
        assertEquals(titles(AppRunner.SITE_DATA, matching("stretch")), scrollThrough(app));

        search(app, "for");
        assertEquals(titles(AppRunner.SITE_DATA, matching("for")), scrollThrough(app));
    }

    @Test
    public void aPullThatFindsNoPostsStopsTheSpinnerAndLeavesTheListScrollable() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        // The app launches on the full site and is then switched to a copy with no posts, so only
        // the pull finds nothing.
        File empty = AppRunner.siteWith(settings -> { });
        Files.writeString(empty.toPath().resolve("posts.json"), "[]");
        AppRunner.startSite(empty);
        RecyclerView list = ArticleTest.shown(app.top().getWindow().getDecorView(), R.id.native_list);
        pull(app, list);
        list.scrollBy(0, list.getHeight());
        app.settle();
        // The SwipeRefreshLayout is taken to be the list's direct parent; its spinner must stop
        // even though no posts came back.
        assertFalse(((SwipeRefreshLayout) list.getParent()).isRefreshing());
    }

    @Test
    public void listScreensClosedBeforeTheirListsAreShownCloseCleanly() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        // As in a new process in which nothing has used the broadcast manager yet.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Intent intent = new Intent(AppRunner.app(), SearchActivity.class).putExtra(SearchActivity.EXTRA_SEARCH, "stretch");
        // The activity is only created, never started or resumed, so neither fragment shows its
        // list before destroy runs; the test passes if nothing throws.
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, intent).create();
        search.get().getSupportFragmentManager().beginTransaction().add(FavoritesFragment.newInstance(), "favorites")
                .add(new WebFragment.Builder().setUrl(ROOT).build(), "web").commitNow();
        search.destroy();
    }

    @Test
    public void theCategoryFilterKeepsOnlyItsCategoriesInTheAllPostsListAndTheMenu() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        ZalverelAPI api = new ZalverelAPI();
        // The filter mixes a slug with a numeric id; every post on the first page must be in
        // category 12 or 13.
        List<Post> posts = api.getAllPosts(withCategoryFilter("nutrition, 13"), null);
        assertEquals(10, posts.size());
        for (Post post : posts) {
            assertTrue(post.title, post.list_categories.stream().anyMatch(c -> c.category_id == 12 || c.category_id == 13));
        }
        assertEquals(10, api.getAllPosts(withCategoryFilter("all"), null).size());
        // Asked with 10 as the second argument, the Nutrition-only filter yields no posts.
        assertTrue(api.getAllPosts(withCategoryFilter("nutrition"), 10).isEmpty());

        CategoryPage menu = new CategoryPage();
        api.getAllCategoriesPages(withCategoryFilter("nutrition, 13"), menu);
        List<String> names = new ArrayList<>();
        for (Category category : menu.getList_categories()) names.add(category.getName());
        // The menu keeps only the filtered categories, in this order.
        assertEquals(List.of("Nutrition", "Recovery"), names);
    }

    @Test
    public void inTheWebListTypeSearchAndFavouritesLoadTheSitesList() throws Exception {
        AppRunner.startSite(AppRunner.siteWith(settings -> settings.addProperty("list_type", "web")));
        app.launch();
        // Stores post 4 as a favourite straight through DatabaseFunctions, so the favourites
        // screen has an id to put in its URL.
        DatabaseFunctions.addFavoritePost(AppRunner.app(), new ZalverelAPI().getPostResult(4).getPost(), false);
        search(app, "stretch");
        // In the web list type, each query loads the site's list endpoint with the query rather
        // than filling a native list.
        assertEquals(ROOT + "/ml-api/v2/list?search=stretch", lastUrl(app));
        search(app, "zucchini");
        assertEquals(ROOT + "/ml-api/v2/list?search=zucchini", lastUrl(app));
        app.back();

        openDrawerItem(app, "Favorites");
        app.top(WebActivity.class);
        // The favourites page asks for its ids as a comma-ended list, here "4,".
        assertEquals(ROOT + "/ml-api/v2/list?post_ids=4,", lastUrl(app));
    }

    @Test
    public void aListWhoseFirstPostHasNoCategoryStillLoads() throws Exception {
        File copy = AppRunner.siteWith(settings -> { });
        JsonArray posts = posts(copy);
        // post 4, the sticky one, comes first in every list
        posts.get(3).getAsJsonObject().add("categories", new JsonArray());
        Files.writeString(copy.toPath().resolve("posts.json"), posts.toString(), StandardCharsets.UTF_8);
        AppRunner.startSite(copy);
        // The list must still load all 10 posts, with post 4 first, and the answer must still be
        // typed as a category.
        ZalverelAPI.permalinkResponse list = new ZalverelAPI().getPostFromUrlRetrofit(ROOT + "/ml-api/v2/posts", false, 0);
        assertEquals(10, list.posts.size());
        assertEquals("Welcome to the training club", list.posts.get(0).title);
        assertEquals("category", list.type);
    }

    @Test
    public void storedCategoriesAreFoundByListTypeAndReadsOfNoRowsCloseTheirCursors() throws Exception {
        // Must run before the tables open, so that every cursor they make is recorded.
        List<Cursor> cursors = cursors();
        FavoritesTable favourites = new FavoritesTable();
        favourites.open();
        assertNull(favourites.getAllFav());
        favourites.close();
        CategoriesTable categories = new CategoriesTable(AppRunner.app());
        categories.open();
        assertNull(categories.getAll());
        // An id with no stored row still yields a Category, one whose name is empty.
        assertEquals("", categories.getCategoryById(11).getName());
        Category training = new Category(new JSONObject("{id: 11, name: 'Training', slug: 'training'}"));
        training.setList_type(Category.CATEGORY_FIELDS.LIST_TYPE_MENU);
        categories.insertItem(training);
        assertEquals("Training", categories.getWithType(Category.CATEGORY_FIELDS.LIST_TYPE_MENU).get(0).getName());
        // An id passed where a list type belongs matches nothing, so the answer is null, as for an
        // empty table.
        assertNull(categories.getWithType("11"));
        categories.close();
        // Every cursor made, including those of reads that found no rows, must be closed by now.
        assertTrue(cursors.stream().allMatch(Cursor::isClosed));
    }

    /** Starts the screen from the one on top, as the app's links do. */
    static void open(AppRunner app, Intent intent) {
        // Settles afterwards so that the new screen is on top and has loaded before the caller
        // reads it.
        app.top().startActivity(intent);
        app.settle();
    }

    /**
     * Runs the toolbar's favourite action, as a tap on it would; each call toggles the shown
     * post's mark.
     */
    static void favourite(AppRunner app) {
        Toolbar toolbar = app.top().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_favorite, 0);
        app.settle();
    }

    /** Types the query in the search view of the top screen's toolbar and submits it. */
    static void search(AppRunner app, String query) {
        Toolbar toolbar = app.top().findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // A collapsed search view is expanded first so that its query box exists; setQuery with
        // true then submits.
        if (search.isIconified()) app.tap(search.findViewById(R.id.search_button));
        search.setQuery(query, true);
        app.settle();
    }

    /**
     * Opens the navigation drawer, draws frames until its slide has ended, then taps the entry
     * whose text equals label.
     */
    static void openDrawerItem(AppRunner app, String label) {
        DrawerLayout drawer = app.top().findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        frames(app);
        app.tap(viewWithText(app.top().findViewById(R.id.navigationView), label));
    }

    private static String lastUrl(AppRunner app) {
        MLWebView web = app.top().findViewById(R.id.webview);
        // Robolectric's shadow keeps the last URL handed to the web view, so no page has to
        // render.
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Draws frames, at the frame's time as the display would, so that pagers, drawers and pulls animate. */
    static void frames(AppRunner app) {
        View root = app.top().getWindow().getDecorView();
        // Drawing needs a laid-out root, because a bitmap of zero width or height cannot be made.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        for (int i = 0; i < 60; i++) {
            // Animations read the time from the drawing time kept in the view tree, so it is set
            // to the clock before each frame. Sixty frames of 20 ms each give about 1.2 s of
            // animation.
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        app.settle();
    }

    /** A finger drag from the top of the list downwards, as for pull to refresh. */
    static void pull(AppRunner app, View list) {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f;
        // The drag starts 10 px below the list's top edge, halfway across it.
        float y = at[1] + 10;
        long now = SystemClock.uptimeMillis();
        Activity top = app.top();
        top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 40 px, 20 ms apart, drag the finger 400 px down; it lifts at 240 ms,
            // and frames then lets the spinner and the refresh run.
            top.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, x, y + i * 40, 0));
        }
        top.dispatchTouchEvent(MotionEvent.obtain(now, now + 240, MotionEvent.ACTION_UP, x, y + 400, 0));
        frames(app);
    }

    /** Scrolls the shown list to its end, loading the pages it asks for; the titles of its rows in order. */
    static List<String> scrollThrough(AppRunner app) {
        RecyclerView list = ArticleTest.shown(app.top().getWindow().getDecorView(), R.id.native_list);
        // Keyed by adapter position, so a row seen on several scroll steps is kept once, and the
        // values come out in list order.
        TreeMap<Integer, String> rows = new TreeMap<>();
        for (int round = 0; round < 60; round++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.txt_title_art);
                // Children without a title view are skipped.
                if (title != null) rows.put(list.getChildAdapterPosition(list.getChildAt(i)), title.getText().toString());
            }
            // Stops once every adapter item has been seen and nothing is left below; otherwise it
            // gives up after 60 half-screen steps.
            if (rows.size() == list.getAdapter().getItemCount() && !list.canScrollVertically(1)) break;
            // Half a screen per step, so no row can be passed over between two reads.
            list.scrollBy(0, list.getHeight() / 2);
            app.settle();
        }
        return new ArrayList<>(rows.values());
    }

    static View viewWithText(View view, String text) {
        // Depth-first in child order, so the first matching view wins; contentEquals also compares
        // styled text by its characters. Null when nothing matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The titles of the data folder's posts that pass, in the site's order: sticky first, then newest first. */
    static List<String> titles(File site, Predicate<JsonObject> filter) throws Exception {
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement post : posts(site)) {
            if (filter.test(post.getAsJsonObject())) posts.add(post.getAsJsonObject());
        }
        // The key is false for a sticky post, and false sorts before true, so sticky posts come
        // first. Dates are compared as strings in reverse, newest first, which holds for the fixed
        // "yyyy-MM-dd HH:mm:ss" form; ties keep file order.
        posts.sort(Comparator.comparing((JsonObject post) -> !(post.has("sticky") && post.get("sticky").getAsBoolean()))
                .thenComparing(post -> post.get("date").getAsString(), Comparator.reverseOrder()));
        List<String> titles = new ArrayList<>();
        for (JsonObject post : posts) titles.add(post.get("title").getAsString());
        return titles;
    }

    static Predicate<JsonObject> inCategory(int id) {
        // The id is parsed into a JSON number and compared with each entry by value, so categories
        // are expected to be stored as numeric ids.
        return post -> post.getAsJsonArray("categories").contains(new JsonParser().parse(String.valueOf(id)));
    }

    static Predicate<JsonObject> matching(String text) {
        // The post text is lower-cased but the query is not, so callers pass lower-case queries.
        // HTML tags in the content become spaces so that words on either side of a tag stay apart.
        return post -> (post.get("title").getAsString() + " " + post.get("excerpt").getAsString() + " "
                + post.get("content").getAsString().replaceAll("<[^>]*>", " ")).toLowerCase().contains(text);
    }

    static JsonArray posts(File site) throws Exception {
        return new JsonParser().parse(Files.readString(site.toPath().resolve("posts.json"))).getAsJsonArray();
    }

    /** The site's data with six more (older) Nutrition posts, ids 26-31, so that the category has a second page. */
    static File siteWithMoreNutrition() throws Exception {
        // The copy's post at index 2 serves as the template. Each clone keeps its categories and
        // gets a new id, title and date built from that id.
        File copy = AppRunner.siteWith(settings -> { });
        JsonArray posts = posts(copy);
        for (int id = 26; id <= 31; id++) {
            JsonObject post = posts.get(2).getAsJsonObject().deepCopy();
            post.addProperty("id", id);
            post.addProperty("title", "Recipe number " + id);
            post.addProperty("date", "2025-06-" + id + " 10:00:00");
            posts.add(post);
        }
        Files.writeString(copy.toPath().resolve("posts.json"), posts.toString(), StandardCharsets.UTF_8);
        return copy;
    }

    /** Gives the tables a connection to the app's database that keeps each cursor it makes. */
    static List<Cursor> cursors() {
        List<Cursor> made = new ArrayList<>();
        // A second connection is opened on the same database file, with a cursor factory that
        // records each cursor it makes.
        String path = ZalverelDB.getInstance().getWritableDatabase().getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, (database, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            made.add(cursor);
            return cursor;
        }, SQLiteDatabase.OPEN_READWRITE);
        // Putting it in ZalverelDB's static fields with the counter at 1 makes the tables use it
        // as if the database had already been opened once.
        ReflectionHelpers.setStaticField(ZalverelDB.class, "mDatabase", db);
        ReflectionHelpers.setStaticField(ZalverelDB.class, "mOpenCounter", new AtomicInteger(1));
        return made;
    }

    /** The app's context with R.string.category_filter set to filter. */
    static Context withCategoryFilter(String filter) {
        Context context = AppRunner.app();
        Resources real = context.getResources();
        @SuppressWarnings("deprecation")
        Resources filtered = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.category_filter ? filter : super.getString(id);
            }
        };
        // The API and tables are given this wrapper, so they read the filter through getResources
        // while everything else comes from the app context.
        return new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return filtered;
            }
        };
    }
}
