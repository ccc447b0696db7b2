/*
 * Reads app configuration from the "ZalverelPreferences" file and from boolean and string
 * resources, and builds server endpoint URLs from it. The base URL is picked in priority order: a
 * stored appetizer_url first, then, when the demo_mode_allow resource is true, a stored root or
 * plugin URL, and last the root_url string resource. Every endpoint getter builds on getPluginsUrl
 * or getRootUrl except getCategoriesUrl, which uses the resource root alone. Most methods take
 * their context from BaseApplication's static getter instead of a parameter.
 */
package com.zalverel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.GeneralSettings;
import com.zalverel.tools.CommonFunctions;
import com.vrfitness.android.R;

public class SettingsUtils {

    /**
     * Preference keys for the demo-mode plugin and root URL overrides; every read of them here
     * sits behind a true demo_mode_allow resource.
     */
    public static final String PLUGIN_URL = "plugin_url";
    public static final String ROOT_URL = "root_url";

    /**
     * Several methods open "ZalverelPreferences" by name directly, so that name must stay in step
     * with this one.
     */
    public static SharedPreferences getSettingsPreference(Context context) {
        String preferenceName = "ZalverelPreferences";
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    /**
     * Fixed path suffix "/ml-api/v2" that getPluginsUrl appends to a base URL.
     */
    public static String getPluginUrl() {
        String pluginVersion = "v2";
        return "/ml-api/" + pluginVersion;
    }

    /**
     * Shows Android category tabs unless the stored flag says otherwise; a missing key counts as
     * true.
     */
    public static boolean willUseAndroidTab(Context context) {
        SharedPreferences preference = SettingsUtils.getSettingsPreference(context);
        return CommonFunctions.getBooleanPreference(preference, "show-android-cat-tabs", true);
    }

    /**
     * True only when resources allow demo mode and a non-empty root URL is stored; appetizer_url
     * is not consulted here.
     */
    public static boolean isInDemoMode() {
        Context context = BaseApplication.getContext();
        return context.getResources().getBoolean(R.bool.demo_mode_allow)
                && getSettingsPreference(context).getString(ROOT_URL, "").length() > 0;
    }

    public static boolean isInDemoModeButHasNoUrl() {
        Context context = BaseApplication.getContext();
        if (context.getResources().getBoolean(R.bool.demo_mode_allow)) {
            SharedPreferences settingsPreference = getSettingsPreference(context);
            String appetizerURL = settingsPreference.getString("appetizer_url", "");
            String rootUrl = settingsPreference.getString(ROOT_URL, "");
            if (
                    (rootUrl.length() == 0 || rootUrl.equals("http://"))
                            && appetizerURL.length() == 0
                    ) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInternalBrowserDisabled() {
        return BaseApplication.getContext().getResources().getBoolean(R.bool.disable_internal_browser);
    }

    public static boolean willDetectInternalLink() {
        return BaseApplication.getContext().getResources().getBoolean(R.bool.detect_internal_link);
    }

    /**
     * With appetizer_url empty and demo mode allowed, a non-empty stored root_url replaces the
     * resource value; with demo mode off, the stored value is ignored and the resource always
     * wins.
     */
    public static String getRootUrl() {
        Context context = BaseApplication.getContext();
        SharedPreferences preferences = getSettingsPreference(context);
        if (preferences.getString("appetizer_url", "").length() > 0) {
            return preferences.getString("appetizer_url", "");
        }
        String rootUrl = context.getString(R.string.root_url);
        if (context.getResources().getBoolean(R.bool.demo_mode_allow)) {
            String demoModeUrl = preferences.getString(ROOT_URL, "");
            if (demoModeUrl.length() > 0) {
                rootUrl = demoModeUrl;
            }
        }
        return rootUrl;
    }

    /**
     * The demo override is the stored plugin URL returned as is, with no suffix, while every other
     * branch appends getPluginUrl. The last branch runs only when the root_url resource is empty;
     * getRootUrl may then still supply a stored demo root, or else an empty string, giving just
     * "/ml-api/v2".
     */
    public static String getPluginsUrl() {
        Context context = BaseApplication.getContext();
        SharedPreferences preferences = getSettingsPreference(context);
        if (preferences.getString("appetizer_url", "").length() > 0) {
            return preferences.getString("appetizer_url", "") + getPluginUrl();
        }
        if (context.getResources().getBoolean(R.bool.demo_mode_allow)) {
            String demoModeUrl = preferences.getString(PLUGIN_URL, "");
            if (demoModeUrl.length() > 0) {
                return demoModeUrl;
            }
        }
        String defPluginUrl = context.getString(R.string.root_url);
        if (!TextUtils.isEmpty(defPluginUrl)) {
            return defPluginUrl + getPluginUrl();
        }
        return getRootUrl() + getPluginUrl();
    }

    public static String getAuthUrl() {
        return getPluginsUrl() + "/auth?action=login";
    }

    public static String getAuthCheckUrl(String token) {
        return getPluginsUrl() + "/auth?action=verify&token=" + token;
    }

    public static String getWebPostsUrl() {
        return getPluginsUrl() + "/list";
    }

    public static String getPostsUrl() {
        return getPluginsUrl() + "/posts";
    }

    public static String getFavoritesUrl() {
        String plugin = getPluginsUrl();
        // The "web" list type targets the list endpoint and any other type the posts endpoint;
        // callers append the post ids after "post_ids=".
        return plugin + (SettingsUtils.isWebListType() ? "/list?post_ids=" : "/posts?post_ids=");
    }

    public static String getFullArticleUrl() {
        String plugin = getPluginsUrl();
        return plugin + "/post";
    }

    public static String getCategoriesUrl() {
        // Built from the root_url resource directly, so appetizer and demo overrides never reach
        // it, and it uses the v1 path rather than getPluginUrl's v2.
        return BaseApplication.getContext().getString(R.string.root_url) + "/ml-api/v1/menu";
    }

    public static String getCommentsUrl() {
        return getPluginsUrl() + "/comments/?post_id=";
    }

    public static String getSearchUrl() {
        String plugin = getPluginsUrl();
        return plugin + (SettingsUtils.isWebListType() ? "/list?search=" : "/posts?search=");
    }

    public static String getPageUrl() {
        String plugin = getPluginsUrl();
        return plugin + "/page/?page_ID=";
    }

    public static String getCategoryUrl(Integer id) {
        String plugin = getPluginsUrl();
        // The id is concatenated into the query, so a null Integer becomes the text "null".
        return plugin + (SettingsUtils.isWebListType() ? ("/list?taxonomy=category&term_id=" + id + "&order=DESC&orderby=date") : ("/posts?taxonomy=category&term_id=" + id + "&order=DESC&orderby=date"));
    }

    public static String getConfigUrl() {
        // The app_version parameter sent is always the literal 2.
        return getPluginsUrl() + "/config?app_version=" + 2;
    }

    public static String getAddCommentUrl() {
        return getRootUrl() + "/wp-comments-post.php";
    }

    public static String getDisqusUrl() {
        String plugin = getPluginsUrl();
        return plugin + "/comments/disqus/?shortname=" + SettingsUtils.getDisqusName();
    }

    /**
     * Any positive home_page_type counts as a static home; a missing key reads as 0.
     */
    public static boolean hasStaticHome() {
        SharedPreferences sp = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        final int home_page_type = sp.getInt("home_page_type", 0);
        return home_page_type > 0;
    }

    public static boolean isSubscriptionEnabled() {
        // Opens the preferences by name instead of through getSettingsPreference; a missing
        // android_login_type reads as "disabled".
        String loginType = BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE)
                .getString("android_login_type", "disabled");
        return loginType.equals("login_subscription");
    }

    /**
     * Type 0 always shows the menu; a positive type shows it only when show_article_list_menu_item
     * is true. A negative type gives false, because isStaticWebsite then fails.
     */
    public static boolean hasArticleListMenu() {
        SharedPreferences sp = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        final int home_page_type = sp.getInt("home_page_type", 0);
        if (home_page_type == 0) {
            return true;
        }
        final boolean isStaticWebsite = home_page_type>0;
        final boolean li_as_home_on = CommonFunctions.getBooleanPreference(sp, "show_article_list_menu_item", false);

        return isStaticWebsite && li_as_home_on;

    }

    public static boolean isLockOrientation(){
        SharedPreferences sp =
                BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        return sp.getBoolean("lock_orientation", false);
    }
    public static boolean isBannerAtBottom(){
        SharedPreferences sp =
                SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        // Any value other than exactly "bottom", including a missing key, gives false.
        String bannerPosition = sp.getString("android_banner_position", "");
        return (bannerPosition.equals("bottom"));
    }

    /**
     * Applies the isColorDark rule to the stored navigation bar text colour.
     */
    public static boolean isActionBarTextDark() {
        int color = getBackgroundTextColor(BaseApplication.getContext());
        return isColorDark(color);
    }

    /**
     * Weighted brightness of 299, 587 and 114 per thousand for red, green and blue, counted dark
     * below 125. Pure red (255, 0, 0) gives 255 × 299 / 1000 = 76.2, so it is dark; white gives
     * 255 and is light.
     */
    public static boolean isColorDark(int color){
        final float threshold = 125;
        float brightness = (Color.red(color) * 299 + Color.green(color)
                * 587 + Color.blue(color) * 114) / 1000.0f;

        return (brightness < threshold);
    }

    public static String getCopyrightString() {
        SharedPreferences preference = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        return CommonFunctions.getStringPreference(preference, "copyright_string", "");
    }

    public static boolean showContactEmail() {
        SharedPreferences preference = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        return CommonFunctions.getBooleanPreference(preference, "show_contact_email", true);
    }

    public static String getContactEmail() {
        SharedPreferences preference = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        return CommonFunctions.getStringPreference(preference, "contact_email", "");
    }

    public static String getCommentSystem() {
        SharedPreferences preference = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        return CommonFunctions.getStringPreference(preference, "comments_system", "");
    }

    public static String getDateType() {
        SharedPreferences preference = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        return CommonFunctions.getStringPreference(preference, "datetype", "");
    }

    public static String getDateFormat() {
        SharedPreferences preference = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        return CommonFunctions.getStringPreference(preference, "dateformat", "");
    }

    public static String getTimeZone() {
        SharedPreferences preference = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        return CommonFunctions.getStringPreference(preference, "timezone", "");
    }

    public static String getDisqusName() {
        SharedPreferences preference = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        return CommonFunctions.getStringPreference(preference, "disqus_shortname", "");
    }

    /**
     * A missing list_type counts as "web"; any other stored value sends the URL builders to the
     * posts endpoints.
     */
    public static boolean isWebListType() {
        return getSettingsPreference(BaseApplication.getContext()).getString("list_type", "web").equals("web");
    }

    public static boolean isHamburgerMenuEnabled() {
        return getSettingsPreference(BaseApplication.getContext()).getBoolean("hamburger_navigation_enabled", false);
    }

    public static boolean isPushNotificationEnabled() {
        return getSettingsPreference(BaseApplication.getContext()).getBoolean("push_notification_settings_enabled", false);
    }

    /**
     * Returns null, not an empty array, when nothing is stored, so callers must check for null
     * before iterating.
     */
    public static GeneralSettings[] getGeneralSettings() {
        SharedPreferences preference = getSettingsPreference(BaseApplication.getContext());
        Gson gson = new Gson();
        String generalSettingsJson = preference.getString("general_settings", "");
        if (generalSettingsJson.equalsIgnoreCase("")) {
            return null;
        }
        return gson.fromJson(generalSettingsJson, GeneralSettings[].class);
    }

    public static boolean isFollowImageLinks() {
        return CommonFunctions.getBooleanPreference(getSettingsPreference(BaseApplication.getContext()), "followimagelinks", false);
    }

    public static String getGoogleAnalyticsId() {
        return getSettingsPreference(BaseApplication.getContext())
                .getString("google-tracking-id", "");
    }

    /**
     * Returns an empty string when no interstitial unit id has been stored; the native ad getter
     * below does the same.
     */
    public static String getInterstitialAdUnitId() {
        return getSettingsPreference(BaseApplication.getContext())
                .getString("android_interstitial_unit_id", "");
    }

    public static String getNativeAdUnitId() {
        return getSettingsPreference(BaseApplication.getContext())
                .getString("android_native_ad_unit_id", "");
    }

    public static String getMenuArticleSubscribeBtnText() {
        SharedPreferences sp =
                BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        return CommonFunctions.getStringPreference(sp, "app_subscriptions_subscribe_link_text", "");
    }

    public static String getMenuArticleManageBtnText() {
        SharedPreferences sp =
                BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        return CommonFunctions.getStringPreference(sp, "app_subscriptions_manage_subscription_link_text", "");
    }

    public static int getBackgroundTextColor(Context context) {
        SharedPreferences preferences =
                SettingsUtils.getSettingsPreference(context);
        String color = preferences.getString("navigation_bar_text", "");
        // White is passed to Utils.safeParseColor as the default along with the stored string,
        // which is empty when nothing is saved.
        return Utils.safeParseColor(color, Color.WHITE);
    }

}
