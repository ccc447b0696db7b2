/*
 * Shows Facebook comments for a page URL by filling the fb.html asset template with the
 * HTML-escaped URL and the screen width, then loading it into a WebView under that URL's scheme
 * and host. WebViewClientActivity keeps selected hosts inside the app and opens all others in an
 * outside viewer. After Facebook login pages it loads the URL found in their "reload" query
 * parameter. MyChromeClient handles popup windows by stacking a child WebView on the parent layout
 * and hiding the main view until the popup closes.
 */
package com.zalverel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.zalverel.utils.ToolbarUtils;
import com.zalverel.views.MLWebView;
import com.zalverel.views.ZalverelChromeClient;
import com.vrfitness.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FacebookCommentsActivity extends BaseFragmentActivity
{
    private WebView mWebView;
    public static String EXTRA_URL = "EXTRA_URL";
    /**
     * Container that popup WebViews are added to and removed from, looked up by the drawer_layout
     * id.
     */
    RelativeLayout parentLayout;
    /**
     * The current popup view, or null when none is open; set in onCreateWindow and cleared when it
     * closes or when navigation reaches the first host checked in shouldOverrideUrlLoading.
     */
    private WebView childView = null;

    public static String convertStreamToString(InputStream is) throws IOException {
        Writer writer = new StringWriter();

        // Reads in 2048-char chunks decoded as UTF-8 until read returns -1; the stream is closed
        // in finally even if reading throws.
        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return writer.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_web_comments);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        parentLayout = (RelativeLayout) findViewById(R.id.drawer_layout);
        Intent intent = getIntent();
        String url = intent.getStringExtra( EXTRA_URL );
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        mWebView = (WebView) findViewById(R.id.txt_descr_art);

        mWebView.setWebViewClient(new WebViewClientActivity());
        mWebView.setWebChromeClient(new MyChromeClient(this, null, this));

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        // Multiple-window support makes window.open calls reach onCreateWindow instead of loading
        // in this view, and JavaScript may open them without a user gesture.
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setSupportMultipleWindows(true);

        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setDomStorageEnabled(true);
        try {
            // fill the comments template with the page url and screen width
            String fbScript = convertStreamToString(getResources().getAssets().open("fb.html"));
            // htmlEncode escapes the URL before it goes into the markup; replaceAll takes a regex,
            // but this pattern has no special characters, so it matches literally.
            fbScript = fbScript.replace("xxxx", TextUtils.htmlEncode(url));
            fbScript = fbScript.replaceAll("XXXX", ""+width);
            URL furl = new URL( url );
            mWebView.loadDataWithBaseURL(
                    furl.getProtocol()+"://"+furl.getHost(), fbScript, "text/html",null,null);
        } catch (Exception e) {
            // Any failure in reading the asset, filling it or parsing the URL is logged to
            // Crashlytics and leaves the WebView without content.
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(false);
        }

        ToolbarUtils.setBackgroundColor(this, toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    public class WebViewClientActivity extends WebViewClient {
        public WebViewClientActivity() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // This host clears any popup and loads in place, and Facebook hosts also load in
            // place. Any other host, or a URL without one, goes to an ACTION_VIEW intent and is
            // cancelled here by returning true.
            if ("www.zalverel.com".equals(host)) {
                if (childView != null) {
                    childView.setVisibility(View.GONE);
                    mWebView.removeView(childView);
                    childView = null;
                }
                return false;
            } else if ("m.facebook.com".equals(host) || "www.facebook.com".equals(host)) {
                return false;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
            return true;
        }

        private Map<String, List<String>> splitQuery( URL url ) throws UnsupportedEncodingException
        {
            final Map<String, List<String>> query_pairs = new LinkedHashMap<>();
            // Splits on & and decodes around the first =, keeping repeated keys in order, e.g.
            // "reload=a%2Fb&x&reload=c" gives reload=[a/b, c] and x=[null]. A pair with no = or
            // one that starts with = keeps its raw text as the key, with a null value.
            final String[] pairs = url.getQuery().split( "&" );
            for( String pair : pairs ){
                final int idx = pair.indexOf("=");
                final String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8" ) : pair;
                if( !query_pairs.containsKey( key ) ) {
                    query_pairs.put( key, new LinkedList<>() );
                }
                final String value = idx > 0 && pair.length() > idx+1 ? URLDecoder.decode( pair.substring(idx+1), "UTF-8" ) : null;
                query_pairs.get(key).add( value );
            }
            return query_pairs;
        }

        private String getRedirectURL(String url, int pos) {
            try {
                URL u = new URL(url);
                Map<String, List<String>> m = splitQuery(u);
                return m.get("reload").get(pos);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // A malformed URL or a decoding failure yields an empty string, which the caller then
            // loads as the redirect.
            return "";
        }

        public void onPageFinished(WebView view, String url) {
            // After the external-page login step, loading continues at the first reload URL; both
            // callers pass position 0.
            if ( url.startsWith("https://www.facebook.com/connect/connect_to_external_page_widget_loggedin.php") ) {
                // Load redirect URL
                String redirectURL = getRedirectURL(url,0);
                view.loadUrl( redirectURL );

            } else if ( url.startsWith("https://www.facebook.com/plugins/close_popup.php") ) {
                // Loggin was complete.
                // Remove webview and Load redirect URL
                String redirectURL = getRedirectURL(url,0);
                // At the popup-close page the main view's children are cleared before the first
                // reload URL is loaded.
                mWebView.removeAllViews();
                mWebView.loadUrl( redirectURL );
            }
        }
    }
    final class MyChromeClient extends ZalverelChromeClient {
        public MyChromeClient(Activity activity, MLWebView webView, ZalverelChromeClient.ValueCallbackSettable valueCallbackSettable)
        {
            super(activity, webView, valueCallbackSettable);
        }
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
        {
            // The popup shares this activity's client and this chrome client, so its links follow
            // the same host rules and it can open nested windows.
            childView = new WebView( FacebookCommentsActivity.this );
            childView.getSettings().setJavaScriptEnabled(true);
            childView.getSettings().setSavePassword(false);
            childView.setWebViewClient(new WebViewClientActivity());

            childView.setWebChromeClient(this);
            childView.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
            parentLayout.addView(childView);

            childView.requestFocus();

            mWebView.setVisibility( View.GONE );

            // The new view goes back to WebView through the transport in resultMsg; sending the
            // message and returning true tell it a window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(childView);
            resultMsg.sendToTarget();
            return true;
        }
        @Override
        public void onCloseWindow(WebView window)
        {
            // Removes the last child of parentLayout, where onCreateWindow added the popup, then
            // shows and focuses the main view again.
            parentLayout.removeViewAt(parentLayout.getChildCount()-1);
            childView = null;

            mWebView.setVisibility( View.VISIBLE );
            mWebView.requestFocus();
        }
    }
}
