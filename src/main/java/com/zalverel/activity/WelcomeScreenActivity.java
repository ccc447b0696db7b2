/*
 * Shows a web welcome page that the user must confirm before the activity returns RESULT_OK with a
 * "status" extra of "OK". The page confirms by calling performClick on the JavaScript object
 * "mlConfirmButton", which records the press in preferences, initialises the SDK and finishes. A
 * retry button reloads the page once the connection check passes, and back navigates the page
 * history or moves the task to the background rather than closing the screen.
 */
package com.zalverel.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.utils.SdkInitializer;
import com.vrfitness.android.R;

public class WelcomeScreenActivity extends BaseFragmentActivity {

    public static final String WELCOME_SCREEN_URL_EXTRA = "welcome_screen_url";
    private WebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_screen);
        final String welcomeScreenUrl = getIntent().getStringExtra(WELCOME_SCREEN_URL_EXTRA);
        if (welcomeScreenUrl == null) {
            // The URL extra is required; starting this activity without it fails immediately.
            throw new RuntimeException("Welcome screen url was not passed");
        }
        webView = (WebView) findViewById(R.id.webview);
        final RelativeLayout layout_error = (RelativeLayout) findViewById(R.id.layout_error);
        Button button = (Button) layout_error.findViewById(R.id.btn_retry_connection);

        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages loaded in this WebView can call mlConfirmButton.performClick() from JavaScript;
        // only methods marked with JavascriptInterface are exposed.
        webView.addJavascriptInterface(new Object() {

            @SuppressWarnings("unused")
            @JavascriptInterface
            public void performClick() {
                MySharedPreferences sp = new MySharedPreferences(getBaseContext());
                // The press is saved before SDK init and the result, and init receives the push
                // preference as stored.
                sp.setPreferenceWelcomeScreenPressed();
                SdkInitializer.init(WelcomeScreenActivity.this, sp.getPreferencesPush());
                Intent intent = new Intent();
                intent.putExtra("status", "OK");
                setResult(RESULT_OK, intent);
                finish();
            }
        }, "mlConfirmButton");
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(welcomeScreenUrl);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean hasInternet = CommonFunctions.hasInternet(getBaseContext());
                if (hasInternet) {
                    layout_error.setVisibility(View.GONE);
                    webView.loadUrl(welcomeScreenUrl);
                } else {
                    // When still offline, the error layout stays visible and only a toast is
                    // shown.
                    Toast.makeText(getBaseContext(), getResources().
                            getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                }
            }
        });
        // The page load starts regardless; this check only decides whether the error overlay is
        // shown over it.
        boolean hasInternet = CommonFunctions.hasInternet(getApplicationContext());
        if (hasInternet) {
            layout_error.setVisibility(View.GONE);
        } else {
            layout_error.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        // Passes an OK status from an activity started with WELCOME_REQUEST back to this
        // activity's own caller and closes.
        if (requestCode == SplashScreenActivity.WELCOME_REQUEST) {
            String status = data.getStringExtra("status");
            if (status.equals("OK")) {
                Intent mIntent = new Intent();
                mIntent.putExtra("status", "OK");
                setResult(RESULT_OK, mIntent);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // With no page history left, the task goes to the background instead of finishing, so
            // back cannot skip the welcome step.
            moveTaskToBack(true);
        }
    }
}
