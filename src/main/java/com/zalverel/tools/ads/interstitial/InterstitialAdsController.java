package com.zalverel.tools.ads.interstitial;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.AdPlatform;
import com.zalverel.tools.AuthorizeFunctions;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.utils.SettingsUtils;

/**
 * Keeps one AdMob interstitial loaded and shows it once the reader has opened as many posts as the
 * "android_interstitial_interval" setting asks for.
 */
public class InterstitialAdsController {

    private static InterstitialAdsController sInstance;

    private InterstitialAd mAdMobInterstitial;
    private String mUnitId;
    /**
     * Where the ad now on screen was shown from, for click tracking.
     */
    private EventsTracker.AdPosition mAdPosition;

    private InterstitialAdsController() {
    }

    public static InterstitialAdsController getInstance() {
        if (sInstance == null) {
            sInstance = new InterstitialAdsController();
        }
        return sInstance;
    }

    /**
     * Interstitials need AdMob or Google Ad Manager and a unit id. Subscribers get them only when
     * the settings show interstitials to subscribers.
     */
    private static boolean areInterstitialsAllowed() {
        if (BaseApplication.shouldDisableAllKindOfAds()) {
            return false;
        }
        SharedPreferences settings = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        // As in CommonFunctions.insertAd, a platform never stored means AdMob.
        String platform = settings.getString("advertising_platform", AdPlatform.ADMOB.getSharedPreferencesName());
        if (!platform.equals(AdPlatform.ADMOB.getSharedPreferencesName()) && !platform.equals(AdPlatform.GDFP.getSharedPreferencesName())) {
            return false;
        }
        if (SettingsUtils.getInterstitialAdUnitId().isEmpty()) {
            return false;
        }
        return !(SettingsUtils.isSubscriptionEnabled() && AuthorizeFunctions.isSubscribed() && !CommonFunctions.isShowInterstitialAds());
    }

    /**
     * Starts loading an interstitial unless one is ready. A changed unit id gets a new ad.
     */
    public void loadInterstitial() {
        if (!areInterstitialsAllowed()) {
            return;
        }
        String unitId = SettingsUtils.getInterstitialAdUnitId();
        if (mAdMobInterstitial == null || !unitId.equals(mUnitId)) {
            mUnitId = unitId;
            mAdMobInterstitial = new InterstitialAd(BaseApplication.getContext());
            mAdMobInterstitial.setAdUnitId(unitId);
            mAdMobInterstitial.setAdListener(new ControllerAdListener(null));
        }
        if (!mAdMobInterstitial.isLoaded()) {
            mAdMobInterstitial.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Null until loadInterstitial has created the ad. A listener the caller sets on it is kept and
     * still told of every event.
     */
    public InterstitialAd getAdMobInterstitial() {
        return mAdMobInterstitial;
    }

    /**
     * Shows the loaded interstitial once the posts opened this session reach the interval, then
     * counts from 0 again. With countPosts false the count is not checked. When the ad is not ready
     * it is loaded for a later call.
     *
     * @return true if the ad was shown
     */
    public boolean showInterstitial(Activity activity, EventsTracker.AdPosition adPosition, boolean countPosts) {
        if (!areInterstitialsAllowed() || activity == null || activity.isFinishing()) {
            return false;
        }
        int interval = CommonFunctions.getIntPreference(SettingsUtils.getSettingsPreference(BaseApplication.getContext()), "android_interstitial_interval", 0);
        if (countPosts && CommonFunctions.getPostsPerSession() < interval) {
            return false;
        }
        if (mAdMobInterstitial == null || !mAdMobInterstitial.isLoaded()) {
            loadInterstitial();
            return false;
        }
        // A caller may have replaced the listener; it is wrapped so the ad still reloads on close.
        AdListener listener = mAdMobInterstitial.getAdListener();
        if (!(listener instanceof ControllerAdListener)) {
            mAdMobInterstitial.setAdListener(new ControllerAdListener(listener));
        }
        mAdPosition = adPosition;
        mAdMobInterstitial.show();
        CommonFunctions.resetPostsPerSession();
        return true;
    }

    /**
     * Reloads the ad after it is closed and tracks clicks, passing every event on to the caller's
     * listener, if any.
     */
    private class ControllerAdListener extends AdListener {
        private final AdListener mCallerListener;

        ControllerAdListener(AdListener callerListener) {
            mCallerListener = callerListener;
        }

        @Override
        public void onAdLoaded() {
            if (mCallerListener != null) mCallerListener.onAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (mCallerListener != null) mCallerListener.onAdFailedToLoad(errorCode);
        }

        @Override
        public void onAdOpened() {
            if (mCallerListener != null) mCallerListener.onAdOpened();
        }

        @Override
        public void onAdClosed() {
            if (mCallerListener != null) mCallerListener.onAdClosed();
            loadInterstitial();
        }

        // The SDK's click callback (the stand-in AdListener does not declare it, hence no @Override).
        public void onAdClicked() {
            EventsTracker.getTracker().trackAdClicked(EventsTracker.AdFormat.INTERSTITIAL, mAdPosition, mUnitId);
        }
    }
}
