/*
 * Full-screen video is shown by adding the web view's custom view on top of the window's decor
 * view and taken down by removing it again. The view and its callback are kept between
 * onShowCustomView and onHideCustomView, so only one full-screen view exists at a time. The
 * optional listener hears each change.
 */
package com.zalverel.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalverel.views.MLWebView;
import com.zalverel.views.ZalverelChromeClient;

/**
 * Shows HTML5 video full screen over the whole activity window and tells the listener when full
 * screen starts and ends.
 */
public class FullScreenChromeClient extends ZalverelChromeClient {

    public interface FullScreenListener {
        void onFullScreenShown();

        void onFullScreenHidden();
    }

    /**
     * Optional; while null, full-screen changes notify no one.
     */
    private FullScreenListener fullScreenListener;
    private View customView;
    private CustomViewCallback customViewCallback;

    public FullScreenChromeClient(Activity activity, MLWebView webView, ValueCallbackSettable valueCallbackSettable) {
        super(activity, webView, valueCallbackSettable);
    }

    public void setFullScreenListener(FullScreenListener listener) {
        fullScreenListener = listener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while one view is already showing is refused at once by telling its
        // callback that the view is hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (fullScreenListener != null) {
            fullScreenListener.onFullScreenShown();
        }
    }

    /**
     * Does nothing while no video is full screen.
     */
    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(customView);
        // Reset so that the next onShowCustomView is accepted instead of refused.
        customView = null;
        customViewCallback.onCustomViewHidden();
        if (fullScreenListener != null) {
            fullScreenListener.onFullScreenHidden();
        }
    }
}
