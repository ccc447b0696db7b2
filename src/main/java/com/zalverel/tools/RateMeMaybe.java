package com.zalverel.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.vrfitness.android.R;

/**
 * Asks for a rating in the store once the app has been launched as often as the
 * "days_interval_rating_prompt" setting says. "Later" starts the count again; rating or "No,
 * thanks" stops the prompt for good.
 */
public class RateMeMaybe {

    private static final String PREF_LAUNCHES = "rateme_launches";
    private static final String PREF_DONT_ASK = "rateme_dont_ask";

    private final Activity activity;
    private final SharedPreferences prefs;

    private RateMeMaybe(Activity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    public static RateMeMaybe create(Activity activity, SharedPreferences prefs) {
        return new RateMeMaybe(activity, prefs);
    }

    /**
     * Counts this launch and shows the prompt when the count has reached the setting.
     */
    public void run() {
        if (prefs.getBoolean(PREF_DONT_ASK, false)) {
            return;
        }
        int launches = prefs.getInt(PREF_LAUNCHES, 0) + 1;
        prefs.edit().putInt(PREF_LAUNCHES, launches).apply();
        int needed = CommonFunctions.getIntPreference(prefs, "days_interval_rating_prompt",
                activity.getResources().getInteger(R.integer.rateme_launches_initial));
        if (launches >= needed && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.settings_rate_app)
                    .setMessage(R.string.rate_me_message)
                    .setPositiveButton(R.string.rate_me_rate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean(PREF_DONT_ASK, true).apply();
                            openStore();
                        }
                    })
                    .setNeutralButton(R.string.rate_me_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putInt(PREF_LAUNCHES, 0).apply();
                        }
                    })
                    .setNegativeButton(R.string.rate_me_never, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean(PREF_DONT_ASK, true).apply();
                        }
                    })
                    .show();
        }
    }

    /**
     * Same as SettingsFragment.showShowRatingPrompt: the store page, or a toast without a store.
     */
    private void openStore() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.rate_me_no_play_store), Toast.LENGTH_SHORT).show();
        }
    }
}
