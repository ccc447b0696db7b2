/*
 * Sets up the toolbar with an up arrow and the settings title, then places a new SettingsFragment
 * in settings_container. The up arrow finishes the activity.
 */
package com.zalverel.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zalverel.fragment.SettingsFragment;
import com.zalverel.utils.ToolbarUtils;
import com.vrfitness.android.R;

/**
 * Hosts SettingsFragment under a toolbar with a back arrow. Its container is not R.id.settings:
 * SettingsFragment.onDestroyView removes a fragment found there.
 */
public class SettingsActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        ToolbarUtils.setBackgroundColor(this, toolbar);
        ToolbarUtils.setTitle(this, toolbar, R.string.title_settings);

        // This runs on every creation, including a recreation, so any restored fragment is
        // replaced by a new instance.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, SettingsFragment.newInstance()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing here returns to whichever screen opened settings.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
