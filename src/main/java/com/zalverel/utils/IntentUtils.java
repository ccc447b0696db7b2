package com.zalverel.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.net.URISyntaxException;

public class IntentUtils {

    public static final String INTENT_URI_SCHEME = "intent://";
    private static final String BROWSER_FALLBACK_URL = "browser_fallback_url";

    @SuppressWarnings("unused")
    private static final String TAG = "IntentUtils";

    /**
     * Receivers of the "downloading-posts" action tell start from stop by the boolean "start"
     * extra; this method and the stop method differ only in that value.
     */
    public static void sendDownloadingStartIntent(Context context, String categorySlug) {
        Intent filterAll = new Intent("downloading-posts");
        filterAll.putExtra("category-slug", categorySlug);
        filterAll.putExtra("start", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(filterAll);
    }

    public static void sendDownloadingStopIntent(Context context, String categorySlug) {
        Intent filterAll = new Intent("downloading-posts");
        filterAll.putExtra("category-slug", categorySlug);
        filterAll.putExtra("start", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(filterAll);
    }

    public static void handleIntentFromUri(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (couldResolveIntent(context, intent)) {
            context.startActivity(intent);
        }
    }

    private static boolean couldResolveIntent(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Returns null after a parse failure, after a successful launch, or when the extra is absent;
     * only an unresolved intent can yield a non-null URL.
     */
    public static String handleIntentFromUrlScheme(Context context, String intentUri) {
        String fallbackUrl = null;
        Intent intent;
        try {
            intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
            // Adding the browsable category and clearing component and selector stops the string
            // from naming an explicit target, so only activities accepting browsable links can
            // resolve it.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            if (couldResolveIntent(context, intent)) {
                context.startActivity(intent);
            } else {
                fallbackUrl = intent.getStringExtra(BROWSER_FALLBACK_URL);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return fallbackUrl;
    }
}
