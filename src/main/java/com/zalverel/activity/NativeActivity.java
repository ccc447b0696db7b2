/*
 * Shows a NativeFragment built from the type and endpoint extras under a toolbar, with an optional
 * title from the title extra. onCreate reads the extras, sets up the toolbar, then adds the
 * fragment to the container; Back and the Up button both close the screen.
 */
package com.zalverel.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zalverel.fragment.NativeFragment;
import com.zalverel.utils.ToolbarUtils;
import com.vrfitness.android.R;

public class NativeActivity extends BaseFragmentActivity {

    /**
     * Intent extra keys that callers use to pass the fragment type, the toolbar title and the
     * endpoint.
     */
    public static String EXTRA_TYPE = "EXTRA_TYPE";
    public static String EXTRA_TITLE = "EXTRA_TITLE";
    public static String EXTRA_ENDPOINT = "EXTRA_ENDPOINT";

    NativeFragment fragment;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }

        // Returns true for every item, so no menu selection is passed on to other handlers.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_type_link);

        String type = getIntent().getStringExtra(EXTRA_TYPE);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String endpoint = getIntent().getStringExtra(EXTRA_ENDPOINT);
        setupActionBar(title);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        fragment = new NativeFragment.Builder()
                .setType(type)
                .setEndpoint(endpoint)
                .build();
        // The fragment is added to the container rather than replacing it, and committed at once.
        transaction.add(R.id.fragment_container, fragment);
        transaction.commit();
    }


    private void setupActionBar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The built-in title is hidden; the title is drawn by ToolbarUtils only when
            // show_page_titles is true and the extra is non-null.
            actionBar.setDisplayShowTitleEnabled(false);
        }
        ToolbarUtils.setBackgroundColor(this, toolbar);
        if(this.getResources().getBoolean(R.bool.show_page_titles)) {
            if(title != null) {
                ToolbarUtils.setTitle(this, toolbar, title);
            }
        }
    }
}
