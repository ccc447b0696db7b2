/*
 * Classifies URLs with substring checks and lower-cased regular-expression matches, and opens them
 * in one of three ways: a Custom Tab themed from the toolbar colour, the app's own web activity,
 * or an external viewer. Internal-link detection compares the URL's host with the host of
 * SettingsUtils' root URL, so its answer follows that setting. The post, page, category and tag
 * checks lower-case the URL first and need the pattern to match the whole string.
 */
package com.zalverel.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.zalverel.activity.WebActivity;
import com.vrfitness.android.R;

import java.util.Arrays;
import java.util.List;

public class LinkUtil {

    private static final String SLASH = "/";

    /**
     * These patterns are used with String.matches, which must match the entire input, so the
     * leading and trailing (.*) groups are what let a marker sit in the middle of a URL.
     */
    private static final String POST_REGEX = "(.*)p=[0-9]+$(.*)";
    private static final String CATEGORY_REGEX = "(.*)/category/(.*)";
    private static final String TAG_REGEX = "(.*)/tag/(.*)";
    private static final String PAGE_REGEX = "(.*)page_id=([0-9]*)";

    /**
     * A URL without a host, such as a relative path, gives false through the null check; the two
     * host strings are compared case-sensitively.
     */
    public static boolean isInternalUri(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String root = Uri.parse(SettingsUtils.getRootUrl()).getHost();

        return host != null && host.equals(root);
    }

    /**
     * Drops one trailing slash, then keeps what follows the last slash, so ".../category/news/"
     * yields "news". A string with no slash comes back whole, since lastIndexOf returns -1 and the
     * substring starts at 0.
     */
    public static String getCategorySlugFromUrl(String url) {
        String urlWithoutSlash = url.endsWith(SLASH) ? removeLastChar(url) : url;
        return urlWithoutSlash.substring(urlWithoutSlash.lastIndexOf(SLASH) + 1, urlWithoutSlash.length());
    }

    public static boolean isCategory(String url) {
        return url.toLowerCase().matches(CATEGORY_REGEX);
    }


    public static boolean isGoogleMapsUrl(String url) {
        return url.contains("maps") && url.contains("google");
    }

    public static boolean isTwitterImageUrl(String url) {
        return url.contains("twimg.com") || url.contains("twitter.com");
    }

    /**
     * Plain substring matching, so a listed domain also counts when it appears anywhere in the
     * URL, for example inside a query parameter.
     */
    public static boolean isAdsUrl(String url) {
        String[] whitelist = new String[]{
                "doubleclick.net",
                "googlesyndication.com",
                "googleadservices.com",
        };

        List<String> whitelistAds = Arrays.asList(whitelist);
        for (String ads : whitelistAds) {
            if (url.contains(ads)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same substring rule as isAdsUrl, with a single listed domain.
     */
    public static boolean isTinyUrl(String url) {
        String[] whitelist = new String[] {
              "bit.ly",
        };

        List<String> whitelistUrls = Arrays.asList(whitelist);
        for(String tinyUrl : whitelistUrls) {
            if(url.contains(tinyUrl)) {
                return true;
            }
        }
        return false;
    }

    public static void openInCustomTab(Context context, String url) {
        // A dark toolbar colour gets a white back-arrow tint so the close icon stays visible
        // against it; a light colour keeps the drawable's own colour.
        int backgroundColor = ToolbarUtils.getBackgroundColor(context);
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_arrow_back);
        if (SettingsUtils.isColorDark(backgroundColor)) {
            DrawableCompat.setTint(drawable, Color.WHITE);
        }
        Bitmap bitmap = Utils.getBitmapFromDrawable(drawable);
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(backgroundColor);
            builder.setCloseButtonIcon(bitmap);
            CustomTabsIntent tab = builder.build();
            // FLAG_ACTIVITY_NEW_TASK lets the tab be launched from a context that is not an
            // activity.
            tab.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            tab.launchUrl(context, Uri.parse(url));
        } catch (ActivityNotFoundException ex) {
            // When no activity can take the Custom Tab intent, the same URL is sent as a plain
            // ACTION_VIEW intent instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Opens the URL inside WebActivity rather than an external app, passing the title and asking
     * it to show history.
     */
    public static void openInNativeBrowser(Context context, String url, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(WebActivity.EXTRA_URL, url);
        intent.putExtra(WebActivity.EXTRA_TITLE, title);
        intent.putExtra(WebActivity.EXTRA_SHOW_HISTORY, true);
        context.startActivity(intent);
    }

    /**
     * Starts the view intent without a resolve check, so when no activity handles the URL,
     * startActivity throws ActivityNotFoundException to the caller.
     */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * getCategorySlugFromUrl calls this only after seeing a trailing slash, so the string is never
     * empty there.
     */
    private static String removeLastChar(String url) {
        return url.substring(0, url.length() - 1);
    }

    public static boolean isPost(String url) {
        return url.toLowerCase().matches(POST_REGEX);
    }

    /**
     * Matches page_id= followed by zero or more digits, so "page_id=" with no number also counts
     * as a page.
     */
    public static boolean isPage(String url) {
        return url.toLowerCase().matches(PAGE_REGEX);
    }

    public static boolean isTag(String url) {
        return url.toLowerCase().matches(TAG_REGEX);
    }
}
