/*
 * Static helpers that turn a remote JSON configuration into flat shared preference keys, read
 * parts of it back, and place banner and native ads into AdPlace containers. getSettings downloads
 * the config and passes each value through checkDifferenceAndPut, which writes only what differs
 * and reports whether anything changed. Nested lists are flattened into indexed keys plus a size
 * key, and the nested classes rebuild them from those keys. insertAd reads the stored platform and
 * unit IDs, picks a GDFP, AdMob or Facebook path, and every loader reports its outcome through
 * AdPlace.loadFinished. The rest are small network, category-filter, counter and timer utilities.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.config.Config;
import com.zalverel.interfaces.IsAddedInteface;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.Category;
import com.zalverel.tools.ads.AdPlace;
import com.zalverel.tools.ads.native_ads_list.facebook.NativeFacebookAdViewHolder;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.Utils;
import com.onesignal.OneSignal;
import com.vrfitness.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method and field is static. The preference values written by getSettings are the shared
 * state that the ad and navigation readers depend on, so those readers return their defaults until
 * a settings run has stored something.
 */
@SuppressWarnings("deprecation")
public class CommonFunctions {

    public static boolean downloading = false;
    /**
     * Compared against a lowercased URL, so this constant must stay lowercase.
     */
    private final static String PDF_SUFFIX = ".pdf";
    private static final String TAG = "CommonFunctions";

    /**
     * Returns true when the active network is connected or still connecting, and false when there
     * is no active network. A NullPointerException, such as one from a null context, is caught and
     * the check is repeated with the application context.
     */
    public static boolean hasInternet(Context context) {

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnectedOrConnecting();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return hasInternet(BaseApplication.getContext());
        }
        return false;
    }

    /**
     * Parses the run of digits at the end of the string. For "post-123" the loop stops before '1',
     * leaving "123" and returning 123. A string with no trailing digits, or an empty one, leaves
     * an empty substring, and parseInt throws NumberFormatException; so does a digit run beyond
     * int range.
     */
    public static int getID(String input) {
        int n = input.length();
        while (n > 0 && Character.isDigit(input.charAt(n - 1))) --n;
        return Integer.parseInt(input.substring(n));
    }

    /**
     * Matches jpeg, png, jpg and gif case-insensitively, either at the very end or before a query
     * string. For "a/photo.PNG?w=300" the lowercased text has ".png" at an index before the '?',
     * so it is true. "a/page?img=x.png" is false because the extension comes after the '?'. The
     * extension only has to appear somewhere before the first '?', so "a.png.html?x" also counts.
     */
    public static boolean hasImageSuffix(String url) {
        String urlToCheck = url.toLowerCase();
        return urlToCheck.endsWith(".jpeg") || urlToCheck.endsWith(".png") || urlToCheck.endsWith(".jpg") || urlToCheck.endsWith(".gif") ||
                (urlToCheck.contains(".jpeg") && urlToCheck.contains("?") && urlToCheck.indexOf(".jpeg") < urlToCheck.indexOf("?")) ||
                (urlToCheck.contains(".png") && urlToCheck.contains("?") && urlToCheck.indexOf(".png") < urlToCheck.indexOf("?")) ||
                (urlToCheck.contains(".jpg") && urlToCheck.contains("?") && urlToCheck.indexOf(".jpg") < urlToCheck.indexOf("?")) ||
                (urlToCheck.contains(".gif") && urlToCheck.contains("?") && urlToCheck.indexOf(".gif") < urlToCheck.indexOf("?"));
    }

    /**
     * Case-insensitive, but only an exact trailing ".pdf" counts, so a URL with a query string
     * after the extension returns false.
     */
    public static boolean hasPdfSuffix(String url) {
        String urlToCheck = url.toLowerCase();
        return urlToCheck.endsWith(PDF_SUFFIX);
    }

    /**
     * Type tags passed to checkDifferenceAndPut. They choose which typed getter and setter it
     * uses, and they must match the Java type of the value passed with them.
     */
    public static final String CONFIG_TYPE_STRING = "string";
    public static final String CONFIG_TYPE_BOOL = "bool";
    public static final String CONFIG_TYPE_INT = "int";

    /**
     * Flattens the array into horizontal_navigation_size and horizontal_navigation_<i>_<field>
     * keys, with "" for missing fields, and returns the incoming isChanged ORed with any change
     * made. An absent or empty array writes nothing, so the previously stored size and items stay
     * readable through getHorizontalNavigationList. When a new array is shorter, items past the
     * new size stay stored but are no longer read. A non-object element makes getJSONObject throw
     * JSONException after the earlier items have already been written.
     */
    private static boolean saveHorizontalNavigation(JSONArray horizontalNavigationJSON, boolean isChanged, SharedPreferences settings) throws JSONException {
        if (horizontalNavigationJSON != null && horizontalNavigationJSON.length() > 0) {
            // The write call sits before || so it always runs. With isChanged first, the write
            // would be skipped once an earlier change had been seen.
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "horizontal_navigation_size", horizontalNavigationJSON.length()) || isChanged;
            for (int i = 0; i < horizontalNavigationJSON.length(); i++) {
                JSONObject horizontalNavigationItemJSON = horizontalNavigationJSON.getJSONObject(i);

                // The single | operators evaluate every call, so all six fields are written even
                // after an earlier one reports a change; with || the fields after the first change
                // would be skipped and keep stale values.
                isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "horizontal_navigation_" + i + "_label", horizontalNavigationItemJSON.optString("label", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "horizontal_navigation_" + i + "_type", horizontalNavigationItemJSON.optString("type", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "horizontal_navigation_" + i + "_link", horizontalNavigationItemJSON.optString("link", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "horizontal_navigation_" + i + "_endpoint_url", horizontalNavigationItemJSON.optString("endpoint_url", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "horizontal_navigation_" + i + "_slug", horizontalNavigationItemJSON.optString("slug", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "horizontal_navigation_" + i + "_id", horizontalNavigationItemJSON.optString("id", "")) |
                        isChanged;

            }
        }
        return isChanged;
    }

    /**
     * Stores each tab under tabbed_navigation_<i>_<field> keys, with enabled parsed by
     * getBooleanValue and strings defaulting to "". It then stores that tab's horizontal items
     * under tabbed_navigation_<i>_horizontal_tab_<j>_<field>, with their own size key, which is
     * exactly what TabbedNavigation reads back. As in the other savers, an empty or absent tabs
     * array leaves earlier values in place, and the result is the incoming flag ORed with any
     * change.
     */
    private static boolean saveTabbedNavigation(JSONArray tabbedNavigationJSON, boolean isChanged, SharedPreferences settings) throws JSONException {
        if (tabbedNavigationJSON != null && tabbedNavigationJSON.length() > 0) {
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "tabbed_navigation_size", tabbedNavigationJSON.length()) || isChanged;
            for (int i = 0; i < tabbedNavigationJSON.length(); i++) {
                JSONObject tabbedNavigationItemJSON = tabbedNavigationJSON.getJSONObject(i);

                isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_" + i + "_label", tabbedNavigationItemJSON.optString("label", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "tabbed_navigation_" + i + "_enabled", getBooleanValue(tabbedNavigationItemJSON, "enabled", false)) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_" + i + "_icon_font", tabbedNavigationItemJSON.optString("icon_font", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_" + i + "_icon_font_name", tabbedNavigationItemJSON.optString("icon_font_name", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_" + i + "_icon_url", tabbedNavigationItemJSON.optString("icon_url", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_" + i + "_type", tabbedNavigationItemJSON.optString("type", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_" + i + "_url", tabbedNavigationItemJSON.optString("url", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_" + i + "_endpoint_url", tabbedNavigationItemJSON.optString("endpoint_url", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_" + i + "_taxonomy_id", tabbedNavigationItemJSON.optString("taxonomy_id", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_" + i + "_first_item_label", tabbedNavigationItemJSON.optString("first_item_label", "")) |
                        isChanged;

                // Starts as the tab's own sub-list, possibly null, and is replaced below when the
                // tab has a url or an endpoint.
                JSONArray horizontalNavigationToSave = tabbedNavigationItemJSON.optJSONArray("horizontal_navigation");
                String taxonomyId = tabbedNavigationItemJSON.optString("taxonomy_id", "");
                String fistItemLabel = tabbedNavigationItemJSON.optString("first_item_label", "");
                String url = tabbedNavigationItemJSON.optString("url", "");
                String urlTaxonomyEndpoint = tabbedNavigationItemJSON.optString("endpoint_url", "");
                // A tab with its own url gets it as the first horizontal item
                if (!url.equals("") || !urlTaxonomyEndpoint.equals("")) {
                    // Example: a tab with url "u", first_item_label "All" and two sub-items is
                    // saved as three items. Item 0 is {label "All", type custom_link, link "u", id
                    // taxonomy_id}, and items 1 and 2 are the originals. url wins over
                    // endpoint_url when both are set.
                    JSONObject firstItem = new JSONObject();
                    firstItem.put("label", fistItemLabel);
                    firstItem.put("type", "custom_link");
                    if (!url.equals("")) {
                        firstItem.put("link", url);
                    } else {
                        firstItem.put("link", urlTaxonomyEndpoint);
                    }
                    firstItem.put("slug", "");
                    firstItem.put("id", taxonomyId);
                    horizontalNavigationToSave = new JSONArray();
                    horizontalNavigationToSave.put(firstItem);
                    // Read again from the tab rather than taken from horizontalNavigationToSave,
                    // which now holds the new one-item array.
                    JSONArray innerHorizontalNavigation = tabbedNavigationItemJSON.optJSONArray("horizontal_navigation");
                    if (innerHorizontalNavigation != null) {
                        for (int index = 0; index < innerHorizontalNavigation.length(); index++) {
                            horizontalNavigationToSave.put(innerHorizontalNavigation.getJSONObject(index));
                        }
                    }
                }

                // A tab with neither sub-items nor a url writes no sub-item keys, so its
                // previously stored _horizontal_navigation_size and items remain.
                if (horizontalNavigationToSave != null && horizontalNavigationToSave.length() > 0) {
                    isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "tabbed_navigation_" + i + "_horizontal_navigation_size", horizontalNavigationToSave.length()) || isChanged;
                    for (int j = 0; j < horizontalNavigationToSave.length(); j++) {
                        JSONObject horizontalNavigationItemJSON = horizontalNavigationToSave.getJSONObject(j);

                        // The item 0 built above has no endpoint_url, so that field is stored as
                        // "" for it.
                        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_" + i + "_horizontal_tab_" + j + "_label", horizontalNavigationItemJSON.optString("label", "")) |
                                checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_" + i + "_horizontal_tab_" + j + "_type", horizontalNavigationItemJSON.optString("type", "")) |
                                checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_" + i + "_horizontal_tab_" + j + "_link", horizontalNavigationItemJSON.optString("link", "")) |
                                checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_" + i + "_horizontal_tab_" + j + "_endpoint_url", horizontalNavigationItemJSON.optString("endpoint_url", "")) |
                                checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_" + i + "_horizontal_tab_" + j + "_slug", horizontalNavigationItemJSON.optString("slug", "")) |
                                checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_" + i + "_horizontal_tab_" + j + "_id", horizontalNavigationItemJSON.optString("id", "")) |
                                isChanged;
                    }
                }
            }
        }
        return isChanged;
    }

    /**
     * Reads items 0 to size-1 back from "ZalverelPreferences". With no stored size the list is
     * empty.
     */
    public static List<HorizontalNavigation> getHorizontalNavigationList() {
        List<HorizontalNavigation> list = new ArrayList<>();
        SharedPreferences settings = BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);

        // Reads the size written by saveHorizontalNavigation. The preferences file name must match
        // the one getSettings writes to.
        int count = settings.getInt("horizontal_navigation_size", 0);
        for (int i = 0; i < count; i++) {
            HorizontalNavigation item = new HorizontalNavigation(i, settings);
            list.add(item);
        }

        return list;
    }

    /**
     * Rebuilds each tab, with its sub-items, from the keys saveTabbedNavigation wrote. No stored
     * size gives an empty list, and disabled tabs are still included, with enabled set to false.
     */
    public static List<TabbedNavigation> getTabbedNavigationList() {
        List<TabbedNavigation> list = new ArrayList<>();
        SharedPreferences settings = BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);


        int count = settings.getInt("tabbed_navigation_size", 0);
        for (int i = 0; i < count; i++) {
            TabbedNavigation item = new TabbedNavigation(i, settings);
            list.add(item);
        }

        return list;
    }

    /**
     * Uses the same flattening as saveHorizontalNavigation under hamburger_navigation_ keys, plus
     * an opening_method field. A missing opening_method is stored as "", so the "native" default
     * in HamburgerNavigation applies only when the key was never written.
     */
    private static boolean saveHamburgerNavigationSettings(JSONArray horizontalNavigationJSON, boolean isChanged, SharedPreferences settings) throws JSONException {
        if (horizontalNavigationJSON != null && horizontalNavigationJSON.length() > 0) {
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "hamburger_navigation_size", horizontalNavigationJSON.length()) || isChanged;
            for (int i = 0; i < horizontalNavigationJSON.length(); i++) {
                JSONObject horizontalNavigationItemJSON = horizontalNavigationJSON.getJSONObject(i);

                isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "hamburger_navigation_" + i + "_label", horizontalNavigationItemJSON.optString("label", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "hamburger_navigation_" + i + "_type", horizontalNavigationItemJSON.optString("type", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "hamburger_navigation_" + i + "_link", horizontalNavigationItemJSON.optString("link", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "hamburger_navigation_" + i + "_endpoint_url", horizontalNavigationItemJSON.optString("endpoint_url", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "hamburger_navigation_" + i + "_slug", horizontalNavigationItemJSON.optString("slug", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "hamburger_navigation_" + i + "_id", horizontalNavigationItemJSON.optString("id", "")) |
                        isChanged | checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "hamburger_navigation_" + i + "_opening_method", horizontalNavigationItemJSON.optString("opening_method", ""));

            }
        }
        return isChanged;
    }

    /**
     * Stores label and tag for each entry under push_notification_<i>_ keys, plus
     * push_notification_size. getPushNotificationList reads them back in the same index order.
     */
    private static boolean savePushNotificationSettings(JSONArray pushNotificationJSON, boolean isChanged, SharedPreferences settings) throws JSONException {
        if (pushNotificationJSON != null && pushNotificationJSON.length() > 0) {
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "push_notification_size", pushNotificationJSON.length()) || isChanged;
            for (int i = 0; i < pushNotificationJSON.length(); i++) {
                JSONObject pushNotificationItemJSON = pushNotificationJSON.getJSONObject(i);

                isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "push_notification_" + i + "_label", pushNotificationItemJSON.optString("label", "")) |
                        checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "push_notification_" + i + "_tag", pushNotificationItemJSON.optString("tag", "")) |
                        isChanged;

            }
        }
        return isChanged;
    }

    /**
     * Returns an empty list until a non-empty push_notification_settings array has been saved.
     */
    public static List<PushNotification> getPushNotificationList() {
        List<PushNotification> list = new ArrayList<>();
        SharedPreferences settings = BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);

        int count = settings.getInt("push_notification_size", 0);
        for (int i = 0; i < count; i++) {
            PushNotification item = new PushNotification(i, settings);
            list.add(item);
        }

        return list;
    }


    /**
     * A null object counts as an empty one. It stores every login key, using "" for absent strings
     * and false for an absent border flag.
     */
    private static boolean saveLoginSettings(JSONObject loginSettingsJSON, boolean isChanged, SharedPreferences settings) throws JSONException {
        // Replacing null with an empty object makes every key below fall back to its default. A
        // missing login block therefore overwrites all stored login values with "" and false
        // instead of keeping the old ones.
        if (loginSettingsJSON == null)
            loginSettingsJSON = new JSONObject();
        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_login_type",
                loginSettingsJSON.optString("android_login_type", "")) || isChanged;

        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_background_color",
                loginSettingsJSON.optString("android_background_color", "")) || isChanged;

        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "android_login_input_border",
                getBooleanValue(loginSettingsJSON, "android_login_input_border", false)) || isChanged;

        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_login_input_border_color",
                loginSettingsJSON.optString("android_login_input_border_color", "")) || isChanged;

        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_login_submit_button_background_color",
                loginSettingsJSON.optString("android_login_submit_button_background_color", "")) || isChanged;

        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_login_submit_button_text_color",
                loginSettingsJSON.optString("android_login_submit_button_text_color", "")) || isChanged;

        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_login_links_color",
                loginSettingsJSON.optString("android_login_links_color", "")) || isChanged;

        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_login_logo_image",
                loginSettingsJSON.optString("android_login_logo_image", "")) || isChanged;

        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_login_forgotten_password_text",
                loginSettingsJSON.optString("android_login_forgotten_password_text", "")) || isChanged;

        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_login_forgotten_password_url",
                loginSettingsJSON.optString("android_login_forgotten_password_url", "")) || isChanged;

        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_login_registration_text",
                loginSettingsJSON.optString("android_login_registration_text", "")) || isChanged;

        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_login_registration_url",
                loginSettingsJSON.optString("android_login_registration_url", "")) || isChanged;

        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_login_terms_text",
                loginSettingsJSON.optString("android_login_terms_text", "")) || isChanged;

        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_login_terms_url",
                loginSettingsJSON.optString("android_login_terms_url", "")) || isChanged;

        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_login_button_text",
                loginSettingsJSON.optString("android_login_button_text", "")) || isChanged;

        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_login_intro",
                loginSettingsJSON.optString("android_login_intro", "")) || isChanged;

        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_login_registration_intro",
                loginSettingsJSON.optString("android_login_registration_intro", "")) || isChanged;

        isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_login_spinner_color",
                loginSettingsJSON.optString("android_login_spinner_color", "")) || isChanged;

        return isChanged;
    }

    /**
     * Performs a blocking GET with the authorization header, a logging interceptor and a cookie
     * jar over the default CookieHandler, and returns the top-level "message" string of the JSON
     * body. It returns null when the request throws IOException, when the body is not a JSON
     * object, or when there is no message key. The HTTP status is not checked, so an error
     * response that carries a message is returned like a success. Because it is synchronous, it
     * must run off the main thread.
     */
    public static String getJsonMessageFromUrl(String url) {
        String message;
        JSONObject jsonObject = null;
        // A new client is built on every call, so its connection pool is not shared with other
        // requests.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new LoggingInterceptor())
                .cookieJar(new JavaNetCookieJar(CookieHandler.getDefault()))
                .build();

        Response response = null;
        try {
            Request request = new Request.Builder()
                    .header("x-ml-validation", AuthorizeFunctions.getAuthorizationHeader())
                    .url(url).build();

            // FirebasePerfOkHttpClient.execute wraps the call so Firebase Performance records it,
            // then runs it synchronously.
            response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));

        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return null;
        }

        try {
            // body().string() reads the whole body. Any failure here or in parsing is caught below
            // as a generic Exception.
            jsonObject = new JSONObject(response.body().string());
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            } else {
                message = null;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            message = null;
        }

        return message;
    }

    /**
     * Sends the "updated-auth-state" action through LocalBroadcastManager, so only receivers
     * registered for it inside this process learn that the auth state changed. The message extra
     * is fixed text.
     */
    public static void updatingLoadedPages() {
        Intent intent = new Intent("updated-auth-state");
        intent.putExtra("message", "Auth state updated!");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(BaseApplication.getContext());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Adds one to posts_per_session, starting from 0 when the key is absent; for example, 4
     * becomes 5. apply returns at once but updates the in-memory value immediately, so a following
     * getPostsPerSession sees the new count.
     */
    public static void addPostsPerSession() {
        SharedPreferences sharedPreferences = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int current = sharedPreferences.getInt("posts_per_session", 0);
        editor.putInt("posts_per_session", current + 1);
        editor.apply();
    }

    public static Integer getPostsPerSession() {
        SharedPreferences sharedPreferences = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        return sharedPreferences.getInt("posts_per_session", 0);
    }

    /**
     * Sets the counter back to 0 rather than removing it; getPostsPerSession returns 0 in either
     * case.
     */
    public static void resetPostsPerSession() {
        SharedPreferences sharedPreferences = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("posts_per_session", 0);
        editor.apply();
    }


    /**
     * The highest retry count loadFacebookNativeAd allows after the first attempt, so one unit is
     * requested at most four times.
     */
    private static final int MAX_RETRIES_FOR_FACEBOOK = 3;
    /**
     * Wait before each Facebook native retry, in milliseconds: 30 * 1000 = 30 seconds.
     */
    private static long DELAY_BETWEEN_RETRIES_FOR_FACEBOOK = 30 * 1000;

    /**
     * Chooses and starts an ad load for one AdPlace from stored settings. withUnitId asks for the
     * article unit. When that unit is empty or not requested, the banner unit is used instead, but
     * that banner fallback is skipped inside ArticleActivity. Results reach the caller only
     * through target.loadFinished, and isAddedInteface is used only by the Facebook native path.
     */
    public static void insertAd(final Activity activityContext, final Context context, final AdPlace target, final EventsTracker.AdPosition adPosition, boolean withUnitId, final IsAddedInteface isAddedInteface) {
        if (context == null || BaseApplication.shouldDisableAllKindOfAds())
            return;

        SharedPreferences sharedPreferences = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        // The platform defaults to AdMob when the key was never stored. A stored "null" or "NONE"
        // turns ads off for this call.
        String advertisingPlatform = sharedPreferences.getString("advertising_platform", AdPlatform.ADMOB.getSharedPreferencesName());

        if (advertisingPlatform.equals("null") || advertisingPlatform.equals("NONE")) {
            return;
        }

        if (advertisingPlatform.equals(AdPlatform.GDFP.getSharedPreferencesName())
                || advertisingPlatform.equals(AdPlatform.ADMOB.getSharedPreferencesName()) || advertisingPlatform.equals(AdPlatform.FB.getSharedPreferencesName())) {
            int height;
            String bannerPhoneID = sharedPreferences.getString("android_phone_banner_unit_id", "");
            String bannerTabletID = sharedPreferences.getString("android_tablet_banner_unit_id", "");
            String bannerArticleID = sharedPreferences.getString("android_native_ad_article_unit_id", "");
            String type = sharedPreferences.getString("android_native_ad_article_type", "");
            // A height of 0 means no explicit height; getFacebookNativeHeight then picks one from
            // type.
            height = sharedPreferences.getInt("android_native_ad_article_height", 0);

            // On phones the phone unit replaces the tablet one, so from here on bannerTabletID is
            // the banner unit for the current device.
            if (!Utils.isTablet(context)) {
                bannerTabletID = bannerPhoneID;
            }


            if (advertisingPlatform.equals(AdPlatform.GDFP.getSharedPreferencesName())) {
                // GDFP shows nothing without a banner unit, even when an article unit is set.
                if (bannerTabletID.length() > 0) {
                    if (bannerArticleID.length() > 0 && withUnitId) {
                        // Built with the activity context and three accepted sizes. The view goes
                        // into the container right away, and the listener reports the outcome
                        // later.
                        final PublisherAdView mPublisherAdView = new PublisherAdView(activityContext);
                        mPublisherAdView.setAdSizes(AdSize.LARGE_BANNER, AdSize.MEDIUM_RECTANGLE, AdSize.BANNER);
                        mPublisherAdView.setAdUnitId(bannerArticleID);
                        mPublisherAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                // An exception from loadFinished on failure is caught and sent to
                                // Crashlytics; the success callback has no such guard.
                                try {
                                    target.loadFinished(AdPlace.LoadStatus.FAIL);
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAdLoaded() {
                                target.loadFinished(AdPlace.LoadStatus.SUCCESS);
                            }

                        });
                        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                                .build();
                        mPublisherAdView.loadAd(adRequest);
                        target.getAdContainer().addView(mPublisherAdView);
                    } else {
                        if (!(activityContext instanceof ArticleActivity)) {
                            loadBanner(advertisingPlatform, bannerTabletID, target, adPosition);
                        }
                    }
                }

            } else if (advertisingPlatform.equals(AdPlatform.ADMOB.getSharedPreferencesName())) {
                // AdMob shows the article unit through loadBanner, as a banner rather than a
                // native ad.
                if (bannerArticleID.length() > 0 && withUnitId) {
                    loadBanner(advertisingPlatform, bannerArticleID, target, adPosition);
                } else {
                    if (bannerTabletID.length() > 0 && !(activityContext instanceof ArticleActivity)) {
                        loadBanner(advertisingPlatform, bannerTabletID, target, adPosition);
                    }
                }

            } else if (advertisingPlatform.equals(AdPlatform.FB.getSharedPreferencesName())) {
                if (bannerArticleID.length() > 0 && withUnitId) {
                    // Facebook article ads are native. The matching layout is inflated and added
                    // full-width before loading, and loadFacebookNativeAd fills it when the ad
                    // arrives, starting from retry count 0.
                    NativeAdView.Type nativeHeight = getFacebookNativeHeight(type, height);
                    ViewGroup adView = getFacebookAdView(LayoutInflater.from(context), nativeHeight);
                    ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    target.getAdContainer().addView(adView, layoutParams);
                    loadFacebookNativeAd(activityContext, target, adPosition, bannerArticleID, nativeHeight, 0, isAddedInteface);
                } else {
                    if (bannerTabletID.length() > 0 && !(activityContext instanceof ArticleActivity)) {
                        loadBanner(advertisingPlatform, bannerTabletID, target, adPosition);
                    }
                }
            }
        }
    }

    /**
     * Requests one Facebook native ad for fTarget's container and retries on error while the
     * owning fragment is still added. Example: the first call has currentRetries 0, and errors
     * schedule calls with 1, 2 and 3, each 30 seconds after the failure. An error on the call with
     * 3 gives 4, which exceeds MAX_RETRIES_FOR_FACEBOOK, so nothing more happens. FAIL is reported
     * only together with a scheduled retry, so the final failure reports nothing. Each attempt
     * creates a new NativeAd and view holder for the same container.
     */
    public static void loadFacebookNativeAd(final Context fContext, final AdPlace fTarget, final EventsTracker.AdPosition adPosition,
                                             final String bannerResourceId, final NativeAdView.Type nativeHeight, final int currentRetries, final IsAddedInteface isAddedInteface) {
        final NativeAd nativeAd = new NativeAd(fContext, bannerResourceId);
        final NativeFacebookAdViewHolder holder = new NativeFacebookAdViewHolder(nativeAd, nativeHeight, fTarget.getAdContainer());
        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Once the fragment is no longer added, no retry is scheduled and no status is
                // reported, so nothing touches the detached container.
                if (!isAddedInteface.isFragmentAdded()) {
                    return;
                }
                final int newRetries = currentRetries + 1;
                if (newRetries <= MAX_RETRIES_FOR_FACEBOOK) {
                    // new Handler() binds to the looper of the thread running this callback, and
                    // the retry runs on that thread after the delay.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadFacebookNativeAd(fContext, fTarget, adPosition, bannerResourceId, nativeHeight, newRetries, isAddedInteface);
                        }
                    }, DELAY_BETWEEN_RETRIES_FOR_FACEBOOK);
                    fTarget.loadFinished(AdPlace.LoadStatus.FAIL);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Detaches any previously registered view before the holder binds the new ad into
                // the container.
                nativeAd.unregisterView();
                holder.initAdView();
                fTarget.loadFinished(AdPlace.LoadStatus.SUCCESS);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Clicks are tracked with the NATIVE format and the unit ID; impressions are not
                // tracked.
                EventsTracker.getTracker().trackAdClicked(EventsTracker.AdFormat.NATIVE, adPosition, bannerResourceId);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                //empty
            }
        });
        nativeAd.loadAd();
    }

    /**
     * HEIGHT_400 and HEIGHT_300 get the large layout, and every other type gets the small one. The
     * view is inflated without a parent, so the caller must add it with its own layout params, as
     * insertAd does.
     */
    public static ViewGroup getFacebookAdView(LayoutInflater inflater, NativeAdView.Type nativeHeight) {
        int layoutId = R.layout.item_fb_small_ad;
        switch (nativeHeight) {
            case HEIGHT_400:
            case HEIGHT_300:
                layoutId = R.layout.item_fb_large_ad;
                break;
            default:
                break;
        }
        return (ViewGroup) inflater.inflate(layoutId, null, false);
    }

    /**
     * Maps the stored article position text to AdPosition. An absent or unrecognized value gives
     * UNDEFINED, and so does different case such as "Top", because the switch compares strings
     * exactly.
     */
    public static AdPosition getAdPosition() {
        String typeString = SettingsUtils.getSettingsPreference(BaseApplication.getInstance()).getString("android_native_ad_article_position", "");
        AdPosition type;
        switch (typeString) {
            case "top":
                type = AdPosition.TOP;
                break;
            case "bottom":
                type = AdPosition.BOTTOM;
                break;
            case "both":
                type = AdPosition.BOTH;
                break;
            default:
                type = AdPosition.UNDEFINED;
        }
        return type;
    }

    /**
     * A nonzero height is returned as given. Only for 0 is a default taken from the integer
     * resource for "small", "medium" or "large", and any other type keeps 0. Example: ("medium",
     * 0) gives the medium default resource value, while ("medium", 180) gives 180.
     */
    public static int getAdmobNativeHeight(String type, int height) {
        if (height == 0) {
            if (type.equals("small")) {
                height = BaseApplication.getContext().getResources().getInteger(R.integer.small_native_ad_default_height);
            } else if (type.equals("medium")) {
                height = BaseApplication.getContext().getResources().getInteger(R.integer.medium_native_ad_default_height);
            } else if (type.equals("large")) {
                height = BaseApplication.getContext().getResources().getInteger(R.integer.large_native_ad_default_height);
            }
        }
        return height;
    }


    /**
     * Fills a content ad view for the SMALL or LARGE layout and shows that layout's attribution
     * container. setNativeAd comes last, after every asset view has been assigned, so the ad is
     * bound with the full set of views.
     */
    public static void populateAdmobContentAdView(NativeContentAd nativeContentAd, NativeContentAdView adView, AdMobNativeAd adType) {
        switch (adType) {
            case SMALL:
                adView.findViewById(R.id.small_ad_attribution_container).setVisibility(View.VISIBLE);
                populateSmallAdmobContentAdView(nativeContentAd, adView);
                break;
            case LARGE:
                adView.findViewById(R.id.large_ad_attribution_container).setVisibility(View.VISIBLE);
                populateLargeAdmobContentAdView(nativeContentAd, adView);
                break;
        }
        adView.setNativeAd(nativeContentAd);
    }

    /**
     * Builds on the small layout's assets, then adds the headline, media and logo views.
     */
    private static void populateLargeAdmobContentAdView(NativeContentAd nativeContentAd, NativeContentAdView adView) {
        populateSmallAdmobContentAdView(nativeContentAd, adView);
        adView.setHeadlineView(adView.findViewById(R.id.tvHeader));
        // A ViewStub is inflated on first use and then removed from the hierarchy, so a view that
        // is bound again finds the media view by mvAdmobImage instead.
        MediaView mediaView = adView.findViewById(R.id.mvAdmobImageStub) != null ? (MediaView) ((ViewStub) adView.findViewById(R.id.mvAdmobImageStub)).inflate() : (MediaView) adView.findViewById(R.id.mvAdmobImage);
        adView.setMediaView(mediaView);
        adView.setLogoView(adView.findViewById(R.id.ivLogo));

        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
    }

    /**
     * The headline is shown in the advertiser view. With a logo, the logo is shown and the text is
     * placed after it. Without one, the logo view is GONE and the text is aligned to the parent's
     * start edge.
     */
    private static void populateSmallAdmobContentAdView(NativeContentAd nativeContentAd, NativeContentAdView adView) {
        adView.setAdvertiserView(adView.findViewById(R.id.tvBottomMain));
        adView.setCallToActionView(adView.findViewById(R.id.btnAction));
        adView.setBodyView(adView.findViewById(R.id.tvDescription));
        adView.setLogoView(adView.findViewById(R.id.ivLogo));

        ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());

        com.google.android.gms.ads.formats.NativeAd.Image icon = nativeContentAd.getLogo();
        ImageView logoImageView = (ImageView) adView.getLogoView();
        // Whether a logo is present decides both its visibility and the layout rules applied in
        // placeAdmobBodyAndAdvertiser.
        boolean setBodyMargin = icon != null;
        if (setBodyMargin) {
            logoImageView.setImageDrawable(icon.getDrawable());
            logoImageView.setVisibility(View.VISIBLE);
        } else {
            logoImageView.setVisibility(View.GONE);
        }

        placeAdmobBodyAndAdvertiser(adView, setBodyMargin);
    }

    /**
     * Follows the same flow as populateAdmobContentAdView for app install ads, again binding the
     * ad only after the views are set.
     */
    public static void populateAdmobInstallAdView(NativeAppInstallAd nativeAppInstallAd, NativeAppInstallAdView adView, AdMobNativeAd adType) {
        switch (adType) {
            case SMALL:
                adView.findViewById(R.id.small_ad_attribution_container).setVisibility(View.VISIBLE);
                populateSmallAdmobInstallAdView(nativeAppInstallAd, adView);
                break;
            case LARGE:
                adView.findViewById(R.id.large_ad_attribution_container).setVisibility(View.VISIBLE);
                populateLargeAdmobInstallAdView(nativeAppInstallAd, adView);
                break;
        }
        adView.setNativeAd(nativeAppInstallAd);
    }

    /**
     * The store text goes into the tvHeader view. Store and price are each shown only when
     * non-empty; the price view is first made visible and may then be hidden again below.
     */
    private static void populateLargeAdmobInstallAdView(NativeAppInstallAd nativeAppInstallAd, NativeAppInstallAdView adView) {
        populateSmallAdmobInstallAdView(nativeAppInstallAd, adView);
        MediaView mediaView = adView.findViewById(R.id.mvAdmobImageStub) != null ? (MediaView) ((ViewStub) adView.findViewById(R.id.mvAdmobImageStub)).inflate() : (MediaView) adView.findViewById(R.id.mvAdmobImage);

        adView.setMediaView(mediaView);
        adView.setStoreView(adView.findViewById(R.id.tvHeader));
        View priceView = adView.findViewById(R.id.tvPrice);
        priceView.setVisibility(View.VISIBLE);
        adView.setPriceView(priceView);

        CharSequence store = nativeAppInstallAd.getStore();
        CharSequence price = nativeAppInstallAd.getPrice();
        if (store != null && !store.toString().isEmpty()) {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(store);
        } else adView.getStoreView().setVisibility(View.GONE);

        if (price != null && !price.toString().isEmpty()) {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(price);
        } else adView.getPriceView().setVisibility(View.GONE);
    }

    /**
     * The headline goes into tvBottomMain, the view the content ad uses for its advertiser line,
     * so both formats show their main title in the same layout position.
     */
    private static void populateSmallAdmobInstallAdView(NativeAppInstallAd nativeAppInstallAd, NativeAppInstallAdView adView) {
        adView.setCallToActionView(adView.findViewById(R.id.btnAction));
        adView.setBodyView(adView.findViewById(R.id.tvDescription));
        adView.setIconView(adView.findViewById(R.id.ivLogo));
        adView.setHeadlineView(adView.findViewById(R.id.tvBottomMain));

        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());
    }

    /**
     * Positions the title and body relative to the logo. addRule with 0 removes that rule, so with
     * a logo the parent-start alignment is cleared and END_OF the logo is set; without a logo both
     * align to the parent's start. API 17 and later use start and end rules, which follow
     * right-to-left layouts, and older versions use left and right. The changed params are set
     * back on the views so the new rules take effect.
     */
    private static void placeAdmobBodyAndAdvertiser(NativeContentAdView view, boolean setBodyMargin) {
        RelativeLayout.LayoutParams bodyLayoutParams = (RelativeLayout.LayoutParams) view.getBodyView().getLayoutParams();
        RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) view.getAdvertiserView().getLayoutParams();
        if (setBodyMargin) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
                bodyLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, 0);

                titleLayoutParams.addRule(RelativeLayout.END_OF, R.id.ivLogo);
                bodyLayoutParams.addRule(RelativeLayout.END_OF, R.id.ivLogo);
            } else {
                titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                bodyLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);

                titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.ivLogo);
                bodyLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.ivLogo);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                bodyLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            } else {
                titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                bodyLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
        }

        view.getBodyView().setLayoutParams(bodyLayoutParams);
        view.getAdvertiserView().setLayoutParams(titleLayoutParams);
    }

    /**
     * Existing children are removed first, so each load replaces whatever ad the container held.
     * The container is made visible in case it was hidden.
     */
    private static void insertView(ViewGroup advContainer, View adView) {
        advContainer.setVisibility(View.VISIBLE);
        advContainer.removeAllViews();
        ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        advContainer.addView(adView, layoutParams);
    }

    /**
     * Width MATCH_PARENT is -1, which AdSize treats as full width. The height comes from
     * getAdmobNativeHeight, so a 0 height with an unknown type gives a height of 0.
     */
    @NonNull
    private static AdSize getAdMobNativeAdArticleSize(String type, int height) {
        int adHeight = getAdmobNativeHeight(type, height);
        return new AdSize(ViewGroup.LayoutParams.MATCH_PARENT, adHeight);
    }

    /**
     * Defaults to HEIGHT_300, and any nonzero height gives HEIGHT_300 whatever its value. Only for
     * height 0 does type pick a size: "small" gives HEIGHT_100, "medium" gives HEIGHT_120, and
     * anything else gives HEIGHT_300. Example: ("small", 0) gives HEIGHT_100 and therefore the
     * small layout in getFacebookAdView, while ("small", 250) gives HEIGHT_300 and the large
     * layout.
     */
    public static NativeAdView.Type getFacebookNativeHeight(String type, int height) {
        NativeAdView.Type adHeight = NativeAdView.Type.HEIGHT_300;
        if (height == 0) {
            if (type.equals("small")) {
                adHeight = NativeAdView.Type.HEIGHT_100;
            } else if (type.equals("medium")) {
                adHeight = NativeAdView.Type.HEIGHT_120;
            } else if (type.equals("large")) {
                adHeight = NativeAdView.Type.HEIGHT_300;
            }
        }
        return adHeight;
    }

    /**
     * Dispatches on the stored platform name. An unknown name logs a non-fatal exception to
     * Crashlytics and loads nothing, so the target never receives loadFinished.
     */
    public static void loadBanner(String platformName, String bannerId, AdPlace target, EventsTracker.AdPosition adPosition) {
        if (BaseApplication.shouldDisableAllKindOfAds())
            return;
        if (platformName.equals(AdPlatform.ADMOB.getSharedPreferencesName())) {
            loadAdMobBanner(bannerId, target, adPosition);
        } else if (platformName.equals(AdPlatform.FB.getSharedPreferencesName())) {
            loadFbBanner(bannerId, target, adPosition);
        } else if (platformName.equals(AdPlatform.GDFP.getSharedPreferencesName())) {
            loadGdfpBanner(bannerId, target);
        } else {
            Crashlytics.logException(new Exception("No banner with this platform. Platform = " + platformName));
        }
    }

    /**
     * Requests either a content ad or an app install native ad for the unit. Whichever format
     * arrives is inflated from the layout selected by type, filled, and placed into the container
     * through insertView. An unknown type falls back to the SMALL layouts. The AdListener reports
     * FAIL or SUCCESS and counts onAdOpened as a native click.
     */
    public static void loadAdmobAdvancedNativeAd(Context context, final AdPlace target, final String bannerResourceId, final EventsTracker.AdPosition adPosition, String type) {
        ViewGroup advContainer = target.getAdContainer();

        final AdMobNativeAd adMobNativeAd = AdMobNativeAd.getByType(type);

        AdLoader adLoader = new AdLoader.Builder(context, bannerResourceId)
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                        NativeContentAdView adView = (NativeContentAdView) LayoutInflater.from(context)
                                .inflate(AdMobNativeAd.getByType(type).getContentLayoutId(), null);
                        populateAdmobContentAdView(nativeContentAd, adView, adMobNativeAd);
                        insertView(advContainer, adView);
                    }
                })
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                        NativeAppInstallAdView adView = (NativeAppInstallAdView) LayoutInflater.from(context)
                                .inflate(AdMobNativeAd.getByType(type).getInstallLayoutId(), null);
                        populateAdmobInstallAdView(nativeAppInstallAd, adView, adMobNativeAd);
                        insertView(advContainer, adView);
                    }
                }).withAdListener(new com.google.android.gms.ads.AdListener() {

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        target.loadFinished(AdPlace.LoadStatus.FAIL);
                    }

                    @Override
                    public void onAdOpened() {
                        EventsTracker.getTracker().trackAdClicked(EventsTracker.AdFormat.NATIVE, adPosition, bannerResourceId);
                    }

                    @Override
                    public void onAdLoaded() {
                        target.loadFinished(AdPlace.LoadStatus.SUCCESS);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads a smart-banner GDFP ad into the target with the application context. The container's
     * layout params are set to match-parent width and wrap-content height before the view is
     * added, so the container must already have layout params. Clicks are not tracked on this
     * path.
     */
    private static void loadGdfpBanner(String bannerId, final AdPlace target) {
        final PublisherAdView mPublisherAdView = new PublisherAdView(BaseApplication.getContext());
        mPublisherAdView.setAdSizes(AdSize.SMART_BANNER);
        mPublisherAdView.setAdUnitId(bannerId);
        ViewGroup.LayoutParams layoutParams = target.getAdContainer().getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        target.getAdContainer().setLayoutParams(layoutParams);
        mPublisherAdView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                target.loadFinished(AdPlace.LoadStatus.FAIL);
            }

            @Override
            public void onAdLoaded() {
                target.loadFinished(AdPlace.LoadStatus.SUCCESS);
            }
        });
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        mPublisherAdView.loadAd(adRequest);
        target.getAdContainer().addView(mPublisherAdView);
    }

    /**
     * Uses a PublisherAdView with a smart banner and the application context. The view is added to
     * the container immediately, the listener reports load results, and an opened ad counts as a
     * BANNER click for the unit.
     */
    public static void loadAdMobBanner(String bannerAdUnitId, final AdPlace targetView, final EventsTracker.AdPosition adPosition) {
        if (BaseApplication.shouldDisableAllKindOfAds())
            return;
        PublisherAdView adView = new PublisherAdView(BaseApplication.getContext());
        adView.setAdUnitId(bannerAdUnitId);
        adView.setAdSizes(AdSize.SMART_BANNER);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                targetView.loadFinished(AdPlace.LoadStatus.FAIL);
            }

            @Override
            public void onAdLoaded() {
                targetView.loadFinished(AdPlace.LoadStatus.SUCCESS);
            }

            @Override
            public void onAdOpened() {
                EventsTracker.getTracker().trackAdClicked(EventsTracker.AdFormat.BANNER, adPosition, bannerAdUnitId);
            }
        });

        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        adView.loadAd(adRequest);
        targetView.getAdContainer().addView(adView);
    }

    /**
     * The Facebook banner height is 90 on tablets and 50 on phones. The view is added to the
     * container before loadAd, and the listener reports the result and tracks clicks.
     */
    public static void loadFbBanner(final String bannerID, final AdPlace adTarget, final EventsTracker.AdPosition adPosition) {
        com.facebook.ads.AdSize fbAdSize = Utils.isTablet(BaseApplication.getContext()) ? com.facebook.ads.AdSize.BANNER_HEIGHT_90 : com.facebook.ads.AdSize.BANNER_HEIGHT_50;

        final AdView adView = new AdView(BaseApplication.getContext(), bannerID, fbAdSize);
        adTarget.getAdContainer().addView(adView);
        adView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                adTarget.loadFinished(AdPlace.LoadStatus.FAIL);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                adTarget.loadFinished(AdPlace.LoadStatus.SUCCESS);
            }

            @Override
            public void onAdClicked(Ad ad) {
                EventsTracker.getTracker().trackAdClicked(EventsTracker.AdFormat.BANNER, adPosition, bannerID);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                //empty
            }
        });
        // Request an ad
        adView.loadAd();
    }

    /**
     * The category_filter string resource turns filtering on; an empty value or "all" means every
     * category is shown.
     */
    public static boolean isCategoryFilterSet(Context context) {
        String categoryFilterString = context.getResources().getString(R.string.category_filter);
        return categoryFilterString.length() != 0 &&
                !categoryFilterString.equals("all");
    }

    /**
     * Returns set of CategoryIds if list of categories is passed.
     * Otherwise returns ids in filter
     *
     * @param list of categories
     * @return category id set
     */
    public static Set<String> categoryIdsInFilter(Context context, List<Category> list) {

        Set<String> idsSet = new HashSet<>();

        String categoryFilterString = context.getResources().getString(R.string.category_filter);

        // Without a filter the set is just {"all"}, whatever list is passed, so callers have to
        // treat that entry as a marker rather than an id.
        if (categoryFilterString.length() == 0 ||
                categoryFilterString.equals("all")) {
            idsSet.add("all");
            return idsSet;
        }

        // With no list, the raw comma-separated entries are returned untrimmed, so "3, news" gives
        // "3" and " news".
        if (list == null) {
            String filterIds[] = categoryFilterString.split(",");
            for (int i = 0; i < filterIds.length; i++) {
                idsSet.add(filterIds[i]);
            }
            return idsSet;
        }

        // With a list, only categories matching by id or slug are kept, and they are returned as
        // ids. For filter "3,news" and categories (id 3), (id 7, slug news) and (id 9), the set is
        // {"3", "7"}.
        for (int i = 0; i < list.size(); i++) {
            Category category = list.get(i);
            if (isCategoryInFilter(context, category)) {
                idsSet.add(String.valueOf(category.getId()));
            }
        }

        return idsSet;
    }
    /**
     * A category passes when no filter is set, or when any trimmed filter entry equals its numeric
     * id as text or exactly equals its slug. For "5, sports", a category with id 5 or slug
     * "sports" passes.
     */
    public static boolean isCategoryInFilter(Context context, Category category) {
        String categoryFilterString = context.getResources().getString(R.string.category_filter);

        if (categoryFilterString.length() == 0 ||
                categoryFilterString.equals("all")) {
            return true;

        } else {
            String filterIds[] = categoryFilterString.split(",");

            for (int i = 0; i < filterIds.length; i++) {
                if (String.valueOf(category.getId()).equals(filterIds[i].trim()) ||
                        category.getSlug().equals(filterIds[i].trim())) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Pairs each size name with the content and app install layouts used by
     * loadAdmobAdvancedNativeAd; getByType maps the stored type text to a constant.
     */
    public enum AdMobNativeAd {
        SMALL(R.layout.item_admob_native_ad_small_content, R.layout.item_admob_native_ad_small_app_install, "small"),
        LARGE(R.layout.item_admob_native_ad_large_content, R.layout.item_admob_native_ad_large_app_install, "large");

        private int contentLayoutId;
        private int installLayoutId;
        private String type;

        AdMobNativeAd(int contentLayout, int appInstallLayout, String type) {
            contentLayoutId = contentLayout;
            installLayoutId = appInstallLayout;
            this.type = type;
        }


        public int getContentLayoutId() {
            return contentLayoutId;
        }

        public int getInstallLayoutId() {
            return installLayoutId;
        }

        /**
         * Matches the type text exactly. null, "medium" or any other unmatched value falls back to
         * SMALL.
         */
        public static AdMobNativeAd getByType(String type) {
            AdMobNativeAd result = null;
            for (AdMobNativeAd ad : AdMobNativeAd.values()) {
                if (ad.type.equals(type)) {
                    result = ad;
                }
            }
            if (result == null) {
                result = SMALL;
            }
            return result;
        }
    }

    /**
     * Turns a loosely typed JSON flag into a boolean. true, Integer 1 and the string "1" give
     * true. Any other string, including "true", and any other Integer give false rather than the
     * default. Only an absent key, JSON null, or another value type such as a decimal number keeps
     * defaultValue. object must not be null.
     */
    private static boolean getBooleanValue(JSONObject object, String key, boolean defaultValue) {
        boolean result = defaultValue;
        Object value = object.opt(key);
        if (value != null) {
            if (value instanceof Boolean) {
                result = (Boolean) value;
            } else if (value instanceof Integer) {
                result = (Integer) value == 1;
            } else if (value instanceof String) {
                result = value.equals("1");
            }
        }
        return result;
    }

    /**
     * Returns defaultValue and logs to Crashlytics when the stored value cannot be read as a
     * boolean, for example when the key holds another type. The int and string getters below
     * follow the same pattern.
     */
    public static boolean getBooleanPreference(SharedPreferences sharedPref, String key, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            result = sharedPref.getBoolean(key, result);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return result;
    }

    public static int getIntPreference(SharedPreferences sharedPref, String key, int defaultValue) {
        int result = defaultValue;
        try {
            result = sharedPref.getInt(key, result);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return result;
    }

    public static String getStringPreference(SharedPreferences sharedPref, String key, String defaultValue) {
        String result = defaultValue;
        try {
            result = sharedPref.getString(key, result);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes value only when the key is absent or holds a different value, returning true for a
     * write and false when nothing changed. value must be a Boolean, Integer or String matching
     * the type tag, or the cast throws ClassCastException. Example: with enable_dates stored as
     * false, a BOOL call with true writes true and returns true, and the same call again returns
     * false. An unknown tag writes nothing but still returns true. apply makes each write visible
     * in memory at once and saves it asynchronously.
     */
    public static boolean checkDifferenceAndPut(SharedPreferences sharedPref, String type, String key, Object value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        if (type.equals(CONFIG_TYPE_BOOL)) {
            if (sharedPref.contains(key)) {
                // If the key holds another type, the getter logs and returns its fallback, and the
                // comparison against that fallback decides the outcome. A string stored under a
                // boolean key reads as false, so writing false is skipped and writing true
                // replaces it.
                boolean value_old = getBooleanPreference(sharedPref, key, false);

                if ((Boolean) value == value_old) {
                    return false;
                }
            }
            editor.putBoolean(key, (Boolean) value);
        } else if (type.equals(CONFIG_TYPE_INT)) {
            if (sharedPref.contains(key)) {
                int value_old = getIntPreference(sharedPref, key, 0);

                if ((Integer) value == value_old) {
                    return false;
                }
            }
            editor.putInt(key, (Integer) value);
        } else if (type.equals(CONFIG_TYPE_STRING)) {
            if (sharedPref.contains(key)) {
                String value_old = getStringPreference(sharedPref, key, "");

                // equals is called on the new value, so value must not be null when the key
                // already exists.
                if (value.equals(value_old)) {
                    return false;
                }
            }
            editor.putString(key, (String) value);
        }
        editor.apply();

        return true;
    }

    public static boolean getSettings(final Context context) {

        JSONObject jsonObject = null;
        try {
            URL url = new URL(SettingsUtils.getConfigUrl());

            // FirebasePerfUrlConnection.instrument wraps the connection so Firebase Performance
            // records it.
            HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            InputStream inputStream;
            // A non-200 response is still read, from the error stream, and is parsed if it is
            // JSON. getErrorStream can return null, which leaves data null.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
            } else {
                inputStream = urlConnection.getErrorStream();
            }


            String data = null;
            if (inputStream != null) {
                data = readStream(inputStream);
                inputStream.close();
            }
            urlConnection.disconnect();

            // If the download or parse fails, jsonObject stays null. The first use of jsonObject
            // below then throws, and the outer catch ends the run; by then plugin_version may
            // already have been stored.
            if (data != null) {
                jsonObject = new JSONObject(data);
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        boolean isChanged = false;
        try {
            // Writes go to the same named preferences file that the navigation getters read from.
            SharedPreferences settings = context.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // The root URL is the stored root_url, or the root_url resource when none is stored,
            // with the plugin path appended. getPluginVersion's result is stored as a string.
            String url = getStringPreference(settings, "root_url", BaseApplication.getContext().getString(R.string.root_url)) + SettingsUtils.getPluginUrl();
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "plugin_version", new ZalverelAPI().getPluginVersion(url)) || isChanged;

            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "enable_dates", getBooleanValue(jsonObject, "enable_dates", false)) || isChanged;

            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "enable_featured_images", getBooleanValue(jsonObject, "enable_featured_images", false)) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "enable_hierarchical_pages", getBooleanValue(jsonObject, "enable_hierarchical_pages", false)) || isChanged;

            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "original_size_image_list", getBooleanValue(jsonObject, "original_size_image_list", false)) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "original_size_featured_image", getBooleanValue(jsonObject, "original_size_featured_image", false)) || isChanged;

            String homePageTypeString = jsonObject.optString("home_page_type");
            // Anything other than "page" or "url", including a missing key, becomes LIST. The
            // enum's identifier (0, 1 or 2) is what gets stored, and identifierToHomepageType
            // turns it back into the enum.
            HomePageType homePageType = homePageTypeString.equals("page") ? HomePageType.PAGE : homePageTypeString.equals("url") ? HomePageType.URL : HomePageType.LIST;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "home_page_type", homePageType.getIdentifier()) || isChanged;

            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "home_page_full", getBooleanValue(jsonObject, "home_page_full", false)) || isChanged;

            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "show_article_list_menu_item", getBooleanValue(jsonObject, "show_article_list_menu_item", false)) || isChanged;

            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "welcome_screen_url", jsonObject.optString("welcome_screen_url")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "home_page_url", jsonObject.optString("home_page_url")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "home_page_id", jsonObject.optInt("home_page_id")) || isChanged;

            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "general_settings_enabled", getBooleanValue(jsonObject, "general_settings_enabled", false)) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "general_settings", jsonObject.optString("general_settings")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "settings_title_color", jsonObject.optString("settings_title_color")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "settings_active_switch_color", jsonObject.optString("settings_active_switch_color")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "settings_inactive_switch_color", jsonObject.optString("settings_inactive_switch_color")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "settings_active_switch_background_color", jsonObject.optString("settings_active_switch_background_color")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "settings_inactive_switch_background_color", jsonObject.optString("settings_inactive_switch_background_color")) || isChanged;

            String articleListMenuTitle;
            articleListMenuTitle = jsonObject.optString("article_list_menu_item_title");
            // An empty title falls back to Config.ARTICLES before it is stored.
            if (articleListMenuTitle.length() == 0)
                articleListMenuTitle = Config.ARTICLES;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "article_list_menu_item_title", articleListMenuTitle) || isChanged;

            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "show_favorites", getBooleanValue(jsonObject, "show_favorites", false)) || isChanged;

            // These two values are written straight through the editor, so changes to them never
            // set isChanged.
            editor.putString("google-tracking-id", jsonObject.optString("google-tracking-id"));
            editor.putBoolean("rtl_text_enable", getBooleanValue(jsonObject, "rtl_text_enable", false));

            // apply saves this timestamp together with the two puts above.
            editor.putLong("settings_update_time", Calendar.getInstance().getTimeInMillis()).apply();

            editor.commit();
            // Analytics is activated only after google-tracking-id has been written.
            EventsTracker.getTracker().activateAnalytics();

            // This flag defaults to true when absent, unlike most flags here.
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "show-android-cat-tabs", getBooleanValue(jsonObject, "show-android-cat-tabs", true)) || isChanged;

            JSONObject interfaceColorsJSON = jsonObject.optJSONObject("interface_colors");
            // A missing interface_colors object leaves the three stored colors unchanged.
            if (interfaceColorsJSON != null) {
                isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "navigation_bar_background", interfaceColorsJSON.optString("navigation_bar_background", "")) || isChanged;
                isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "navigation_bar_text", interfaceColorsJSON.optString("navigation_bar_text", "")) || isChanged;
                isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "navigation_bar_button_text", interfaceColorsJSON.optString("navigation_bar_button_text", "")) || isChanged;
            }

            // list_type defaults to "web" when missing.
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "list_type", jsonObject.optString("list_type", "web")) || isChanged;

            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "horizontal_navigation_enabled", getBooleanValue(jsonObject, "horizontal_navigation_enabled", false)) || isChanged;

            JSONArray horizontalNavigationJSON = jsonObject.optJSONArray("horizontal_navigation");

            isChanged = saveHorizontalNavigation(horizontalNavigationJSON, isChanged, settings);

            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "tabbed_navigation_enabled", getBooleanValue(jsonObject, "tabbed_navigation_enabled", false)) || isChanged;

            // If tabbed_navigation is absent, optJSONObject returns null and the first use throws.
            // The empty catch then skips the tab settings without ending the whole run.
            try {
                JSONObject tabbedNavigationJSON = jsonObject.optJSONObject("tabbed_navigation");

                isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_background_color", tabbedNavigationJSON.optString("background_color", "")) || isChanged;

                isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_inactive_icon_color", tabbedNavigationJSON.optString("inactive_icon_color", "")) || isChanged;

                isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "tabbed_navigation_active_icon_color", tabbedNavigationJSON.optString("active_icon_color", "")) || isChanged;

                JSONArray tabbedNavigationArrayJSON = tabbedNavigationJSON.optJSONArray("tabs");

                isChanged = saveTabbedNavigation(tabbedNavigationArrayJSON, isChanged, settings);
            } catch (Exception e) {
            }


            JSONObject interfaceImagesJSON = jsonObject.optJSONObject("interface_images");
            if (interfaceImagesJSON != null) {
                isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "navigation_bar_logo", interfaceImagesJSON.optString("navigation_bar_logo", "")) || isChanged;
            }


            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "privacy_policy_url", jsonObject.optString("privacy_policy_url")) || isChanged;

            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_admob_app_id", jsonObject.optString("android_admob_app_id")) || isChanged;

            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "advertising_platform", jsonObject.optString("advertising_platform")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_phone_banner_unit_id", jsonObject.optString("android_phone_banner_unit_id")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_tablet_banner_unit_id", jsonObject.optString("android_tablet_banner_unit_id")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_banner_position", jsonObject.optString("android_banner_position")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_interstitial_unit_id", jsonObject.optString("android_interstitial_unit_id")) || isChanged;
            // Ad intervals and heights default to 0 when missing, and the native height helpers
            // treat a 0 height as "use the type's default".
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "android_interstitial_interval", jsonObject.optInt("android_interstitial_interval", 0)) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_native_ad_unit_id", jsonObject.optString("android_native_ad_unit_id", "")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "android_native_ad_interval", jsonObject.optInt("android_native_ad_interval", 0)) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_native_ad_type", jsonObject.optString("android_native_ad_type", "")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "android_native_ad_height", jsonObject.optInt("android_native_ad_height", 0)) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_native_ad_article_unit_id", jsonObject.optString("android_native_ad_article_unit_id", "")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_native_ad_article_position", jsonObject.optString("android_native_ad_article_position", "")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_native_ad_article_type", jsonObject.optString("android_native_ad_article_type", "")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "android_native_ad_article_height", jsonObject.optInt("android_native_ad_article_height", 0)) || isChanged;

            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_banner_position", jsonObject.optString("android_banner_position")) || isChanged;

            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "show_excerpts", getBooleanValue(jsonObject, "show_excerpts", false)) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "show_custom_field", getBooleanValue(jsonObject, "show_custom_field", false)) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "show_comments_count", getBooleanValue(jsonObject, "show_comments_count", true)) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "lock_orientation", getBooleanValue(jsonObject, "lock_orientation", false)) || isChanged;
            // From here through webview_css the results are discarded, so these keys are saved but
            // never make getSettings return true.
            checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "copyright_string", jsonObject.optString("copyright_string"));

            checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "contact_email", jsonObject.optString("contact_email"));
            checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "show_contact_email", getBooleanValue(jsonObject, "show_contact_email", true));
            checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_name", jsonObject.optString("app_name"));
            checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "comments_system", jsonObject.optString("comments_system"));
            checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "datetype", jsonObject.optString("datetype"));
            checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "dateformat", jsonObject.optString("dateformat"));
            checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "timezone", jsonObject.optString("timezone"));
            checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "disqus_shortname", jsonObject.optString("disqus_shortname"));
            checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "list_format", jsonObject.optString("list_format"));
            checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "followimagelinks", getBooleanValue(jsonObject, "followimagelinks", true));
            checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "webview_js", jsonObject.optString("webview_js"));
            checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "webview_css", jsonObject.optString("webview_css"));
            // These defaults come from app resources, so a missing key stores the built-in value
            // rather than false.
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "AlignCompactImageTop", getBooleanValue(jsonObject, "AlignCompactImageTop", context.getResources().getBoolean(R.bool.AlignCompactImageTop))) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "show_rating_prompt", getBooleanValue(jsonObject, "show_rating_prompt", context.getResources().getBoolean(R.bool.show_rate_me))) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "days_interval_rating_prompt", jsonObject.optInt("days_interval_rating_prompt", context.getResources().getInteger(R.integer.rateme_launches_initial))) || isChanged;

            // A missing login_settings object resets every login key; see saveLoginSettings.
            isChanged = saveLoginSettings(jsonObject.optJSONObject("login_settings"), isChanged, settings);

            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "hamburger_navigation_enabled", getBooleanValue(jsonObject, "hamburger_navigation_enabled", false)) || isChanged;

            // The empty catch keeps a malformed hamburger array from stopping the remaining
            // settings. Items written before the bad element stay saved.
            try {
                JSONArray hamburgerNavigationJSON = jsonObject.optJSONArray("hamburger_navigation");
                isChanged = saveHamburgerNavigationSettings(hamburgerNavigationJSON, isChanged, settings);
            } catch (Exception e) {
            }

            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "push_notification_settings_enabled", getBooleanValue(jsonObject, "push_notification_settings_enabled", false)) || isChanged;
            // Same guard for push notification entries: a failure here skips only the rest of this
            // list.
            try {
                JSONArray pushNotificationJSON = jsonObject.optJSONArray("push_notification_settings");
                isChanged = savePushNotificationSettings(pushNotificationJSON, isChanged, settings);
            } catch (Exception e) {
            }

            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "app_subscription_enabled", getBooleanValue(jsonObject, "app_subscription_enabled", context.getResources().getBoolean(R.bool.default_app_subscription_enabled))) || isChanged;
            // getString throws JSONException when a subscription key is missing. The outer catch
            // then ends the run, so this call does not set are_settings_loaded.
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_subscription_android_in_app_purchase_id", jsonObject.getString("app_subscription_android_in_app_purchase_id")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_subscription_logo", jsonObject.getString("app_subscription_logo")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_subscription_background_color", jsonObject.getString("app_subscription_background_color")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_subscription_title", jsonObject.getString("app_subscription_title")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_subscription_description", jsonObject.getString("app_subscription_description")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_subscription_call_to_action_color", jsonObject.getString("app_subscription_call_to_action_color")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_subscription_btn_title", jsonObject.getString("app_subscription_btn_title")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_subscription_btn_description", jsonObject.getString("app_subscription_btn_description")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_subscription_btn_text_color", jsonObject.getString("app_subscription_btn_text_color")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_subscription_btn_background_color", jsonObject.getString("app_subscription_btn_background_color")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_subscription_small_description", jsonObject.getString("app_subscription_small_description")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_subscription_small_description_color", jsonObject.getString("app_subscription_small_description_color")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_subscription_close_btn_color", jsonObject.getString("app_subscription_close_btn_color")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_subscription_trial_btn_title", jsonObject.getString("app_subscription_trial_btn_title")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_subscription_trial_btn_description", jsonObject.getString("app_subscription_trial_btn_description")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_subscriptions_subscribe_link_text", jsonObject.getString("app_subscriptions_subscribe_link_text")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_subscriptions_manage_subscription_link_text", jsonObject.getString("app_subscriptions_manage_subscription_link_text")) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "android_interstitial_app_subscription_show", getBooleanValue(jsonObject, "android_interstitial_app_subscription_show", context.getResources().getBoolean(R.bool.default_app_subscription_show_interstitial_ads))) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "android_native_ad_app_subscription_show", getBooleanValue(jsonObject, "android_native_ad_app_subscription_show", context.getResources().getBoolean(R.bool.default_app_subscription_show_native_list_ads))) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "android_native_ad_article_app_subscription_show", getBooleanValue(jsonObject, "android_native_ad_article_app_subscription_show", context.getResources().getBoolean(R.bool.default_app_subscription_show_native_article_ads))) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "android_phone_banner_app_subscription_show", getBooleanValue(jsonObject, "android_phone_banner_app_subscription_show", context.getResources().getBoolean(R.bool.default_app_subscription_show_native_article_ads))) || isChanged;
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "android_tablet_banner_app_subscription_show", getBooleanValue(jsonObject, "android_tablet_banner_app_subscription_show", context.getResources().getBoolean(R.bool.default_app_subscription_show_native_article_ads))) || isChanged;

            // Written last, so it becomes true only when a run reaches the end without an
            // exception. Nothing here ever writes false.
            isChanged = checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "are_settings_loaded", true) || isChanged;
        } catch (Exception e) {
            // Exceptions here are only printed, not sent to Crashlytics. Changes made before the
            // failure are still reported through isChanged.
            e.printStackTrace();
        }

        return isChanged;
    }

    /**
     * Joins all lines without separators, so "a\nb" comes back as "ab"; that suits JSON but alters
     * multi-line text. InputStreamReader uses the platform default charset. An IOException returns
     * whatever was read so far. Closing is left to the caller, as getSettings does with its input
     * stream.
     */
    public static String readStream(InputStream in) {
        BufferedReader reader = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }

    /**
     * Builds a form-urlencoded string, UTF-8 encoding each key and value. {"q": "a b", "n": "1&2"}
     * gives q=a+b&n=1%262, with the pairs in HashMap iteration order, which is unspecified.
     */
    public static String getDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * One horizontal menu entry rebuilt from flat preference keys, where missing keys read as "".
     * The two constructors read the top-level key scheme and the per-tab scheme written by
     * saveTabbedNavigation.
     */
    public static class HorizontalNavigation {
        public String label;
        public String type;
        public String link;
        public String endpoint_url;
        public String slug;
        public String id;

        HorizontalNavigation(Integer indexMenu, SharedPreferences settings) {
            this.label = settings.getString("horizontal_navigation_" + indexMenu + "_label", "");
            this.type = settings.getString("horizontal_navigation_" + indexMenu + "_type", "");
            this.link = settings.getString("horizontal_navigation_" + indexMenu + "_link", "");
            this.endpoint_url = settings.getString("horizontal_navigation_" + indexMenu + "_endpoint_url", "");
            this.slug = settings.getString("horizontal_navigation_" + indexMenu + "_slug", "");
            this.id = settings.getString("horizontal_navigation_" + indexMenu + "_id", "");
        }

        /**
         * Reads item j of tab i. For example, tabbed_navigation_2_horizontal_tab_0_label is the
         * first item of tab 2, which is the generated custom_link entry when that tab has a url.
         */
        HorizontalNavigation(Integer indexTab, Integer indexMenu, SharedPreferences settings) {
            this.label = settings.getString("tabbed_navigation_" + indexTab + "_horizontal_tab_" + indexMenu + "_label", "");
            this.type = settings.getString("tabbed_navigation_" + indexTab + "_horizontal_tab_" + indexMenu + "_type", "");
            this.link = settings.getString("tabbed_navigation_" + indexTab + "_horizontal_tab_" + indexMenu + "_link", "");
            this.endpoint_url = settings.getString("tabbed_navigation_" + indexTab + "_horizontal_tab_" + indexMenu + "_endpoint_url", "");
            this.slug = settings.getString("tabbed_navigation_" + indexTab + "_horizontal_tab_" + indexMenu + "_slug", "");
            this.id = settings.getString("tabbed_navigation_" + indexTab + "_horizontal_tab_" + indexMenu + "_id", "");
        }
    }

    /**
     * An entry read from hamburger_navigation_ keys. method reads opening_method and is "native"
     * only when that key was never stored, because saving stores "" for a missing value.
     */
    public static class HamburgerNavigation {
        public String label;
        public String type;
        public String link;
        public String endpoint_url;
        public String slug;
        public String id;
        public String method;

        public HamburgerNavigation(Integer indexMenu, SharedPreferences settings) {
            this.label = settings.getString("hamburger_navigation_" + indexMenu + "_label", "");
            this.type = settings.getString("hamburger_navigation_" + indexMenu + "_type", "");
            this.link = settings.getString("hamburger_navigation_" + indexMenu + "_link", "");
            this.endpoint_url = settings.getString("hamburger_navigation_" + indexMenu + "_endpoint_url", "");
            this.slug = settings.getString("hamburger_navigation_" + indexMenu + "_slug", "");
            this.id = settings.getString("hamburger_navigation_" + indexMenu + "_id", "");
            this.method = settings.getString("hamburger_navigation_" + indexMenu + "_opening_method", "native");
        }
    }

    /**
     * Label and tag for one push entry, read from push_notification_<i>_ keys with "" defaults.
     */
    public static class PushNotification {
        public String label;
        public String tag;

        PushNotification(Integer indexMenu, SharedPreferences settings) {
            this.label = settings.getString("push_notification_" + indexMenu + "_label", "");
            this.tag = settings.getString("push_notification_" + indexMenu + "_tag", "");
        }
    }

    /**
     * id is the tab's position in the saved list, not the config's taxonomy_id, which this class
     * does not read. Sub-items are loaded eagerly, using the per-tab size key.
     */
    public static class TabbedNavigation {
        public boolean enabled;
        public String label;
        public String icon_font;
        public String icon_font_name;
        public String icon_url;
        public String type;
        public String url;
        public String endpoint_url;
        public String first_item_label;
        public Integer id;
        public List<HorizontalNavigation> horizontalNavigationList;

        TabbedNavigation(Integer index, SharedPreferences settings) {
            horizontalNavigationList = new ArrayList<HorizontalNavigation>();
            this.id = index;
            this.enabled = settings.getBoolean("tabbed_navigation_" + index + "_enabled", false);
            this.label = settings.getString("tabbed_navigation_" + index + "_label", "");
            this.icon_font = settings.getString("tabbed_navigation_" + index + "_icon_font", "");
            this.icon_font_name = settings.getString("tabbed_navigation_" + index + "_icon_font_name", "");
            this.icon_url = settings.getString("tabbed_navigation_" + index + "_icon_url", "");
            this.type = settings.getString("tabbed_navigation_" + index + "_type", "");
            this.url = settings.getString("tabbed_navigation_" + index + "_url", "");
            this.endpoint_url = settings.getString("tabbed_navigation_" + index + "_endpoint_url", "");
            this.first_item_label = settings.getString("tabbed_navigation_" + index + "_first_item_label", "");

            int subMenuCount = settings.getInt("tabbed_navigation_" + index + "_horizontal_navigation_size", 0);
            for (int j = 0; j < subMenuCount; j++) {
                HorizontalNavigation subItem = new HorizontalNavigation(index, j, settings);
                horizontalNavigationList.add(subItem);
            }
        }
    }

    /**
     * Returned by getAdPosition; UNDEFINED covers absent or unknown text.
     */
    public enum AdPosition {
        TOP, BOTTOM, BOTH, UNDEFINED
    }

    /**
     * Each value carries the int stored under home_page_type. Identifiers must stay unique and
     * stable, because stored ints are mapped back through them.
     */
    public enum HomePageType {
        LIST(0),
        PAGE(1),
        URL(2);

        private int identifier;

        /**
         * Throws IllegalArgumentException for an int that no value uses, such as 3.
         */
        public static HomePageType identifierToHomepageType(int identifier) {
            HomePageType result = null;
            for (HomePageType homePageType : HomePageType.values()) {
                if (homePageType.identifier == identifier)
                    result = homePageType;
            }
            if (result == null)
                throw new IllegalArgumentException("Not registered identifier passed");
            return result;
        }

        HomePageType(int identifier) {
            this.identifier = identifier;
        }

        public int getIdentifier() {
            return identifier;
        }
    }

    /**
     * Reads are_settings_loaded through SettingsUtils.getSettingsPreference; returns false when
     * the key was never stored.
     */
    public static boolean areSettingsLoaded() {
        return SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getBoolean("are_settings_loaded", false);
    }

    public static String getWelcomeScreenUrl() {
        return SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getString("welcome_screen_url", "");
    }

    /**
     * This getter and the four below read *_app_subscription_show flags and return false when the
     * key is absent.
     */
    public static boolean isShowNativeAdsInList() {
        return SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getBoolean("android_native_ad_app_subscription_show", false);
    }

    public static boolean isShowNativeAdsInArticle() {
        return SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getBoolean("android_native_ad_article_app_subscription_show", false);
    }

    public static boolean isShowNotTabletBannerAdsInArticle() {
        return SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getBoolean("android_phone_banner_app_subscription_show", false);
    }

    public static boolean isShowTabletBannerAdsInArticle() {
        return SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getBoolean("android_tablet_banner_app_subscription_show", false);
    }

    public static boolean isShowInterstitialAds() {
        return SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getBoolean("android_interstitial_app_subscription_show", false);
    }

    /**
     * True when more than 600000 ms have passed since saveLastPostListUpdateTime. With no stored
     * time the base is 0, so the first call returns true. Math.abs means a stored time in the
     * future, such as after a clock change, also counts by its distance.
     */
    public static boolean shouldUpdatePostList() {
        long lastUpdatePostListTime = SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getLong("last_post_list_update_time", 0L);
        long timePassed = Math.abs(System.currentTimeMillis() - lastUpdatePostListTime);
        return timePassed > 10 * 60 * 1000; // restrict updating posts every 10 minutes
    }

    public static void saveLastPostListUpdateTime() {
        SettingsUtils.getSettingsPreference(BaseApplication.getContext()).edit().putLong("last_post_list_update_time", System.currentTimeMillis()).apply();
    }

    public static void setOneSignalToDefaultNotificationSettings() {
        OneSignal.sendTag("all", "all");
    }

    /**
     * A TimerTask that schedules itself on its own Timer when constructed. It reloads the WebView
     * every seconds seconds on the UI thread until the activity is null or finishing. Construction
     * alone starts it, and the first reload comes after one full period.
     */
    protected static class ReloadWebView extends TimerTask {
        Activity context;
        WebView wv;
        Timer timer;

        public ReloadWebView(Activity activity, int seconds, WebView wv) {
            this.context = activity;
            this.wv = wv;
            timer = new Timer();
            // Delay and period are seconds * 1000 ms, so 30 gives 30000. A seconds value of 0 or
            // less makes schedule throw IllegalArgumentException.
            timer.schedule(this, seconds * 1000, seconds * 1000);

        }

        public void run() {
            if (context != null && !context.isFinishing()) {
                // run executes on the Timer's background thread, and a WebView may only be used on
                // the UI thread, so the reload is posted there.
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        wv.reload();
                    }
                });
            } else {
                // Stop reloading once the activity is gone, and end the timer's thread
                cancel();
                timer.cancel();
            }
        }

    }
}
