// Stand-in for Google Mobile Ads (pre-20 API) banners: fill() puts a plain "Ad" box of the ad's
// height in the view and reports it loaded on the main thread; a tap on the box opens the ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    protected AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void destroy() {
        removeAllViews();
        adListener = null;
    }

    protected void fill(AdSize size) {
        int heightDp = size != null && size.height > 0 ? size.height : 50;
        TextView box = new TextView(getContext());
        box.setText("Ad");
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.LTGRAY);
        box.setOnClickListener(v -> {
            if (adListener != null) adListener.onAdOpened();
        });
        removeAllViews();
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (heightDp * getResources().getDisplayMetrics().density)));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) adListener.onAdLoaded();
        });
    }
}
