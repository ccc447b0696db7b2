/*
 * Reports page-load outcomes to a LoadUrlErrorListener and takes an authorization header value
 * from requests to the site. isLoadingError is cleared in onPageStarted, then set by network
 * errors and by some HTTP errors. It is checked when the page becomes visible, so success is
 * reported only for loads that hit none of those errors. Android 6 and newer report success from
 * onPageCommitVisible, older versions from onPageFinished, so each load reports once.
 */
package com.zalverel.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.zalverel.listener.LoadUrlErrorListener;
import com.zalverel.listener.NativeFunctionsListener;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.views.MLWebView;

import org.apache.hc.core5.http.impl.EnglishReasonPhraseCatalog;

public class UrlWebViewClient extends ZalverelWebViewClient {

    private boolean isLoadingError = false;
    private LoadUrlErrorListener loadUrlErrorListener;

    public UrlWebViewClient(Activity activity, MLWebView mWebView, NativeFunctionsListener nativeFunctionsListener,
                            LoadUrlErrorListener loadUrlErrorListener) {
        super(activity, mWebView, nativeFunctionsListener);
        this.loadUrlErrorListener = loadUrlErrorListener;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // When a request to the root host or one of its subdomains carries a non-empty
        // x-ml-validation header, its value goes to AuthorizeFunctions; the request itself is left
        // to the superclass.
        String val = request.getRequestHeaders().get("x-ml-validation");
        if (val != null && !val.isEmpty() && isRootHost(request.getUrl())) {
            AuthorizeFunctions.setAuthorizationHeader(val);
        }

        return super.shouldInterceptRequest(view, request);
    }

    private static boolean isRootHost(Uri uri) {
        String rootUrl = SettingsUtils.getRootUrl();
        if (uri == null || rootUrl == null) return false;
        String host = uri.getHost();
        String rootHost = Uri.parse(rootUrl).getHost();
        if (host == null || rootHost == null) return false;
        host = host.toLowerCase();
        rootHost = rootHost.toLowerCase();
        if (rootHost.startsWith("www.")) rootHost = rootHost.substring(4);
        return host.equals(rootHost) || host.endsWith("." + rootHost);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        isLoadingError = true;
        // A host lookup failure calls onInternetError and then onAnotherError as well; every other
        // error code calls only onAnotherError.
        if (errorCode == ERROR_HOST_LOOKUP) {
            loadUrlErrorListener.onInternetError(description);
        }
        loadUrlErrorListener.onAnotherError();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
        int statusCode = errorResponse.getStatusCode();
        // Looked up with a null locale, giving the standard English phrase, for example Service
        // Unavailable for 503.
        String reason = EnglishReasonPhraseCatalog.INSTANCE.getReason(errorResponse.getStatusCode(), null);

        if (errorResponse.getStatusCode() == 401) {
            AuthorizeFunctions.authorizationLogout();
            loadUrlErrorListener.onAuthorizationError(webView.getUrl());
        }

        // By operator precedence this is 400, or any status above 401 up to 599 except 404; 401
        // and 404 never mark the load as failed, so the page can still report success.
        if (errorResponse.getStatusCode() == 400 || (errorResponse.getStatusCode() > 401 && errorResponse.getStatusCode() != 404) && errorResponse.getStatusCode() <= 599) {
            isLoadingError = true;
            loadUrlErrorListener.onLoadError(statusCode + " " + reason);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Cleared for each load so an error on a previous page does not block the success callback
        // for this one.
        isLoadingError = false;
    }

    /* Android 6 and newer logic */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLoadingError) {
            loadUrlErrorListener.onLoadSuccessful();
        }
    }

    /* Logic for versions older than Android 6 */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !isLoadingError) {
            loadUrlErrorListener.onLoadSuccessful();
        }
    }
}
