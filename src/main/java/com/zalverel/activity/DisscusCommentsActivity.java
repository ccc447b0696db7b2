/*
 * Shows a comment thread in a full-screen WebView loaded from the URL passed as EXTRA_URL, with
 * JavaScript on and a progress bar that stays up until the page reports full progress.
 * MyWebViewClient watches finished pages and, after a logout or a Disqus login-success page, loads
 * the comment URL's login.php. The back key walks the WebView history before leaving the activity,
 * and the toolbar's up button finishes with a slide animation.
 */
package com.zalverel.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalverel.utils.ToolbarUtils;
import com.vrfitness.android.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class DisscusCommentsActivity extends BaseFragmentActivity
{
	private WebView mWebView;
	private MaterialProgressBar progressBar;
	/**
	 * Intent key callers use to pass the comment page URL; it is read once in onCreate.
	 */
	public static String EXTRA_URL = "EXTRA_URL";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_web_comments);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		final Intent intent = getIntent();
		String url = intent.getStringExtra( EXTRA_URL );

		progressBar = (MaterialProgressBar) findViewById(R.id.progress_for_component);
		mWebView = (WebView) findViewById(R.id.txt_descr_art);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);

		settings.setLoadWithOverviewMode(true);
		mWebView.requestFocusFromTouch();
		// The client keeps the starting URL so it can build the login reload path after a login or
		// logout.
		MyWebViewClient disqusClient = new MyWebViewClient(url);
		mWebView.setWebViewClient(disqusClient);
		mWebView.loadUrl(url);
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				// Intermediate values leave the bar showing; only the value 100 hides it, so a
				// page that never reaches full progress keeps it visible.
				if (newProgress == 100)
				{
					progressBar.setVisibility( View.GONE );
				}
			}
		});
		progressBar.setVisibility( View.VISIBLE );

        // Accepting third-party cookies can only be set from Lollipop on; older releases keep
        // their default.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(false);
        }
        ToolbarUtils.setBackgroundColor(this, toolbar);

	}

	public class MyWebViewClient extends WebViewClient
	{
		private String myUrl;

		public MyWebViewClient(String url)
		{
			myUrl = url;
		}

		public void onPageStarted(final WebView view, String url, Bitmap icon)
		{
			// One second after a page starts, the view is scrolled to x = 0 at its current y, so a
			// horizontal offset is dropped and the vertical one kept, e.g. (120, 800) becomes (0,
			// 800).
			final Handler handler = new Handler();

			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					int y = view.getScrollY();
					view.scrollTo(0, y);
				}
			}, 1000);
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		public void onPageFinished(WebView view, String url)
		{
			// A URL containing "logout" or the Disqus login-success path loads myUrl plus
			// "/login.php", e.g. a myUrl ending in "/thread" leads to "/thread/login.php".
			if (url.indexOf("logout") > -1 || url.indexOf("disqus.com/next/login-success") > -1)
			{
				view.loadUrl(myUrl+"/login.php");
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		if (mWebView.canGoBack())
		{
			mWebView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
				break;
		}
		// Every item is reported as handled, including ones other than home.
		return true;
	}
}
