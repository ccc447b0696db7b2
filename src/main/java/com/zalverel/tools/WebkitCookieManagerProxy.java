/*
 * put and get never use the store and policy given to the constructor. put copies each Set-Cookie
 * or Set-Cookie2 value into android.webkit.CookieManager under the full URI string, and get reads
 * that manager's cookie string back for the same URI.
 */
package com.zalverel.tools;

import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A java.net cookie handler backed by the WebView cookie store, so that HTTP calls (OkHttp,
 * HttpURLConnection) and WebViews share the same cookies, e.g. the login.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {

    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        // A null uri or null headers store nothing, so no exception is thrown.
        if (uri == null || responseHeaders == null) {
            return;
        }
        android.webkit.CookieManager webkit = android.webkit.CookieManager.getInstance();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // Header names are compared ignoring case, and all other headers are skipped.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey()) || "Set-Cookie2".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    webkit.setCookie(uri.toString(), cookie);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        String cookies = uri != null ? android.webkit.CookieManager.getInstance().getCookie(uri.toString()) : null;
        // A null or empty cookie string gives an empty map, so no Cookie header is added;
        // otherwise the whole string goes into one Cookie header.
        if (cookies == null || cookies.isEmpty()) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookies));
    }
}
