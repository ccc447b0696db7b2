// Stand-in for Google Mobile Ads (pre-20 API): ad sizes in dp; the placeholder takes the height
// (SMART_BANNER's -2, "fit", is shown 50 dp high).
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    final int height;

    public AdSize(int width, int height) {
        this.height = height;
    }
}
