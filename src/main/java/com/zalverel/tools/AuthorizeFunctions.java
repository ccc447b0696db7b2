/*
 * Keeps the user's login and subscription state in the settings SharedPreferences and turns it
 * into request headers. Being authorized means a non-empty value is stored under "header"; being
 * subscribed is the stored "subscribed" boolean. The setters that can flip one of these states
 * first call DatabaseFunctions.clearPostsFromDb when it flips, so posts cached under the old state
 * are dropped. Every getter reads preferences afresh; nothing is held in fields.
 */
package com.zalverel.tools;

import android.content.SharedPreferences;

import com.zalverel.application.BaseApplication;
import com.zalverel.utils.SettingsUtils;

import java.util.HashMap;
import java.util.Map;

public class AuthorizeFunctions {
	/**
	 * getLoginType maps the stored login type string onto these values.
	 */
	public enum LoginType { LOGIN, SUBSCRIPTION, DISABLED }

    /**
     * Storing an empty header is the logout; it clears cached posts when the user was authorized.
     */
    public static void authorizationLogout(){
        setAuthorizationHeader("");
    }

    public static String getAuthorizationHeader() {
        return SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getString("header", "");
    }

    public static void setAuthorizationHeader(String authorizationHeader) {
        // && binds before ||, so posts are cleared only when the state flips: authorized to empty,
        // or unauthorized to non-empty; replacing one non-empty header with another keeps them.
        // The check reads the old value, so it must run before the write.
        if (isAuthorized() && authorizationHeader.isEmpty() || (!isAuthorized() && !authorizationHeader.isEmpty())) {
            DatabaseFunctions.clearPostsFromDb(BaseApplication.getContext());
        }

        CommonFunctions.checkDifferenceAndPut(SettingsUtils.getSettingsPreference(BaseApplication.getContext()), "string", "header", authorizationHeader);
    }

	public static String getCommentsHeaders() {
		return SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getString(Constants.COMMENTS_HEADER, "");
	}

	public static void setCommentsHeaders(String commentsHeaders){
		CommonFunctions.checkDifferenceAndPut(SettingsUtils.getSettingsPreference(BaseApplication.getContext()), "string", Constants.COMMENTS_HEADER,
                commentsHeaders);
	}

	/**
	 * The id stored by setPurchaseId under PURCHASE_ID_HEADER wins and the
	 * APP_SUBSCRIPTION_PURCHASE_ID value is the fallback: stored "abc" with fallback "def" gives
	 * "abc", stored "" gives "def".
	 */
	public static String getPurchaseId() {
		SharedPreferences pref = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
		String purchaseId = pref.getString(Constants.APP_SUBSCRIPTION_PURCHASE_ID, "");

		String subscriptionId = pref.getString(Constants.PURCHASE_ID_HEADER, "");
		if(subscriptionId != null && !subscriptionId.isEmpty()){
			purchaseId = subscriptionId;
		}

		return purchaseId;
    }

	public static void setPurchaseId(String purchaseId) {
		CommonFunctions.checkDifferenceAndPut(SettingsUtils.getSettingsPreference(BaseApplication.getContext()), "string",
                Constants.PURCHASE_ID_HEADER, purchaseId);
	}

	public static void setSubscriptionStatus(boolean isSubscribed) {
		// Compares with the stored flag before writing it, so cached posts are cleared only on a
		// real change.
		if (isSubscribed() != isSubscribed) {
            DatabaseFunctions.clearPostsFromDb(BaseApplication.getContext());
        }

        // Unsubscribing blanks the stored id, after which getPurchaseId falls back to the
        // APP_SUBSCRIPTION_PURCHASE_ID value.
        if (!isSubscribed) {
            setPurchaseId("");
        }

		CommonFunctions.checkDifferenceAndPut(SettingsUtils.getSettingsPreference(BaseApplication.getContext()), "bool",
                "subscribed", isSubscribed);
	}

    /**
     * Builds a new map on each call: platform and subscription flag ("true" or "false") are always
     * present, the purchase id only when subscribed, the auth header only when authorized, and the
     * comments header only when a comment system is set and a comments value is stored.
     */
    public static Map<String, String> getHttpHeaders() {
        final Map<String, String> headers = new HashMap<>();
        headers.put(Constants.PLATFORM_HEADER, "Android");

        if (isSubscribed()) {
            headers.put(Constants.PURCHASE_ID_HEADER, getPurchaseId());
        }

        headers.put(Constants.SUBSCRIBE_HEADER, String.valueOf(isSubscribed()));

        if (isAuthorized()) {
            headers.put(Constants.AUTH_HEADER, getAuthorizationHeader());
        }

        if (!SettingsUtils.getCommentSystem().isEmpty() && !getCommentsHeaders().isEmpty()) {
            headers.put(Constants.COMMENTS_HEADER, getCommentsHeaders());
        }

        return headers;
    }

    /**
     * Unknown values, a missing key and null all give DISABLED; "login_subscription" gives
     * SUBSCRIPTION.
     */
    public static LoginType getLoginType() {
        String type = SettingsUtils.getSettingsPreference(BaseApplication.getContext())
                .getString(Constants.LOGIN_TYPE, "disabled");

        LoginType loginType;
        if (type == null) {
            loginType = LoginType.DISABLED;
        } else {
            switch (type) {
                case "login":
                    loginType = LoginType.LOGIN;
                    break;
                case "login_subscription":
                    loginType = LoginType.SUBSCRIPTION;
                    break;
                default:
                    loginType = LoginType.DISABLED;
            }
        }
        return loginType;
    }

	public static boolean isSubscribed() {
		return SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getBoolean("subscribed", false);
	}

	public static boolean isAuthorized() {
		return !getAuthorizationHeader().equals("");
	}
}
