/*
 * Stacks a centred ProgressBar over an MLWebView created in code, and delegates most WebView calls
 * to that view. setup wires the client's progress reports to the bar and forwards them to an outer
 * listener. setup must run before setChildView, and setParent before a reloadArticle result
 * arrives, since both use those fields. The two reload methods fetch on a background thread and
 * update the views on the UI thread. The reloads either hand a post to the parent fragment or load
 * cached page HTML, and show the error layout on failure.
 */
package com.zalverel.views;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalverel.fragment.ArticleFragment;
import com.zalverel.listener.ImageClickListener;
import com.zalverel.listener.ProgressLoadListener;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.tasks.LoadPostAsyncTask;
import com.zalverel.tasks.LoadPostTaskResultCallback;
import com.zalverel.tools.DatabaseFunctions;
import com.zalverel.tools.ZalverelWebViewClient;
import com.zalverel.utils.SettingsUtils;

/**
 * An MLWebView with a loading indicator over it. The indicator follows the progress the web view
 * client reports, when enabled.
 */
public class MLWebViewWithLoading extends FrameLayout {

    private MLWebView webView;
    private ProgressBar progressBar;
    /**
     * Starts false, so the bar stays hidden whatever progress is reported until
     * enableProgress(true).
     */
    private boolean progressEnabled = false;
    private ProgressLoadListener progressLoadListener;
    /**
     * Stays null until setParent, and reloadArticle's success callback uses it.
     */
    private ArticleFragment parent;

    public MLWebViewWithLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new MLWebView(context, null);
        // The web view is created without attributes; full width and wrap-content height let it
        // size to its page.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        // Added second, so it draws above the web view, centred in the frame.
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public MLWebView getWebView() {
        return webView;
    }

    public void setup(Activity activity, ZalverelWebViewClient client) {
        webView.setup(activity, client);
        // webView.client is non-null once setup above has run. The bar is updated before the outer
        // listener so both see the same value.
        webView.client.setProgressLoadListener(new ProgressLoadListener() {
            @Override
            public void onProgressChanged(int newProgress) {
                setProgress(newProgress);
                if (progressLoadListener != null) {
                    progressLoadListener.onProgressChanged(newProgress);
                }
            }
        });
    }

    /**
     * Receives what the client reports (-1 started, 0 busy, 100 done); null stops the reports.
     */
    public void setProgressLoadListener(ProgressLoadListener listener) {
        progressLoadListener = listener;
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public WebSettings getSettings() {
        return webView.getSettings();
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public void enableProgress(boolean enable) {
        progressEnabled = enable;
        // The bar is hidden at once, whatever the flag; it shows again on the next report below
        // 100 while enabled.
        setProgress(100);
    }

    /**
     * The indicator shows below 100 while enabled.
     */
    public void setProgress(int progress) {
        // For example, while enabled, -1 or 0 shows the bar and 100 hides it; while disabled it is
        // always hidden.
        progressBar.setVisibility(progressEnabled && progress < 100 ? View.VISIBLE : View.GONE);
    }

    /**
     * The client shows this view once its page has finished loading.
     */
    public void setChildView(View childView) {
        // Reads webView.client, so setup must have been called first.
        webView.client.setChildView(childView);
    }

    public void setParent(ArticleFragment parent) {
        this.parent = parent;
    }

    /**
     * A tap on an image opens the gallery; a long press on an image, linked or not, offers to
     * save it. Taps on linked images are left to the link.
     */
    public void setImageTouchListener(final ImageClickListener listener) {
        final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The hit-test result describes the element under the last touch; getExtra gives
                // the image URL.
                WebView.HitTestResult result = webView.getHitTestResult();
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                    listener.launchImages(result.getExtra());
                }
                // onTouch below returns false anyway, so the web view still receives every event
                // and handles links, scrolling and zoom itself.
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                WebView.HitTestResult result = webView.getHitTestResult();
                // SRC_IMAGE_ANCHOR_TYPE is an image inside a link, so long-pressing a linked image
                // also offers saving.
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE
                        || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    listener.saveImage(result.getExtra());
                }
            }
        });
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * Fetches the post again and hands it to the parent fragment; the error layout shows if that
     * fails.
     */
    public void reloadArticle(Activity activity, Post post, final RelativeLayout errorLayout) {
        // REMOTE fetches the post from the network by its id, on the thread pool, so it can run in
        // parallel with other tasks.
        new LoadPostAsyncTask(new LoadPostTaskResultCallback() {
            @Override
            public void onPostReceived(Post received, int id) {
                parent.onPostReceived(received, id);
            }

            @Override
            public void onPostFailed(int id, LoadPostAsyncTask.Type type) {
                // On failure only the error layout appears; the web view's current content is left
                // as it is.
                errorLayout.setVisibility(View.VISIBLE);
            }
        }, LoadPostAsyncTask.Type.REMOTE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post.getId());
    }

    /**
     * Fetches the page content from url (cached for offline use) and shows it; the error layout
     * shows when there is none.
     */
    public void reloadPage(final Activity activity, final Page page, final String url, final RelativeLayout errorLayout) {
        // -1 shows the bar, when enabled, while the content is fetched.
        setProgress(-1);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the pool thread because it reads the database and may fetch from the
                // network; it returns null when nothing can be had.
                final String data = DatabaseFunctions.getPageContent(activity, page, url);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (data == null) {
                            // Only the failure path hides the bar; on success it is left to the
                            // client's progress reports for the loaded page.
                            setProgress(100);
                            errorLayout.setVisibility(View.VISIBLE);
                        } else {
                            // The site root is the base URL, so relative links and images in the
                            // HTML resolve against the site.
                            loadDataWithBaseURL(SettingsUtils.getRootUrl(), data, "text/html", "utf-8", "");
                        }
                    }
                });
            }
        });
    }
}
