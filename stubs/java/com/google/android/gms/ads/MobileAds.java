// Stand-in for Google Mobile Ads (pre-20 API): there is nothing to set up before the stand-in ads load.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
