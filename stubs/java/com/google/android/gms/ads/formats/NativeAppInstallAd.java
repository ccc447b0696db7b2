// Stand-in for Google Mobile Ads native formats (pre-20 API): an app-install ad, as AdLoader hands it over.
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract CharSequence getCallToAction();

    public abstract CharSequence getStore();

    public abstract CharSequence getPrice();

    public abstract Image getIcon();
}
