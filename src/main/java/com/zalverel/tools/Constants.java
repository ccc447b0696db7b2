/*
 * Gathers string constants shared across the app. In the code here some act as SharedPreferences
 * keys (COMMENTS_HEADER, PURCHASE_ID_HEADER, APP_SUBSCRIPTION_PURCHASE_ID, LOGIN_TYPE), some as
 * HTTP header names in AuthorizeFunctions.getHttpHeaders, and ZALVEREL_PREFERENCES as a
 * preferences file name. Since keys reach storage, changing a value leaves data saved under the
 * old one unread.
 */
package com.zalverel.tools;

public class Constants {
    public final static String UPDATED_AUTH_STATE_INTENT = "updated-auth-state";
    public final static String UPDATED_SEARCH_QUERY_INTENT = "updated-search_query";
    public final static String ARTICLE_LAODED_INTENT = "article-loaded";
    public final static String UPDATED_FAVORITES_LIST_INTENT = "updated-favorites_list";
    public final static String DOWNLOADING_POSTS_INTENT = "downloading-posts";
    public final static String CLICK_HOME_SCREEN_STATE_INTENT = "click_home_screen";

    /**
     * getHttpHeaders sends these as header names, all with the x-ml- prefix. COMMENTS_HEADER and
     * PURCHASE_ID_HEADER are also preference keys in AuthorizeFunctions, so changing either
     * renames the header and orphans the stored value at once.
     */
    public final static String AUTH_HEADER = "x-ml-validation";
    public final static String COMMENTS_HEADER = "x-ml-commenter";
    public final static String PLATFORM_HEADER = "x-ml-platform";
    public final static String PURCHASE_ID_HEADER = "x-ml-subscription-id";
    public final static String SUBSCRIBE_HEADER = "x-ml-is-user-subscribed";
    public final static String POSTS_READ_LAST_1_DAY_HEADER = "x-ml-posts-read-last-1-day";
    public final static String POSTS_READ_LAST_7_DAYS_HEADER = "x-ml-posts-read-last-7-days";
    public final static String POSTS_READ_LAST_30_DAYS_HEADER = "x-ml-posts-read-last-30-days";

    public final static String PLUGIN_VERSION = "plugin_version";

    public final static String SHOW_ANDROID_CAT_TABS = "show-android-cat-tabs";
    public final static String DISQUS_SHORTNAME = "disqus_shortname";
    public final static String COMMENTS_SYSTEM = "comments_system";
    public final static String SHOW_COMMENTS_COUNT = "show_comments_count";
    public final static String SHOW_EXCERPTS = "show_excerpts";
    public final static String POSTS_PER_SESSION = "posts_per_session";
    public final static String SHOW_CONTACT_EMAIL = "show_contact_email";
    public final static String CONTACT_EMAIL = "contact_email";
    public final static String LOCK_ORIENTATION = "lock_orientation";
    public final static String SHOW_CUSTOM_FIELD = "show_custom_field";
    public final static String SHOW_RATING_PROMPT = "show_rating_prompt";
    public final static String DAYS_INTERVAL_RATING_PROMPT = "days_interval_rating_prompt";
    public final static String SHOW_RTL = "rtl_text_enable";

    public final static String NAVIGATION_BAR_TEXT = "navigation_bar_text";
    public final static String NAVIGATION_BAR_LOGO = "navigation_bar_logo";
    public final static String NAVIGATION_BAR_BACKGROUND = "navigation_bar_background";
    public final static String ENABLE_DATES = "enable_dates";
    public final static String COPYRIGHT_STRING = "copyright_string";
    public final static String GOOGLE_TRACKING_ID = "google-tracking-id";
    public final static String FOLLOWIMAGELINKS = "followimagelinks";

    public final static String START = "start";
    public final static String EXTENDED = "extended";
    /**
     * Opened in MODE_PRIVATE by ArticleJavascriptInterface to read the "enable_featured_images"
     * flag.
     */
    public final static String ZALVEREL_PREFERENCES = "ZalverelPreferences";
    public final static String CATEGORY_SLUG = "category-slug";
    public final static String LIST_FORMAT = "list_format";
    public final static String SAVED_URL = "savedUrl";

    public final static String ALIGN_COMPACT_IMAGE_TOP = "AlignCompactImageTop";

    /**
     * Host names given without scheme; RTSP_WEBSITE holds a scheme name rather than a host.
     */
    public final static String FACEBOOK_WEBSITE = "www.facebook.com";
    public final static String FACEBOOK_MOBILE_WEBSITE = "m.facebook.com";
    public final static String TWITTER_WEBSITE = "twitter.com";
    public final static String ZALVEREL_WEBSITE = "www.publisher.example";
    public final static String RTSP_WEBSITE = "rtsp";

    public final static String INTESTITIAL_AD_UNIT_ID = "android_interstitial_unit_id";
    public final static String NATIVE_AD_UNIT_ID = "android_native_ad_unit_id";
    public final static String LOGIN_LOGO_IMAGE = "android_login_logo_image";
    public final static String LOGIN_SUBMIT_BUTTON_TEXT_COLOR = "android_login_submit_button_text_color";
    public final static String LOGIN_SUBMIT_BUTTON_BACKGROUND_COLOR = "android_login_submit_button_background_color";
    public final static String LOGIN_BUTTON_TEXT = "android_login_button_text";
    public final static String LOGIN_SPINNER_COLOR = "android_login_spinner_color";
    public final static String LOGIN_TERMS_TEXT = "android_login_terms_text";
    public final static String LOGIN_TERMS_URL = "android_login_terms_url";
    public final static String LOGIN_FORGOTTEN_PASSWORD_URL = "android_login_forgotten_password_url";
    public final static String LOGIN_FORGOTTEN_PASSWORD_TEXT = "android_login_forgotten_password_text";
    public final static String LOGIN_REGISTRATION_URL = "android_login_registration_url";
    public final static String LOGIN_REGISTRATION_TEXT = "android_login_registration_text";
    public final static String LOGIN_LINKS_COLOR = "android_login_links_color";
    public final static String LOGIN_BACKGROUND_COLOR = "android_background_color";
    public final static String LOGIN_INPUT_BORDER = "android_login_input_border";
    public final static String LOGIN_INPUT_BOLDER_COLOR = "android_login_input_border_color";
    public final static String LOGIN_INFO = "android_login_intro";
    public final static String LOGIN_REGISTRATION_INFO = "android_login_registration_intro";

    public final static String APP_SUBSCRIPTION_BG_COLOR = "app_subscription_background_color";
    public final static String APP_SUBSCRIPTION_CLOSE_BTN_COLOR = "app_subscription_close_btn_color";
    public final static String APP_SUBSCRIPTION_LOGO_URL = "app_subscription_logo";
    public final static String APP_SUBSCRIPTION_TITLE = "app_subscription_title";
    public final static String APP_SUBSCRIPTION_SUBSCRIBE_BTN_TITLE = "app_subscription_btn_title";
    public final static String APP_SUBSCRIPTION_SUBSCRIBE_BTN_DESCRIPTION = "app_subscription_btn_description";
    public final static String APP_SUBSCRIPTION_SMALL_DESCRIPTION_COLOR = "app_subscription_small_description_color";
    public final static String APP_SUBSCRIPTION_SMALL_DESCRIPTION = "app_subscription_small_description";
    /**
     * Preference key read by AuthorizeFunctions.getPurchaseId as the fallback when nothing is
     * stored under PURCHASE_ID_HEADER.
     */
    public final static String APP_SUBSCRIPTION_PURCHASE_ID = "app_subscription_android_in_app_purchase_id";
    public final static String APP_SUBSCRIPTION_DESCRIPTION = "app_subscription_description";
    public final static String APP_SUBSCRIPTION_TRIAL_BTN_TITLE = "app_subscription_trial_btn_title";
    public final static String APP_SUBSCRIPTION_TRIAL_BTN_DESCRIPTION = "app_subscription_trial_btn_description";
    public final static String APP_SUBSCRIPTION_BTN_BG_COLOR = "app_subscription_btn_background_color";
    public final static String APP_SUBSCRIPTION_BTN_TEXT_COLOR = "app_subscription_btn_text_color";
    public final static String APP_SUBSCRIPTION_CTA_COLOR = "app_subscription_call_to_action_color";
    public final static String APP_SUBSCRIPTION_TOOLBAR_MANAGE_BTN_TITLE = "app_subscriptions_manage_subscription_link_text";
    public final static String APP_SUBSCRIPTION_TOOLBAR_SUBSCRIBE_BTN_TITLE = "app_subscriptions_subscribe_link_text";

    public final static String GENERAL_SETTINGS_ENABLED = "general_settings_enabled";

    public final static String APP_SUBSCRIPTION_NOT_TABLET_BANNER_ADS_SHOW = "android_phone_banner_app_subscription_show";
    public final static String APP_SUBSCRIPTION_TABLET_BANNER_ADS_SHOW = "android_tablet_banner_app_subscription_show";
    public final static String APP_SUBSCRIPTION_INTERSTITIAL_ADS_SHOW = "android_interstitial_app_subscription_show";
    public final static String APP_SUBSCRIPTION_NATIVE_ADS_LIST_SHOW = "android_native_ad_app_subscription_show";
    public final static String APP_SUBSCRIPTION_NATIVE_ADS_ARTICLE_SHOW= "android_native_ad_article_app_subscription_show";

    public final static String APP_SUBSCRIPTION_ENABLED = "app_subscription_enabled";
    public final static String GENERAL_SETTINGS = "general_settings";

    /**
     * Preference key whose value getLoginType maps: "login" and "login_subscription" are
     * recognized, anything else means disabled, and "disabled" is the default when the key is
     * absent.
     */
    public final static String LOGIN_TYPE = "android_login_type";

    /**
     * Several keys from here on share values with keys of other groups, such as "type", "id",
     * "label" and "endpoint_url"; such constants are equal strings and differ only in name.
     */
    public final static String TABBED_NAVIGATION_ENABLED = "enabled";
    public final static String TABBED_NAVIGATION_FIRST_ITEM_LABEL = "first_item_label";
    public final static String TABBED_NAVIGATION_HORIZONTAL_NAVIGATION = "horizontal_navigation";
    public final static String TABBED_NAVIGATION_TYPE = "type";
    public final static String TABBED_NAVIGATION_LABEL = "label";
    public final static String TABBED_NAVIGATION_URL = "url";
    public final static String TABBED_NAVIGATION_ID = "id";
    public final static String TABBED_NAVIGATION_ICON_FONT = "icon_font";
    public final static String TABBED_NAVIGATION_ICON_FONT_NAME = "icon_font_name";
    public final static String TABBED_NAVIGATION_TAXONOMY_ID = "taxonomy_id";
    public final static String TABBED_NAVIGATION_ENDPOINT_URL = "endpoint_url";
    public final static String TABBED_NAVIGATION_ICON_URL = "icon_url";

    public final static String HORIZONTAL_NAVIGATION_SLUG = "slug";
    public final static String HORIZONTAL_NAVIGATION_LINK = "link";
    public final static String HORIZONTAL_NAVIGATION_LABEL = "label";
    public final static String HORIZONTAL_NAVIGATION_TYPE = "type";
    public final static String HORIZONTAL_NAVIGATION_ID = "id";
    public final static String HORIZONTAL_NAVIGATION_ENDPOINT_URL = "endpoint_url";

    public final static String HAMBURGER_NAVIGATION_OPENING_METHOD = "opening_method";

    public final static String PUSH_NOTIFICATION_TAG = "tag";
    public final static String PUSH_NOTIFICATION_LABEL = "label";
}
