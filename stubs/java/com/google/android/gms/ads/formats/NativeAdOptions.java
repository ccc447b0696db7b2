// Stand-in for Google Mobile Ads native formats (pre-20 API): options the placeholder ads ignore.
package com.google.android.gms.ads.formats;

public class NativeAdOptions {

    private NativeAdOptions() {
    }

    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
