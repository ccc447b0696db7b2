package com.zalverel.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.zalverel.tools.AuthorizeFunctions;
import com.zalverel.tools.ZalverelWebViewClient;
import com.zalverel.utils.LinkUtil;

/**
 * WebView of the app. It keeps the ZalverelWebViewClient given to setup and sends the app's
 * request headers with every page it loads from the site.
 */
public class MLWebView extends WebView {

    /**
     * When true, tag links open in this view instead of a new browser screen.
     */
    public boolean canHandleOwnLinks;

    ZalverelWebViewClient client;

    public MLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null client gets the default ZalverelWebViewClient. Call before the delegating setters.
     */
    public void setup(Activity activity, ZalverelWebViewClient webViewClient) {
        client = webViewClient != null ? webViewClient : new ZalverelWebViewClient(activity, this);
        setWebViewClient(client);
    }

    public boolean handleUrlLoad(String url) {
        return client.handleUrlLoad(url);
    }

    public void setAllowOpenBrowserActivity(boolean allow) {
        client.setAllowOpenBrowserActivity(allow);
    }

    public void setIgnoreFirstUrl(boolean ignoreFirstUrl) {
        client.setIgnoreFirstUrl(ignoreFirstUrl);
    }

    /**
     * Loads HTML that did not come from a navigation (e.g. a cached copy); the boolean is passed
     * to setIgnoreFirstUrl for this load.
     */
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                    String historyUrl, boolean ignoreFirstUrl) {
        setIgnoreFirstUrl(ignoreFirstUrl);
        loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * Pages of the site host carry the login, subscription and commenter headers.
     */
    @Override
    public void loadUrl(String url) {
        if (LinkUtil.isInternalUri(url)) {
            super.loadUrl(url, AuthorizeFunctions.getHttpHeaders());
        } else {
            super.loadUrl(url);
        }
    }
}
