// Stand-in for Google Mobile Ads native formats (pre-20 API): the base of content and app-install ads.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
