/*
 * Shows search results in a WebFragment or NativeFragment, chosen by the list type setting, with
 * the query URL-encoded onto the search URL. The query comes from the EXTRA_SEARCH extra, or from
 * saved state after recreation. onCreateOptionsMenu puts the query into an expanded SearchView.
 * Later submissions are sent as an "updated-search_query" local broadcast instead of adding a new
 * fragment.
 */
package com.zalverel.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.zalverel.application.BaseApplication;
import com.zalverel.fragment.NativeFragment;
import com.zalverel.fragment.WebFragment;
import com.zalverel.tools.EventsTracker;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.ToolbarUtils;
import com.zalverel.utils.Utils;
import com.vrfitness.android.R;

public class SearchActivity extends DrawerFragmentActivity {

    public static String EXTRA_SEARCH = "SEARCH";

    /**
     * The current query, replaced on each later submission and saved in onSaveInstanceState.
     */
    private String string_to_search;
    private TextView titleView;
    /**
     * True until the first submit. setQuery(string_to_search, true) in onCreateOptionsMenu fires
     * that submit for the query already loaded, so it is skipped.
     */
    private boolean firstRequest = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setupNavigationView();
        setupActionBar();

        // Switches off StrictMode's thread checks for this thread by permitting all operations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The intent extra is used on first launch and the saved bundle on recreation.
        if (savedInstanceState == null) {
            string_to_search = getIntent().getStringExtra(EXTRA_SEARCH);
        } else {
            string_to_search = savedInstanceState.getString(EXTRA_SEARCH);
        }
        loadSearch(string_to_search);
    }

    private void setupActionBar() {
        // Setup action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The custom title starts hidden, and the SearchView's open and close callbacks toggle it.
        titleView = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        titleView.setVisibility(View.GONE);

        // Setup the bar
        if(!SettingsUtils.isHamburgerMenuEnabled()) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        ActionBar action_bar = getSupportActionBar();
        if(action_bar != null) {
            action_bar.setDisplayShowTitleEnabled(false);
            action_bar.setDisplayHomeAsUpEnabled(true);
        }

        ToolbarUtils.setTitle(this, toolbar,R.string.action_search);
        ToolbarUtils.setBackgroundColor(this, toolbar);

    }

    private void setupNavigationView() {
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        Menu menu = navigationView.getMenu();
        if (Utils.menu != null) {
            menu.clear();
            for (int i = 0; i < Utils.menu.size(); i++) {
                MenuItem item = Utils.menu.getItem(i);
                menu.add(item.getGroupId(), item.getItemId(), item.getOrder(), item.getTitle()).
                        setIntent(item.getIntent());
            }
        }
    }

    private void loadSearch(String search) {
        EventsTracker.getTracker().trackSearch(search);

        // Show Search Results;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container,
                SettingsUtils.isWebListType()
                        ? new WebFragment.Builder()
                        .setUrl(SettingsUtils.getSearchUrl() + Uri.encode(search))
                        .setType("search")
                        .build()
                        : new NativeFragment.Builder()
                        .setEndpoint(SettingsUtils.getSearchUrl() + Uri.encode(search))
                        .setType("search")
                        .build()
        );
        // commitAllowingStateLoss does not throw if the activity state has already been saved.
        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_homepage, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (firstRequest) {
                    firstRequest = false;
                } else {
                    string_to_search = query;
                    // Later submits go out as a local broadcast on the application context
                    // carrying the new query, and the current fragment is kept.
                    Intent intent = new Intent("updated-search_query");
                    intent.putExtra("query", string_to_search);
                    LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(intent);
                }
                // Returning false lets the SearchView perform its default action as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleView != null) {
                    titleView.setVisibility(View.GONE);
                }
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (titleView != null) {
                    titleView.setVisibility(View.VISIBLE);
                }
                return false;

            }
        });
        // The view is expanded and the query filled and submitted, with that submit absorbed by
        // firstRequest. Focus is then cleared so the field does not keep input focus.
        searchView.setIconified(false);
        searchView.setQuery(string_to_search, true);
        searchView.clearFocus();
        // When the action bar text is dark, the field text, hint and icons are recoloured gray.
        if (SettingsUtils.isActionBarTextDark()) {
            ((EditText) searchView.findViewById(R.id.search_src_text)).setTextColor(Color.GRAY);
            ((EditText) searchView.findViewById(R.id.search_src_text)).setHintTextColor(Color.LTGRAY);
            ((ImageView) searchView.findViewById(R.id.search_button)).setColorFilter(Color.GRAY);
            ((ImageView) searchView.findViewById(R.id.search_close_btn)).setColorFilter(Color.GRAY);
        }
        return true;
    }

    /**
     * Same up handling as other screens, plus the left-to-right exit animation.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
                return true;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back plays the same exit animation as up.
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The query is stored before the superclass call so it is in the bundle even if that call
        // fails. Exceptions from the superclass are logged to Crashlytics and not rethrown.
        outState.putString(EXTRA_SEARCH, string_to_search);
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            Crashlytics.log(e.getMessage());
            e.printStackTrace();
        }
    }
}
