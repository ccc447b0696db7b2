// Stand-in for Facebook Audience Network: only the native ad height types the code chooses between.
package com.facebook.ads;

public class NativeAdView {

    public enum Type {
        HEIGHT_100, HEIGHT_120, HEIGHT_300, HEIGHT_400
    }
}
