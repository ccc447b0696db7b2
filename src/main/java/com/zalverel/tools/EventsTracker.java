/*
 * Sends app usage events to up to three analytics back ends: Facebook app events, Firebase
 * Analytics and Google Analytics. One shared instance holds a logger for each back end, and each
 * logger stays null until its setter runs. Each track method sends key/value pairs through
 * trackEvent to Facebook and Firebase, and separately sends a category/action/label hit to Google
 * Analytics. A back end that has not been set up is skipped without error, so events sent before
 * activateAnalytics or setFacebookId never reach it.
 */
package com.zalverel.tools;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Post;
import com.zalverel.utils.SettingsUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EventsTracker {

    /**
     * Built eagerly when the class loads, so the context field below is read from BaseApplication
     * at that moment.
     */
    private static EventsTracker sharedTracker = new EventsTracker();
    private AppEventsLogger facebookTracker = null;
    private FirebaseAnalytics firebaseAnalytics;
    private Tracker googleAnalyticsTracker;
    /**
     * Captured once, so every logger this instance creates uses the same context.
     */
    private Context context = BaseApplication.getContext();

    private EventsTracker() {
        //prevent instantiation
    }

    /**
     * The field is set at class load and never cleared, so this normally returns that same
     * instance.
     */
    public static EventsTracker getTracker(){

        if(sharedTracker == null)
            sharedTracker = new EventsTracker();

        return sharedTracker;
	}

    public void setFirebaseAnalytics(){
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * The logger is only created once the Facebook SDK reports itself initialized; otherwise the
     * previous logger stays, which starts as null, and Facebook events are skipped. A later call
     * replaces the logger.
     */
    public void setFacebookId(String facebookId){
        if (FacebookSdk.isInitialized()) {
            facebookTracker = AppEventsLogger.newLogger(context, facebookId);
        }
    }

    /**
     * Fans one event out to Facebook and Firebase only; Google Analytics hits are sent by each
     * caller on their own.
     */
    private void trackEvent(String category, List<Pair<String, String>> parameters){
        trackFacebookEvent(category, parameters);
        trackFirebaseEvent(category, parameters);
    }

    /**
     * Only the first call creates a tracker; later calls with another id are ignored.
     */
    public void setGoogleAnalytics(String googleAnalyticsId) {
        if (googleAnalyticsTracker == null) {
            googleAnalyticsTracker = GoogleAnalytics.getInstance(context)
                    .newTracker(googleAnalyticsId);
        }
    }

    /**
     * Firebase always logs the event, with an empty bundle when there are no parameters. If two
     * pairs share a key, the later value overwrites the earlier one in the bundle.
     */
    private void trackFirebaseEvent(String category, List<Pair<String, String>> parameters){

        if(firebaseAnalytics == null){
            return;
        }
        Bundle bundle = new Bundle();
        if(parameters != null && !parameters.isEmpty()){

            for(Pair<String, String> pair : parameters){
                bundle.putSerializable(pair.first, pair.second);
            }
        }
        firebaseAnalytics.logEvent(category, bundle);
    }

    private void trackGoogleAnalyticsEvent(String category, String action, String label) {
		if (googleAnalyticsTracker != null)
            googleAnalyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
	}

    /**
     * Unlike Firebase, Facebook gets the plain logEvent overload when there are no parameters, not
     * an empty bundle.
     */
    private void trackFacebookEvent(String category, List<Pair<String, String>> parameters){

        if(facebookTracker == null){
            return;
        }

        if(parameters != null && !parameters.isEmpty()){

            Bundle bundle = new Bundle();

            for(Pair<String, String> pair : parameters){
                bundle.putSerializable(pair.first, pair.second);
            }
            facebookTracker.logEvent(category, bundle);
        }else {
            facebookTracker.logEvent(category);
        }
    }

    // Event tracking utils

    // Post events
    public void trackPostOpen(Post post) {
		// The screen view and the "article" hit keyed by URL are only sent when Google Analytics
		// is set up, while the "post" hit by title below relies on the null check inside
		// trackGoogleAnalyticsEvent.
		if (googleAnalyticsTracker != null) {
			trackScreenView(post.url);
            trackGoogleAnalyticsEvent("article", " ", post.url);
		}
        trackGoogleAnalyticsEvent("post", "post", post.title);

        List<Pair<String, String>> list = Arrays.asList(new Pair<>("title", post.getTitle()),
                new Pair<>("id", Integer.toString(post.getId())),
                new Pair<>("url", post.getURL()));

        trackEvent("post", list);
	}

    public void trackPostShare(Post post){
        if (googleAnalyticsTracker != null) {
            trackScreenView(post.url);
            trackGoogleAnalyticsEvent("article", "post_shared", post.url);
        }
        trackGoogleAnalyticsEvent("post_shared", "post_shared", post.title);

        List<Pair<String, String>> list = Arrays.asList(new Pair<>("title", post.getTitle()),
                new Pair<>("id", Integer.toString(post.getId())),
                new Pair<>("url", post.getURL()));
        trackEvent("post_shared", list);
    }

    /**
     * sectionName becomes the "title" parameter and section the "url" parameter; Google Analytics
     * gets only section, as its label.
     */
    public void trackSectionOpen(String sectionName, String section) {

        List<Pair<String, String>> list = Arrays.asList(new Pair<>("title", sectionName),
                new Pair<>("url", section));
        trackEvent("section", list);

        trackGoogleAnalyticsEvent("section", "Section_clicked_in", section);
    }

    public void trackPostOpenCount(int openCount) {

        trackEvent("session_finished", Collections.singletonList(new Pair<>("posts_opened", Integer.toString(openCount))));
        trackGoogleAnalyticsEvent("session_finished", "posts_opened", Integer.toString(openCount));
    }

    public void trackPageOpen(String page) {
        trackEvent("page", Collections.singletonList(new Pair<>("page", page)));
        trackGoogleAnalyticsEvent("page", "page", page);
    }

    /**
     * Sends only to Facebook and Firebase; no Google Analytics hit is made for lists.
     */
    public void trackListOpen(CommonFunctions.HorizontalNavigation list) {

        List<Pair<String, String>> parameters = Arrays.asList(new Pair<>("title", list.label),
                new Pair<>("url", list.endpoint_url));
        trackEvent("list", parameters);
    }

    public void trackSearch(String search_term) {
        trackEvent("search", Collections.singletonList(new Pair<>("searchTerm", search_term)));
        trackGoogleAnalyticsEvent("search", search_term, "");
    }

    /**
     * Facebook and Firebase get only the subject, under the key "email"; the text reaches Google
     * Analytics only, as the action.
     */
    public void trackShare(String text, String subject) {
        trackGoogleAnalyticsEvent("sharing", text, subject);
        trackEvent("sharing", Collections.singletonList(new Pair<>("email", subject)));
    }

    public void trackSettingsAction(String text) {
        trackEvent("activities", Collections.singletonList(new Pair<>("settings", text)));
        trackGoogleAnalyticsEvent("activities", "settings", text);
    }

    public void trackSubscribeClickAction(String text) {
        trackEvent("activities", Collections.singletonList(new Pair<>("subscribe_click", text)));
        trackGoogleAnalyticsEvent("activities", "subscribe_click", text);
    }

    public void trackPurchaseIdAction(String text) {
        trackEvent("activities", Collections.singletonList(new Pair<>("purchase_id", text)));
        trackGoogleAnalyticsEvent("activities", "purchase_id", text);
    }

    /**
     * Parameter keys are prefixed with text, so text "added" produces the keys "added_id" and
     * "added_title".
     */
    public void trackFavorites(String text, Post post) {
        trackGoogleAnalyticsEvent("favorites", text, post.getTitle());

        List<Pair<String, String>> list = Arrays.asList(new Pair<>(text + "_id", String.valueOf(post.getId())),
                new Pair<>(text + "_title", post.getTitle()));
        trackEvent("favorites", list);
    }

    void trackAuthorization(String text) {
        trackEvent("activities", Collections.singletonList(new Pair<>("login", text)));
        trackGoogleAnalyticsEvent("activities", "login", text);
    }

    /**
     * postId takes priority over url. When both are null, Firebase logs an empty bundle and
     * Facebook logs the event without parameters.
     */
    public void trackPushNotificationOpened(Integer postId, String url) {
        if (postId != null) {
            trackGoogleAnalyticsEvent("notificationOpened", "notification_opened_with_post_id", postId.toString());
            trackEvent("notificationOpened", Collections.singletonList(new Pair<>("post_id", postId.toString())));
        } else if (url != null) {
            trackGoogleAnalyticsEvent("notificationOpened", "notification_opened_with_url", url);
            trackEvent("notificationOpened", Collections.singletonList(new Pair<>("url", url)));
        } else {
            trackGoogleAnalyticsEvent("notificationOpened", "notification_opened", "");
            trackEvent("notificationOpened", null);
        }
    }

    /**
     * Any stored platform value that matches none of the three known preference names throws
     * before any event is sent.
     */
    public void trackAdClicked(AdFormat adFormat, AdPosition adPosition, String id) {
        String preferenceString = SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getString("advertising_platform", "");

        String adName;
        if (preferenceString.equals(AdPlatform.GDFP.getSharedPreferencesName())) {
            adName = "gdfp";
        } else if (preferenceString.equals(AdPlatform.ADMOB.getSharedPreferencesName())) {
            adName = "admob";
        } else if (preferenceString.equals(AdPlatform.FB.getSharedPreferencesName())) {
            adName = "facebook";
        } else {
            throw new IllegalArgumentException("Not registered ad name, ad name \"" + preferenceString + "\"");
        }

        List<Pair<String, String>> list = Arrays.asList(new Pair<>("platform", adName),
                new Pair<>("ad_type", adFormat.getStringRepresentation()),
                new Pair<>("ad_position", adPosition.getStringRepresentation()),
                new Pair<>("unit_id", id));
        trackEvent("ad_clicked", list);

        String withGoogle;
        String separator = "`s_";
        String clicked = "_clicked_in_";

        // For the Facebook platform, BANNER and BANNER_HOMEPAGE_TOP this builds
        // "facebook`s_banner_clicked_in_homepage_top".
        withGoogle = adName + separator + adFormat.getStringRepresentation() + clicked + adPosition.getStringRepresentation();

        trackGoogleAnalyticsEvent("ad_clicked", withGoogle, id);
    }


    /**
     * Sets up Google Analytics and Firebase on the shared instance; Facebook is set up separately,
     * through setFacebookId.
     */
    public void activateAnalytics() {
        EventsTracker.getTracker().setGoogleAnalytics(SettingsUtils.getGoogleAnalyticsId());
        EventsTracker.getTracker().setFirebaseAnalytics();
    }

    /**
     * Sends a screen view hit for the given screen name to Google Analytics.
     * @param screenName
     */
	public void trackScreenView(String screenName) {
		// setScreenName stays on the tracker, so later hits from it also carry this screen name.
		if (googleAnalyticsTracker != null) {
			googleAnalyticsTracker.setScreenName(screenName);
			googleAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}


    /**
     * Lowercase names sent as the ad_type parameter and placed inside the Google Analytics action.
     */
    public enum AdFormat {

        BANNER("banner"),
        NATIVE("native"),
        INTERSTITIAL("interstitial");

        private String mStringRepresentation;

        AdFormat(String aName) {
            this.mStringRepresentation = aName;
        }

        public String getStringRepresentation() {
            return mStringRepresentation;
        }

    }

    /**
     * Banner and native positions share "article_top" and "article_bottom", so only the format
     * value tells them apart in reports.
     */
    public enum AdPosition {

        BANNER_HOMEPAGE_TOP("homepage_top"),
        BANNER_HOMEPAGE_BOTTOM("homepage_bottom"),
        BANNER_ARTICLE_TOP("article_top"),
        BANNER_ARTICLE_BOTTOM("article_bottom"),
        NATIVE_LIST("list"),
        NATIVE_ARTICLE_TOP("article_top"),
        NATIVE_ARTICLE_BOTTOM("article_bottom"),
        INTERSTITIAL_ARTICLE("article"),
        INTERSTITIAL_PAGE("page");

        private String mStringRepresentation;

        AdPosition(String aPositionName) {
            this.mStringRepresentation = aPositionName;
        }

        public String getStringRepresentation() {
            return mStringRepresentation;
        }
    }
}
