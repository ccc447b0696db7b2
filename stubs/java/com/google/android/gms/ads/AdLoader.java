// Stand-in for Google Mobile Ads native ad loading (pre-20 API): loadAd hands a placeholder
// content ad (or, with no content listener, app-install ad) to its listener on the main thread,
// then reports it loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {

    private final NativeContentAd.OnContentAdLoadedListener contentListener;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        contentListener = builder.contentListener;
        appInstallListener = builder.appInstallListener;
        adListener = builder.adListener;
    }

    /**
     * The request is ignored and loading never fails, so onAdFailedToLoad is never called, unlike
     * the SDK, which can report no fill or network errors.
     */
    public void loadAd(AdRequest request) {
        final NativeAd.Image image = new NativeAd.Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(Color.LTGRAY);
            }
        };
        new Handler(Looper.getMainLooper()).post(() -> {
            // With both listeners set only the content listener is served, whereas the SDK may
            // return either format.
            if (contentListener != null) {
                contentListener.onContentAdLoaded(new NativeContentAd() {
                    public CharSequence getHeadline() { return "Ad"; }
                    public CharSequence getBody() { return "Placeholder ad"; }
                    public CharSequence getCallToAction() { return "Open"; }
                    public Image getLogo() { return image; }
                });
            } else if (appInstallListener != null) {
                appInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd() {
                    public CharSequence getHeadline() { return "Ad"; }
                    public CharSequence getBody() { return "Placeholder ad"; }
                    public CharSequence getCallToAction() { return "Install"; }
                    public CharSequence getStore() { return null; }
                    public CharSequence getPrice() { return null; }
                    public Image getIcon() { return image; }
                });
            }
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public static class Builder {
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * The options are ignored.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
