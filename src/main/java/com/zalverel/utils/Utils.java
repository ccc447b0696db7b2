package com.zalverel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalverel.activity.LoginActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.fragment.SettingsFragment;
import com.zalverel.sqlite.ZalverelDB;

public class Utils {

    /**
     * Copy of the navigation drawer's menu, for the screens that show the same drawer.
     */
    public static Menu menu;

    /**
     * True while a restart of the app is pending; shakes are ignored meanwhile.
     */
    public static boolean restartedRegistered = false;

    /**
     * Parses "#rrggbb"/"#aarrggbb" or a colour name; fallback when empty or unparsable.
     */
    public static int safeParseColor(String color, int fallback) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(LoginActivity.pxFromDp(context, dp));
    }

    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The last path segment of the url, as ZalverelDownloadManager names the downloaded file.
     */
    public static String getFileName(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    /**
     * Makes a list inside a scrolling parent as tall as all its items, so it does not scroll itself.
     */
    public static void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = listView.getPaddingTop() + listView.getPaddingBottom()
                + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height;
        listView.setLayoutParams(params);
    }

    /**
     * Forgets what came from the current site: the database, the cache folder and the loaded
     * settings, which are then read again from the site on the next start. Other preferences (e.g.
     * the root_url of demo mode) stay.
     */
    public static void cleanCache() {
        Context context = BaseApplication.getContext();
        ZalverelDB.getInstance().clearDB();
        // commit() also writes any preference applied just before, e.g. demo mode's URLs
        SettingsUtils.getSettingsPreference(context).edit().putBoolean("are_settings_loaded", false).commit();
        SettingsFragment.deleteDir(context.getCacheDir());
        menu = null;
    }

    /**
     * Deletes the app's data folder except "lib", as the settings screen's "clear app data" does.
     */
    public static void clearCacheData() {
        SettingsFragment.newInstance().clearCacheData();
    }

    /**
     * Cleans the cache and starts the app again at its splash screen in a new task, with the
     * intent flags of SettingsFragment's restart. The process keeps running, so no preference
     * write is lost.
     */
    public static void cleanCacheAndRestartApp(Activity activity) {
        restartedRegistered = true;
        cleanCache();
        Intent intent = new Intent(BaseApplication.getContext(), SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finishAffinity();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                restartedRegistered = false;
            }
        });
    }
}
