package com.zalverel.subscription;

import android.app.Activity;

import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.ads.interstitial.InterstitialAdsController;

/**
 * The onFailed step of BillingManager.startServiceConnection: when billing cannot tell whether the
 * user subscribed, the interstitial is shown as it is when billing is off. The controller still
 * applies the stored subscription state.
 */
public class ShowInterstitialOnFailRunnable implements Runnable {

    private final Activity mActivity;
    private final BillingManager mBillingManager;
    private final EventsTracker.AdPosition mAdPosition;

    public ShowInterstitialOnFailRunnable(Activity activity, BillingManager billingManager, EventsTracker.AdPosition adPosition) {
        mActivity = activity;
        mBillingManager = billingManager;
        mAdPosition = adPosition;
    }

    @Override
    public void run() {
        // Skipped once the screen has gone and released its billing manager.
        if (!mBillingManager.isDestroyed() && !mActivity.isFinishing()) {
            InterstitialAdsController.getInstance().showInterstitial(mActivity, mAdPosition, true);
        }
    }
}
