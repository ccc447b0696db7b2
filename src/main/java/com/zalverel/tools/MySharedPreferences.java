/*
 * Stores app state in one private SharedPreferences file opened in the constructor: the list
 * format, the push and all-content switches, the welcome-screen flag, purchased subscription SKUs,
 * the user's name and email, and subscription credentials. Each setter opens an editor, writes one
 * or two keys and calls apply, so the disk write happens in the background while later reads
 * already see the new value. The three static willShow methods instead read the separate settings
 * store from SettingsUtils, each defaulting to false. setSubscriptionProfile also copies the
 * credentials onto the BaseApplication singleton.
 */
package com.zalverel.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.android.billingclient.api.Purchase;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.User;
import com.zalverel.utils.SettingsUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MySharedPreferences extends ContextWrapper {

    SharedPreferences settings;

    private String preferences_name = "ZalverelPreferences";

    private String preferences_push_enabled = "is_push_enabled";
    private String preferences_subscription_order_ids = "subscription_order_ids";
    private String preferences_all_enabled = "is_all_enabled";

    private String preferences_token = "auth_token";

    private String preferences_user_name = "user_name";
    private String preferences_user_email = "user_email";

    private String subscriptions_username = "subscriptions_username";
    private String subscriptions_password = "subscriptions_password";

    private String submitted_welcome_screen = "welcome_screen_is_submitted";


    public MySharedPreferences(Context base) {
        super(base);
        // Every getter and setter goes through this handle, so this file name decides which keys
        // they all share.
        settings = getSharedPreferences(preferences_name, Context.MODE_PRIVATE);
    }

    public static boolean willShowCustomFields(Context context){
        return CommonFunctions.getBooleanPreference(SettingsUtils.getSettingsPreference(context), "show_custom_field", false);
    }

    public static boolean willShowExcerpts(Context context){
        return CommonFunctions.getBooleanPreference(SettingsUtils.getSettingsPreference(context), "show_excerpts", false);
    }

    public static boolean willShowCommentsCount(Context context){
        return CommonFunctions.getBooleanPreference(SettingsUtils.getSettingsPreference(context), "show_comments_count", false);
    }

    public Boolean getPreferencesView() {
        // True when list_format is extended or has never been set; any other stored value, such as
        // compact, gives false.
        return settings.getString("list_format", "extended").equals("extended");
    }

    public void setPreferencesView(Boolean val) {
        Editor editor = settings.edit();
        editor.putString("list_format", val ? "extended" : "compact");
        editor.apply();
    }

    public Boolean getPreferencesPush() {
        // Push defaults to true until setPreferencesPush stores a value.
        return settings.getBoolean(preferences_push_enabled, true);
    }

    public boolean getPreferenceWelcomeScreenConfirmPressed() {
        // False until setPreferenceWelcomeScreenPressed runs; nothing here sets it back to false.
        return settings.getBoolean(submitted_welcome_screen, false);
    }
    public void setPreferenceWelcomeScreenPressed(){
        Editor editor = settings.edit();
        editor.putBoolean(submitted_welcome_screen, true);
        editor.apply();
    }

    public void setPreferencesPush(Boolean val) {
        Editor editor = settings.edit();
        editor.putBoolean(preferences_push_enabled, val);
        editor.apply();
    }

    public void setPreferencesSubscriptionOrderIdsFromPurchases(List<Purchase> purchases) {
        Editor editor = settings.edit();
        // copy: the set returned by SharedPreferences must not be modified
        Set<String> orderIds = new HashSet<String>(getPreferencesSubscriptionOrderIds());
        // Merges rather than replaces: earlier entries stay, each purchase adds its SKU, and
        // repeats collapse in the set; an empty list writes the existing set back unchanged.
        for (Purchase purchase : purchases) {
            orderIds.add(purchase.getSku());
        }
        editor.putStringSet(preferences_subscription_order_ids, orderIds);
        editor.apply();
    }

    public Set<String> getPreferencesSubscriptionOrderIds() {
        // The empty default set is returned but not saved, so a fresh install reads an empty set
        // without creating the key.
        return settings.getStringSet(preferences_subscription_order_ids, new HashSet<String>());
    }

    public Boolean getPreferencesAll() {
        return settings.getBoolean(preferences_all_enabled, true);
    }

    public void setPreferencesAll(Boolean val) {
        Editor editor = settings.edit();
        editor.putBoolean(preferences_all_enabled, val);
        editor.apply();
    }

    public User getUserPreferences() {
        // Missing keys come back as empty strings, so before any profile is saved the User gets an
        // empty name and email rather than null.
        String name = settings.getString(preferences_user_name, "");
        String email = settings.getString(preferences_user_email, "");
        return new User(name, email);
    }

    public void setPreferencesProfile(User user) {
        Editor editor = settings.edit();
        editor.putString(preferences_user_name, user.getName());
        editor.putString(preferences_user_email, user.getEmail());
        editor.apply();
    }

    public void setSubscriptionProfile(String subscriptionUsername, String subscriptionPassword) {
        Editor editor = settings.edit();

        // A null argument deletes the key, so getSubscriptionUsername and getSubscriptionPassword
        // return their null default again.
        if (subscriptionUsername == null) {
            editor.remove(subscriptions_username);
        } else {
            editor.putString(subscriptions_username, subscriptionUsername);
        }

        if (subscriptionPassword == null) {
            editor.remove(subscriptions_password);
        } else {
            editor.putString(subscriptions_password, subscriptionPassword);
        }

        // The singleton fields are set before apply, so code reading BaseApplication sees the new
        // values at once, including null after a clear.
        BaseApplication.getInstance().subscriptionUsername = subscriptionUsername;
        BaseApplication.getInstance().subscriptionPassword = subscriptionPassword;

        editor.apply();
    }

    public String getSubscriptionUsername() {
        return settings.getString(subscriptions_username, null);
    }

    public String getSubscriptionPassword() {
        return settings.getString(subscriptions_password, null);
    }
}
