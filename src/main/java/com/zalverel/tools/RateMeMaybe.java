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

import java.util.concurrent.TimeUnit;

/**
 * Asks for a rating in the store once the app has been launched R.integer.rateme_launches_initial
 * times and the "days_interval_rating_prompt" setting's days have passed since the first of these
 * launches. "Later" starts both again; rating or "No, thanks" stops the prompt for good.
 */
public class RateMeMaybe {

    private static final String PREF_LAUNCHES = "rateme_launches";
    private static final String PREF_SINCE = "rateme_since";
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
     * Counts this launch and shows the prompt when the count and the days have been reached.
     */
    public void run() {
        if (prefs.getBoolean(PREF_DONT_ASK, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long since = prefs.getLong(PREF_SINCE, now);
        int launches = prefs.getInt(PREF_LAUNCHES, 0) + 1;
        prefs.edit().putInt(PREF_LAUNCHES, launches).putLong(PREF_SINCE, since).apply();
        int needed = activity.getResources().getInteger(R.integer.rateme_launches_initial);
        int days = CommonFunctions.getIntPreference(prefs, "days_interval_rating_prompt", needed);
        if (launches >= needed && now - since >= TimeUnit.DAYS.toMillis(days) && !activity.isFinishing()) {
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
                            prefs.edit().putInt(PREF_LAUNCHES, 0).remove(PREF_SINCE).apply();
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
