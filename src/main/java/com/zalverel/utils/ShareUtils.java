/*
 * Builds share intents for posts and images, and finds the non-browser apps that can open a URL. A
 * post is shared as plain text. An image share first asks for the storage permission when needed,
 * keeping the url in the activity's intent until the result arrives. It then downloads the image
 * with Glide on a background thread, adds it to the gallery and opens the chooser on the UI
 * thread. The URL check gathers browser packages from a plain http address, then filters the given
 * url's handlers against them.
 */
package com.zalverel.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.zalverel.object.Post;
import com.vrfitness.android.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShareUtils {

    /**
     * Activity intent extra keeping the image to share while storage permission is asked
     * (request code 1; DrawerFragmentActivity shares it once granted).
     */
    public static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";

    public static void sharePost(Activity activity, Post post) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
        // The body is the title, a newline, then the post URL, so apps that ignore the subject
        // still get the title.
        share.putExtra(Intent.EXTRA_TEXT, post.getTitle() + "\n" + post.getURL());
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.action_share)));
    }

    /**
     * Shares an image: it is downloaded, put in the gallery and sent with ACTION_SEND. Below
     * Android 10 this needs the storage permission, which is asked first if missing.
     */
    public static void shareFeatureImage(final Activity activity, final String imageUrl) {
        // A null url returns quietly: no permission request and no chooser.
        if (imageUrl == null) {
            return;
        }
        // The permission is checked only below Android 10 (Q); from Q on, the gallery insert goes
        // ahead without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The url must be stored before requesting, because the permission result comes later
            // in a callback that has no other way to reach it.
            activity.getIntent().putExtra(EXTRA_IMAGE_URL, imageUrl);
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        }
        // Glide's get() blocks until the bitmap is ready, so the download and gallery insert must
        // stay off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // SIZE_ORIGINAL in both dimensions loads the image at its full size, not
                    // scaled to a view.
                    Bitmap bitmap = Glide.with(activity.getApplicationContext()).load(imageUrl).asBitmap()
                            .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                    // insertImage stores the bitmap in the gallery and returns its content URI as
                    // a string; the url's last path segment becomes the image title.
                    String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, Utils.getFileName(imageUrl), null);
                    final Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
                    // The chooser is started back on the UI thread, as activities must be started
                    // there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.startActivity(Intent.createChooser(share, activity.getString(R.string.action_share)));
                        }
                    });
                } catch (Exception e) {
                    // Any failure in download, insert or parse is logged to Crashlytics, and no
                    // chooser appears.
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The activities of other apps, browsers excepted, that open the url; empty when only
     * browsers (or this app) do.
     */
    public static List<ResolveInfo> isUrlOpenableWithExternalApp(Activity activity, String url) {
        PackageManager packageManager = activity.getPackageManager();
        Set<String> browsers = new HashSet<>();
        // Every activity that opens a plain http address counts as a browser; the set keeps only
        // their package names, so duplicates collapse.
        for (ResolveInfo info : packageManager.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), 0)) {
            browsers.add(info.activityInfo.packageName);
        }
        List<ResolveInfo> handlers = new ArrayList<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0)) {
            String packageName = info.activityInfo.packageName;
            // Handlers from a browser package or from this app are dropped. For example, a url
            // opened by a browser and a video app yields only the video app.
            if (!browsers.contains(packageName) && !packageName.equals(activity.getPackageName())) {
                handlers.add(info);
            }
        }
        // The list may be empty, meaning only browsers or this app can open the url.
        return handlers;
    }
}
