package com.zalverel.tools.ads.native_ads_list.facebook;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.vrfitness.android.R;

/**
 * Binds an Audience Network native ad into the layout that CommonFunctions.getFacebookAdView
 * inflated into the container (item_fb_small_ad, or item_fb_large_ad for HEIGHT_300/400; the type
 * has already chosen the layout).
 */
public class NativeFacebookAdViewHolder {

    private final NativeAd mNativeAd;
    private final ViewGroup mContainer;

    public NativeFacebookAdViewHolder(NativeAd nativeAd, NativeAdView.Type type, ViewGroup container) {
        mNativeAd = nativeAd;
        mContainer = container;
    }

    /**
     * Call once the ad has loaded: fills the texts and makes the whole container the ad's
     * clickable area.
     */
    public void initAdView() {
        ((TextView) mContainer.findViewById(R.id.fb_ad_title)).setText(mNativeAd.getAdTitle());
        ((TextView) mContainer.findViewById(R.id.fb_ad_body)).setText(mNativeAd.getAdBody());
        ((TextView) mContainer.findViewById(R.id.fb_ad_social_context)).setText(mNativeAd.getAdSocialContext());
        ((Button) mContainer.findViewById(R.id.fb_ad_call_to_action)).setText(mNativeAd.getAdCallToAction());
        mNativeAd.registerViewForInteraction(mContainer);
    }
}
