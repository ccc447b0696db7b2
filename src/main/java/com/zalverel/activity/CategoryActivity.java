/*
 * Builds a list endpoint for one screen and hosts a list fragment for it. onCreate picks the
 * source. For EXTRA_CONTENT the post ids are pulled from the JSON in EXTRA_CONTENT_VALUE and sent
 * as post_ids. Otherwise the slug is looked up in the local categories table: a stored category
 * gives its own URL and a title, and an unstored one becomes a category query on the list URL. The
 * same list-type flag then chooses a WebFragment for the URL or a NativeFragment for the endpoint.
 */
package com.zalverel.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zalverel.fragment.NativeFragment;
import com.zalverel.fragment.WebFragment;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.Category;
import com.zalverel.sqlite.CategoriesTable;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.ToolbarUtils;
import com.vrfitness.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the posts of one category (EXTRA_SLUG), or the posts of a link that matched several
 * (EXTRA_CONTENT, with their JSON in EXTRA_CONTENT_VALUE), as a native or web list by list_type.
 */
public class CategoryActivity extends BaseFragmentActivity {

    public static String EXTRA_SLUG = "EXTRA_SLUG";
    public static String EXTRA_CONTENT = "EXTRA_CONTENT";
    /**
     * Set before starting with EXTRA_CONTENT: the permalink answer, {"posts": [...]}.
     */
    public static String EXTRA_CONTENT_VALUE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_link);

        // The web list type reads the web posts URL and the native type reads the posts API URL.
        // The query parameters below are appended to whichever one is chosen.
        String listUrl = SettingsUtils.isWebListType() ? SettingsUtils.getWebPostsUrl() : SettingsUtils.getPostsUrl();
        String title = null;
        String endpoint;
        if (getIntent().getBooleanExtra(EXTRA_CONTENT, false)) {
            // For example, two posts with ids 12 and 40 give "?post_ids=12,40", and unreadable
            // JSON gives "?post_ids=-1".
            endpoint = listUrl + "?post_ids=" + postIds(EXTRA_CONTENT_VALUE);
        } else {
            String slug = getIntent().getStringExtra(EXTRA_SLUG);
            CategoriesTable categoriesTable = new CategoriesTable(this);
            categoriesTable.open();
            Category category = categoriesTable.getCategoryBySlug(slug);
            categoriesTable.close();
            // A category not (yet) stored from the menu is asked for by its slug.
            if (category.getId() > 0) {
                title = category.getName();
                endpoint = SettingsUtils.getCategoryUrl(category.getId());
            } else {
                endpoint = listUrl + "?category=" + slug;
            }
        }
        // The title stays null for the content case and for unstored categories, so the toolbar
        // shows no title for them.
        setupActionBar(title);

        // The flag is read again here, so the fragment type always matches the list URL chosen
        // above.
        Fragment fragment = SettingsUtils.isWebListType()
                ? new WebFragment.Builder().setUrl(endpoint).build()
                : new NativeFragment.Builder().setEndpoint(endpoint).build();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The ids of the posts in the JSON, comma separated ("-1", none, when it cannot be read).
     */
    private static String postIds(String json) {
        StringBuilder ids = new StringBuilder();
        try {
            JSONArray posts = new JSONObject(json).getJSONArray(ZalverelAPI.JSON_FIELDS.POSTS);
            for (int i = 0; i < posts.length(); i++) {
                // optInt gives 0 for a post without an id, so such a post still adds a 0 to the
                // list.
                ids.append(i > 0 ? "," : "").append(posts.getJSONObject(i).optInt("id"));
            }
        } catch (JSONException e) {
            // A parse failure partway through keeps the ids already appended.
            e.printStackTrace();
        }
        return ids.length() > 0 ? ids.toString() : "-1";
    }

    private void setupActionBar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        ToolbarUtils.setBackgroundColor(this, toolbar);
        if (title != null && getResources().getBoolean(R.bool.show_page_titles)) {
            ToolbarUtils.setTitle(this, toolbar, title);
        }
    }
}
