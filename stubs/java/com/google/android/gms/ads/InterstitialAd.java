// Stand-in for Google Mobile Ads (pre-20 API) interstitials: loadAd makes a placeholder ad ready
// and reports it loaded; show() counts the showing and reports it opened, then closed a second later.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    /** How many times any interstitial was shown (read by tests). */
    public static volatile int shownCount;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.post(() -> {
            loaded = true;
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        shownCount++;
        mainHandler.post(() -> {
            if (adListener != null) adListener.onAdOpened();
        });
        // The ad covers the screen until the user closes it, a moment later.
        mainHandler.postDelayed(() -> {
            if (adListener != null) adListener.onAdClosed();
        }, 1000);
    }
}
