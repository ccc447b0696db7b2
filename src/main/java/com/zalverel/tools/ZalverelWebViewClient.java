/*
 * A WebViewClient for an MLWebView that decides, for each navigation, whether the WebView loads
 * the URL itself, a native screen opens, another app or a custom tab takes it, or a background
 * lookup resolves it first. After each page finishes loading, it injects a fixed link-rewriting
 * script, a script and CSS taken from settings, and a hiding rule. It also exposes
 * JSPostOnClickListener to page scripts as "nativeFunctions" so pages can call back into the app.
 * The flags bAllowBrowserActivity, fromImagePager and ignoreFirstUrl gate handleUrlLoad. The
 * optional ProgressLoadListener hears -1 when a page starts, 0 while an external link is being
 * checked, and 100 when loading is hidden.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.CategoryActivity;
import com.zalverel.activity.LoginActivity;
import com.zalverel.activity.NativeActivity;
import com.zalverel.activity.PageActivity;
import com.zalverel.activity.PayWallActivity;
import com.zalverel.activity.WebActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.listener.HandleLoadUrlListener;
import com.zalverel.listener.ImageSaveListener;
import com.zalverel.listener.NativeFunctionsListener;
import com.zalverel.listener.ProgressLoadListener;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.utils.IntentUtils;
import com.zalverel.utils.LinkUtil;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.ShareUtils;
import com.zalverel.utils.Utils;
import com.zalverel.views.MLWebView;
import com.vrfitness.android.R;

import org.json.JSONObject;

public class ZalverelWebViewClient extends WebViewClient {
	public static String EXTERNAL_LINK_PREFIX = "external:";
	private ProgressLoadListener progressLoadListener;
	private String type;
	private View childView = null;
	private boolean fromImagePager = false;
	/**
	 * While false, handleUrlLoad returns false for every URL, so the WebView loads everything
	 * itself. onPageFinished sets it back to true only when ignoreFirstUrl was set.
	 */
	private boolean bAllowBrowserActivity = true;
	/**
	 * Posted 250 ms after a page finishes so that childView becomes visible only once the page has
	 * had time to render.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			if (childView != null)
				childView.setVisibility(View.VISIBLE);
		}
	};

	private Activity mContext;
	private MLWebView webView;
	/**
	 * On the next finished page, onPageFinished clears this flag and re-enables
	 * bAllowBrowserActivity.
	 */
	private boolean ignoreFirstUrl;
	private HandleLoadUrlListener handleLoadUrlListener;
	private NativeFunctionsListener nativeFunctionsListener;

	/**
	 * Static, so one copy is shared by every instance. The first constructor call that finds
	 * either value null reads both from settings, with "" when a key is missing.
	 */
	private static String webview_js, webview_css;

	/**
	 * Only this constructor sets nativeFunctionsListener; with the other two it stays null, and
	 * handleButton then skips the listener calls.
	 */
	protected ZalverelWebViewClient(Activity context, MLWebView _webView,
			NativeFunctionsListener nativeFunctionsListener) {

		if (webview_css == null || webview_js == null) {
			SharedPreferences preferences = SettingsUtils.getSettingsPreference(context);

			webview_js = preferences.getString("webview_js", "");
			webview_css = preferences.getString("webview_css", "");
		}

		this.mContext = context;
		this.nativeFunctionsListener = nativeFunctionsListener;

		webView = _webView;
		// Registered in the constructor so the bridge is in place before the first page's scripts
		// run.
		webView.addJavascriptInterface(new JSPostOnClickListener(), "nativeFunctions");
	}

	public ZalverelWebViewClient(Activity context, MLWebView _webView) {

		if (webview_css == null || webview_js == null) {
			SharedPreferences preferences = SettingsUtils.getSettingsPreference(context);

			webview_js = preferences.getString("webview_js", "");
			webview_css = preferences.getString("webview_css", "");
		}

		this.mContext = context;
		webView = _webView;
		webView.addJavascriptInterface(new JSPostOnClickListener(), "nativeFunctions");
	}

	public ZalverelWebViewClient(Activity context, MLWebView _webView,
			HandleLoadUrlListener _listener) {

		if (webview_css == null || webview_js == null) {
			SharedPreferences preferences = SettingsUtils.getSettingsPreference(context);

			webview_js = preferences.getString("webview_js", "");
			webview_css = preferences.getString("webview_css", "");
		}

		this.mContext = context;
		handleLoadUrlListener = _listener;
		webView = _webView;
		webView.addJavascriptInterface(new JSPostOnClickListener(), "nativeFunctions");
	}

	/**
	 * Page JavaScript calls these methods on the WebView's bridge thread, not the UI thread, which
	 * is why the methods that touch webView wrap the work in webView.post.
	 */
	public class JSPostOnClickListener {
		JSPostOnClickListener() {
		}

		@JavascriptInterface
		public void handlePost(String post_id) {
			// post_id arrives as text and is parsed with Integer.valueOf, so it must hold a
			// decimal integer.
			Intent toPostView = new Intent(mContext, ArticleActivity.class);
			toPostView.putExtra("ARTICLE_ID", Integer.valueOf(post_id));
			mContext.startActivity(toPostView);
		}

		@JavascriptInterface
		public void setMLCommenter(String comments) {
			// Stores the commenter headers first and then reloads the current URL on the UI
			// thread, so the reload happens after the headers are set. Without a connection,
			// nothing is reloaded.
			AuthorizeFunctions.setCommentsHeaders(comments);
			webView.post(new Runnable() {
				@Override
				public void run() {
					if (CommonFunctions.hasInternet(BaseApplication.getContext()))
						webView.loadUrl(webView.getUrl());
				}
			});
		}

		@JavascriptInterface
		public void handleLink(String url, String title) {
			LinkUtil.openInNativeBrowser(BaseApplication.getContext(), url, title);
		}

		@JavascriptInterface
		public void handleLink(String url, String title, String type) {

			// "native" and "internal" select the two in-app openers. Any other type, including an
			// unknown one, goes to the outside browser. type must not be null, because type.equals
			// is called on it.
			if (type.equals("native"))
				LinkUtil.openInNativeBrowser(BaseApplication.getContext(), url, title);
			else if (type.equals("internal"))
				LinkUtil.openInCustomTab(mContext, url);
			else
				LinkUtil.openInBrowser(mContext, url);


			// Section opens are tracked only when setViewType was given "sections". The constant
			// comes first, so a null type is simply not tracked.
			if("sections".equals(getViewType())) {
				EventsTracker.getTracker().trackSectionOpen(title, url);
			}
		}

		@JavascriptInterface
		public void handleButton(String button_type, String ios_product_id, String productPageUrl) {
			// A switch on a String throws NullPointerException when button_type is null. Unknown
			// types are forwarded to nativeFunctionsListener, if one is set.
			switch (button_type) {
				case "in_app_purchase":
					EventsTracker.getTracker().trackSubscribeClickAction("in_app_purchase");
					if (nativeFunctionsListener != null) nativeFunctionsListener.onHandleSubscriptionButton(ios_product_id);
					break;
				case "subscription_screen":
					EventsTracker.getTracker().trackSubscribeClickAction("subscription_button");
					Intent toPaywall = new Intent(mContext, PayWallActivity.class);
					toPaywall.putExtra("url", productPageUrl);
					mContext.startActivity(toPaywall);
					break;
				case "login":
					Intent toLogin = new Intent(mContext, LoginActivity.class);
					toLogin.putExtra("isCanBack", true);
					mContext.startActivity(toLogin);
					break;
				default:
					if (nativeFunctionsListener != null) nativeFunctionsListener.onHandleButton(button_type);
					break;
			}
		}

		@JavascriptInterface
		public void reloadWebview() {
			webView.post(new Runnable() {
				@Override
				public void run() {
					if (CommonFunctions.hasInternet(BaseApplication.getContext())) {
						// The cache is cleared before the reload so the page is fetched again
						// rather than served from cache.
						webView.clearCache(true);
						webView.loadUrl(webView.getUrl());
					}
				}
			});
		}
	}

	/**
	 * Builds an ACTION_SEND intent with the rfc822 type so email apps can handle it. cc is put as
	 * a single String, while the address is wrapped in a one-element array.
	 */
	public static Intent newEmailIntent(String address, String subject, String body, String cc) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_CC, cc);
		intent.setType("message/rfc822");
		return intent;
	}

	public void setViewType(String viewType) {
		type = viewType;
	}

	public String getViewType() {
		return type;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (ignoreFirstUrl) {
			ignoreFirstUrl = !ignoreFirstUrl;
			bAllowBrowserActivity = true;
		}

		// Only reveals the view; nothing here hides it again.
		if (childView != null) {
			/*
			 * Reveal the child view shortly after the page has finished loading.
			 */
			new Handler().postDelayed(mRunnable, 250);
		}

		// The script hooks the element with id input_5_2 so a click calls test.showPicker(). It
		// cancels clicks on links whose only child is an img, and prefixes target="_blank" hrefs
		// with EXTERNAL_LINK_PREFIX unless they already start with it, so already-prefixed links
		// are not prefixed twice.
		view.loadUrl("javascript: ( function() { " +
						"var picker = document.getElementById('input_5_2'); if(picker) picker.addEventListener('click', function(event){test.showPicker();});"+
						"var elements = document.getElementsByTagName('a'); " +
						"for(var i = 0; i < elements.length; i++) { " +
						"\t\tvar elem = elements[i];"+
						"if(elem.children.length==1){"+
						"           if(elem.children[0].tagName.toLowerCase()=='img')"+
						"               elem.addEventListener('click', function(event){"+
						"    event.preventDefault();});" +
						"       } "+
						"\t\tif(elem.target == '_blank' && elem.getAttribute('href') != undefined && elem.getAttribute('href').indexOf('"
								+ EXTERNAL_LINK_PREFIX + "') != 0) { " + "\t\t\telem.href = '" + EXTERNAL_LINK_PREFIX
								+ "' + elem.href; " + "\t\t} } })();");

		// webview_js is passed straight to loadUrl, so the stored value must itself be a complete
		// javascript: URL.
		if (webview_js.length() > 0)
			view.loadUrl(webview_js);

		if (webview_css.length() > 0)
			injectCSS(view, webview_css);

		// Added after any settings CSS so pages can hide elements by giving them the ml_hide
		// class.
		injectCSS(view, ".ml_hide { display: none; }");
	}

	/**
	 * JSONObject.quote escapes the CSS into a quoted JavaScript string literal, so quotes and
	 * newlines in it cannot break the script. Every call also reports progress 100, so each
	 * finished page hides the indicator at least once.
	 */
	public void injectCSS(WebView webView, String css) {
		webView.loadUrl("javascript:(function() { " + "var head = document.getElementsByTagName('head')[0]; "
				+ "var style = document.createElement('style');" + "style.type = 'text/css'; " + "style.innerHTML = "
				+ JSONObject.quote(css) + "; " + "head.appendChild(style); " + "})()");
		hideLoadingIndicator();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// -1 marks the start of a page load, distinct from the 0 shown while an external link is
		// being checked.
		if (progressLoadListener != null)
			progressLoadListener.onProgressChanged(-1);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		hideLoadingIndicator();

		return handleUrlLoad(url);
	}

	public void setIgnoreFirstUrl(boolean ignoreFirstUrl) {
		this.ignoreFirstUrl = ignoreFirstUrl;
	}

	public void setProgressLoadListener(ProgressLoadListener _listener) {
		progressLoadListener = _listener;
	}

	public void setChildView(View childView) {
		this.childView = childView;
	}

	/**
	 * Returns false only when the WebView should load the URL itself: while bAllowBrowserActivity
	 * is false, or for the asset base URL. Every other path returns true, including paths that
	 * hand the URL to another component or open nothing at all.
	 */
	public boolean handleUrlLoad(String url) {
		if (!bAllowBrowserActivity) {
			return false;
		}

		if (CommonFunctions.hasImageSuffix(url)) {
			ImageSaveListener listener = new ImageSaveListener(mContext, webView);
			listener.launchImageViewer(url);
			return true;
		}

		if (CommonFunctions.hasPdfSuffix(url)) {
			Intent pdfIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mContext.startActivity(pdfIntent);
			return true;
		}

		String paramRootUrl = SettingsUtils.getRootUrl();

		paramRootUrl = paramRootUrl.replace("http://", "");
		paramRootUrl = paramRootUrl.replace("https://", "");
		paramRootUrl = paramRootUrl.replace("www.", "");

		if (!url.equals("file:///android_asset/webkit/")) {
			// A single navigation that follows the image pager is swallowed, and the flag is
			// cleared so the next one is handled normally.
			if (fromImagePager) {
				fromImagePager = false;
				return true;
			}

			boolean isExternal = false;
			if (url.startsWith(EXTERNAL_LINK_PREFIX)) {
				url = url.substring(EXTERNAL_LINK_PREFIX.length());
				isExternal = true;
			}
			boolean detectInternalLinks = SettingsUtils.willDetectInternalLink();

			// These scheme names are matched anywhere in the URL, not only at its start.
			if (url.contains("mailto:") || url.contains("tel:") || url.contains("maps:") || url.contains("fb:")) {
				IntentUtils.handleIntentFromUri(mContext, Uri.parse(url));
				return true;
			}
			// The URL is treated as external when internal-link detection is off, when it does not
			// contain the site host, or when it mentions twitter.com or facebook.com.
			if (!detectInternalLinks || !url.contains(paramRootUrl) || url.contains("twitter.com") || url.contains("facebook.com")) {

				if(LinkUtil.isTinyUrl(url)) {
					LinkUtil.openInCustomTab(mContext, url);
				} else
					proceedExternalLink(url, paramRootUrl, isExternal);
			} else {
				if (LinkUtil.isPage(url)) {
					int pageId = CommonFunctions.getID(url);
					String pageUrl = SettingsUtils.getPageUrl() + pageId;
					Intent pageIntent = new Intent(mContext, PageActivity.class);
					pageIntent.putExtra(PageActivity.EXTRA_ID, pageId);
					pageIntent.putExtra(PageActivity.EXTRA_IS_FROM_MENU, false);
					pageIntent.putExtra(PageActivity.EXTRA_URL, pageUrl);
					mContext.startActivity(pageIntent);
				} else if (LinkUtil.isPost(url)) {
					int postId = CommonFunctions.getID(url);
					Intent postIntent = new Intent(mContext, ArticleActivity.class);
					postIntent.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, postId);
					mContext.startActivity(postIntent);
				} else if (LinkUtil.isCategory(url)) {
					Intent categoryIntent = new Intent(mContext, CategoryActivity.class);
					categoryIntent.putExtra(CategoryActivity.EXTRA_SLUG, LinkUtil.getCategorySlugFromUrl(url));
					mContext.startActivity(categoryIntent);
				} else if (LinkUtil.isTag(url)) {
					openUrlInBrowserActivity(url);

				} else {
					// A site URL ending in "#" opens nothing, yet still returns true, so the
					// WebView does not navigate.
					if (!url.endsWith("#")) {
						if (handleLoadUrlListener != null)
							handleLoadUrlListener.OnHandleUrlStart();
						final String finalUrl = url;
						// The permalink lookup makes a network request, so it runs on a new
						// thread. OnHandleUrlEnd fires before the null check, so the listener
						// hears the end even when the lookup returns nothing.
						new Thread(new Runnable() {
							@Override
							public void run() {
								ZalverelAPI api = new ZalverelAPI();
								ZalverelAPI.permalinkResponse response = api.getPostFromUrlRetrofit(finalUrl, true, 0);
								if (handleLoadUrlListener != null)
									handleLoadUrlListener.OnHandleUrlEnd();

								if (response == null || response.type == null)
									return;

								switch (response.type) {
									case "post":
										Intent postIntent = new Intent(BaseApplication.getContext(), ArticleActivity.class);
										postIntent.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, response.ID);
										mContext.startActivity(postIntent);
										break;
									case "category":


										// The category's list screen depends on the list-type
										// setting: a web list opens WebActivity, and a native list
										// opens NativeActivity with the category URL as its
										// endpoint.
										if (SettingsUtils.isWebListType()) {
											Intent catIntent = new Intent(BaseApplication.getContext(), WebActivity.class);
											catIntent.putExtra(WebActivity.EXTRA_TITLE, response.title);
											catIntent.putExtra(WebActivity.EXTRA_URL, SettingsUtils.getCategoryUrl(Integer.valueOf(response.ID)));
											mContext.startActivity(catIntent);
										}
										else{
											Intent catIntent = new Intent(BaseApplication.getContext(), NativeActivity.class);
											catIntent.putExtra(NativeActivity.EXTRA_TITLE, response.title);
											catIntent.putExtra(NativeActivity.EXTRA_ENDPOINT, SettingsUtils.getCategoryUrl(Integer.valueOf(response.ID)));
											mContext.startActivity(catIntent);
										}
										break;
									case "page":
										Intent pageIntent = new Intent(BaseApplication.getContext(), WebActivity.class);
										pageIntent.putExtra(WebActivity.EXTRA_TITLE, response.title);
										// Pages reopen the URL that was tapped, unlike the
										// category and default cases, which build a category URL
										// from response.ID.
										pageIntent.putExtra(WebActivity.EXTRA_URL, finalUrl);
										mContext.startActivity(pageIntent);
										break;
									default:
										Intent defaultIntent = new Intent(BaseApplication.getContext(), WebActivity.class);
										defaultIntent.putExtra(WebActivity.EXTRA_TITLE, response.title);
										defaultIntent.putExtra(WebActivity.EXTRA_URL, SettingsUtils.getCategoryUrl(Integer.valueOf(response.ID)));
										mContext.startActivity(defaultIntent);
								}
							}
						}).start();
					}
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Reports progress 0, then checks the content type on a background thread, because
	 * checkContentTypeDownload makes a network request. The choice of opener runs back on the UI
	 * thread. A null result means the download dialog has already been shown, and nothing more
	 * happens.
	 */
	private void proceedExternalLink(String url, String paramRootUrl, boolean isExternal) {
		showLoadingIndicator();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String newUrl = checkContentTypeDownload(url);
				// The condition holds exactly when newUrl is not null.
				if ((newUrl != null && newUrl.equals(url)) || newUrl != null) {
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideLoadingIndicator();

							// If some other app can open the URL, it goes to a custom tab; this
							// check comes before the browser settings.
							if(!ShareUtils.isUrlOpenableWithExternalApp(mContext, url).isEmpty()){
								LinkUtil.openInCustomTab(mContext, url);
							} else if (SettingsUtils.isInternalBrowserDisabled()
									|| (mContext.getResources().getBoolean(R.bool.use_external_browser)
											&& !url.contains(paramRootUrl)
											&& isExternal)
									) {
								PackageManager packageManager = mContext.getPackageManager();
								Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								// The system is asked whether any activity can view the URL. If
								// none can, the page opens in the app's own WebActivity instead.
								if(browseIntent.resolveActivity(packageManager) != null) {
									LinkUtil.openInCustomTab(mContext, newUrl);
								} else {
									openUrlInBrowserActivity(newUrl);
								}
							} else if (CommonFunctions.hasImageSuffix(url)) {
								ImageSaveListener listener = new ImageSaveListener(mContext, webView);
								listener.launchImageViewer(url);
							} else {
								LinkUtil.openInCustomTab(mContext, newUrl);
							}
                        }
                    });
				}
			}
		}).start();
	}

	private void showLoadingIndicator() {
		if (progressLoadListener != null)
			progressLoadListener.onProgressChanged(0);
	}

	private void hideLoadingIndicator() {
		if (progressLoadListener != null)
			progressLoadListener.onProgressChanged(100);
	}

	/**
	 * if the type of content is download type or a download action will do it
	 * and return null
	 * 
	 * @param url the url to check
	 * @return passed url if not a download content
	 */
	private String checkContentTypeDownload(String url) {
		ZalverelAPI api = new ZalverelAPI();
		// url may be reassigned below, so this final copy keeps the original address for the
		// dialog and the download.
		final String downloadURL = url;
		String newType = api.getContentType(url);
		if (newType == null)// content type unavailable
			return url;
		if (newType.startsWith("application")) {
			if (newType.startsWith("application/pdf")) {
				// The original URL is appended without encoding after the viewer's url= parameter.
				url = "http://docs.google.com/gview?embedded=true&url=" + url;
			} else {
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideLoadingIndicator();
						AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
						alert.setTitle(R.string.app_name)
								.setMessage(mContext.getString(R.string.will_download).replace("__X__", Utils.getFileName(downloadURL)))
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										ZalverelDownloadManager.getDownloadManager().downloadImage(downloadURL);
									}
								}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										return;
									}
								}).show();
					}
				});
				return null;
			}
		} else if (newType.startsWith("image")) {
		}
		// Image types and any type not starting with "application" return the URL unchanged.
		return url;
	}

	private void openUrlInBrowserActivity(String url) {
		// An MLWebView that handles its own links loads the URL in place; otherwise a new
		// WebActivity opens it.
		if(webView.canHandleOwnLinks) {
			webView.loadUrl(url);
		} else {
			Intent browseIntent = new Intent(mContext, WebActivity.class);
			browseIntent.putExtra(WebActivity.EXTRA_URL, url);
			mContext.startActivity(browseIntent);
		}
	}

	public void setFromImagePager(boolean fromImagePager) {
		this.fromImagePager = fromImagePager;
	}

	public void setAllowOpenBrowserActivity(boolean bAllow) {
		bAllowBrowserActivity = bAllow;
	}

}
