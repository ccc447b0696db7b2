package com.zalverel.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Chrome client of the app's web views. It answers file inputs by starting a chooser; the chosen
 * files reach the page from BaseFragmentActivity.onActivityResult through the host's callback.
 */
public class ZalverelChromeClient extends WebChromeClient {

    public static final int FILE_CHOOSER_REQUEST = 1001;

    /**
     * Keeps the file chooser callback of a web view between the chooser start and its result.
     */
    public interface ValueCallbackSettable {
        ValueCallback onValueCallbackGet();

        void onValueCallbackSet(ValueCallback callback);
    }

    protected Activity activity;
    private ValueCallbackSettable valueCallbackSettable;

    public ZalverelChromeClient(Activity activity, MLWebView webView, ValueCallbackSettable valueCallbackSettable) {
        this.activity = activity;
        this.valueCallbackSettable = valueCallbackSettable;
    }

    /**
     * Declined (false) when there is no host or the host does not keep the callback, since the
     * result could then never be delivered.
     */
    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        if (valueCallbackSettable == null) {
            return false;
        }
        ValueCallback pending = valueCallbackSettable.onValueCallbackGet();
        if (pending != null) {
            pending.onReceiveValue(null);
        }
        valueCallbackSettable.onValueCallbackSet(filePathCallback);
        if (valueCallbackSettable.onValueCallbackGet() != filePathCallback) {
            return false;
        }
        try {
            activity.startActivityForResult(Intent.createChooser(params.createIntent(), null), FILE_CHOOSER_REQUEST);
        } catch (ActivityNotFoundException e) {
            valueCallbackSettable.onValueCallbackSet(null);
            return false;
        }
        return true;
    }
}
