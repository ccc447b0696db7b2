/*
 * Shows one endpoint in an MLWebView inside a fragment whose id, URL, type and pager-tab flag are
 * set by the nested Builder and restored from the saved Bundle. onViewCreated registers an
 * auth-state receiver and then runs initWebView at once, or, for a first pager tab, only when the
 * tab is both started and visible, through setUserVisibleHint. initWebView wires a load-error
 * listener: authorization errors open LoginActivity, and an OK result reloads the endpoint; other
 * errors and offline starts load the locally cached HTML through CashedDataSyncTask. Each
 * successful load refreshes that cache under the same id, type and endpoint.
 */
package com.zalverel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import com.zalverel.activity.LoginActivity;
import com.zalverel.activity.WebActivity;
import com.zalverel.listener.LoadUrlErrorListener;
import com.zalverel.listener.NativeFunctionsListener;
import com.zalverel.tasks.CashedDataSyncTask;
import com.zalverel.tasks.LoadCacheTaskResultCallback;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.DatabaseFunctions;
import com.zalverel.tools.LoadingErrorHandler;
import com.zalverel.tools.UrlWebViewClient;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.views.MLWebView;
import com.zalverel.views.ZalverelChromeClient;
import com.vrfitness.android.R;

/*
 * WebFragment is a fragment that can be embedded inside existing application and show the contents of web page inside.
 *
 */
public class WebFragment extends EndpointFragmentAbstract
        implements ZalverelChromeClient.ValueCallbackSettable {
    /**
     * Request code for the login screen; onActivityResult reloads the endpoint only when this code
     * returns with status "OK".
     */
    private final static int LOGIN_REQUEST = 5;

    private NativeFunctionsListener mNativeFunctionsListener;

    private MLWebView webView;
    /**
     * Set by Builder (0 by default) or restored from saved state, and used with type and endpoint
     * to key the cached page in CashedDataSyncTask.
     */
    private Integer id;
    /**
     * When true, initWebView is deferred until the tab is both started and visible, tracked by the
     * two flags below.
     */
    private boolean mFirstPagerTab;

    /**
     * Reloads whatever page is showing when an "updated-auth-state" broadcast arrives; the null
     * checks skip it before a page has loaded and after onDestroy.
     */
    private BroadcastReceiver updatingPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (webView != null && webView.getUrl() != null) {
                showLoading();
                webView.loadUrl(webView.getUrl());
            }
        }
    };
    /**
     * Set in onViewCreated for a first pager tab, so setUserVisibleHint knows the web view exists.
     */
    private boolean _hasTabStarted = false;
    /**
     * Guards initWebView so a first pager tab is set up at most once, whichever of the two
     * callbacks sees it visible first.
     */
    private boolean _hasTabLoaded = false;

    /**
     * The keys written here are read back in onViewCreated; the type string is matched there
     * against the names Builder accepts, and any other string becomes Type.URL.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("id", id);
        outState.putString("url", endpoint);
        outState.putString("type", type.toString());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View webLayout = view.findViewById(R.id.web_layout);
        webLayout.setVisibility(View.VISIBLE);

        webView = (MLWebView) view.findViewById(R.id.webview);

        // Only a recreated fragment has saved state; a missing type string leaves the current type
        // unchanged.
        if (savedInstanceState != null) {
            id = savedInstanceState.getInt("id");
            endpoint = savedInstanceState.getString("url");

            String typeName = savedInstanceState.getString("type");
            if (typeName != null) {
                switch (typeName) {
                    case "favorites":
                        type = Type.FAVORITES;
                        break;
                    case "search":
                        type = Type.SEARCH;
                        break;
                    case "comments":
                        type = Type.COMMENTS;
                        break;
                    default:
                        type = Type.URL;
                }
            }
        }

        // Retry reloads the page the web view currently holds rather than the original endpoint.
        loadingError.setAction(new LoadingErrorHandler.OnRetryListener() {
            @Override
            public void onClick() {
                webView.loadUrl(webView.getUrl());
            }
        });

        // This is paired with the unregister call in onDestroyView.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(updatingPageReceiver,
                        new IntentFilter("updated-auth-state"));

        // A first pager tab only marks itself started here. setUserVisibleHint runs initWebView
        // later, once the view exists; a tab already made visible before that is set up now.
        if (!mFirstPagerTab) {
            // Ordinary tabs and standalone use set up and load immediately.
            initWebView();
        } else {
            _hasTabStarted = true;
            if (getUserVisibleHint()) {
                _hasTabLoaded = true;
                initWebView();
            }
        }
    }

    /**
     * Also the first load for the favorites type, called from initWebView; the URL is loaded even
     * when no favorites exist, and the error overlay is then shown over it.
     */
    @Override
    public void onFavoritesUpdated() {
        webView.loadUrl(DatabaseFunctions.getFavoritesUrl(context));
        if (!DatabaseFunctions.isFavoritesAvailable(context)) {
            loadingError.show();
        } else {
            loadingError.hide();
        }
    }

    @Override
    public void onSearchQueryUpdated(String query) {
        // The query is URL-encoded and appended to the configured search URL, so "a b" is sent as
        // "a%20b".
        webView.loadUrl(SettingsUtils.getSearchUrl() + Uri.encode(query));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the endpoint after the login screen reports success, so the page is fetched
        // again.
        if (requestCode == LOGIN_REQUEST && data != null &&
                data.getStringExtra("status").equals("OK")) {
            webView.loadUrl(endpoint);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // setUserVisibleHint can arrive before onViewCreated. Requiring _hasTabStarted ensures the
        // web view exists before it is set up, and only a visible tab is set up.
        if (isVisibleToUser && _hasTabStarted && !_hasTabLoaded && mFirstPagerTab) {
            _hasTabLoaded = true;
            initWebView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The web view is null before onViewCreated and after onDestroy.
        if (webView != null) {
            webView.clearFocus();
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After the view is cleared, the null checks in the receiver, onResume, onPause and the
        // cache callback skip it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here pairs with the registration in onViewCreated, so each created view
        // holds exactly one registration.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updatingPageReceiver);
    }

    public MLWebView getWebView() {
        return webView;
    }

    /**
     * Lets a hosting WebActivity refresh its history menu after each successful load; other hosts
     * are ignored.
     */
    @SuppressWarnings("ConstantConditions")
    private void sendHistoryChangedResult() {
        if (getActivity() instanceof WebActivity) {
            ((WebActivity) getActivity()).changeHistoryMenu();
        }
    }

    /**
     * Must run after onViewCreated has found the web view; it configures clients and caching, then
     * starts the first load.
     */
    private void initWebView() {
        LoadUrlErrorListener loadUrlErrorListener = new LoadUrlErrorListener() {
            @Override
            public void onInternetError(String msg) {
                // Only records the reason; the overlay is shown later by onLoadError or a failed
                // cache read.
                loadingError.setReason(msg);
            }

            @Override
            public void onAnotherError() {
                // Every load error, a connectivity one too, falls back to the locally cached copy
                // of the page; authorization errors are handled below.
                loadCachedPage();
            }

            @Override
            public void onAuthorizationError(final String url) {
                // The site's message is fetched off the main thread, where Android refuses network
                // calls; the login screen opens once it has come.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        return CommonFunctions.getJsonMessageFromUrl(url);
                    }

                    @Override
                    protected void onPostExecute(String jsonMessage) {
                        // A page left meanwhile has no screen to open the login from.
                        if (!isAdded())
                            return;
                        // If starting the login with the message throws IllegalStateException, a
                        // second login intent without the message is started instead.
                        try {
                            final Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("message", jsonMessage);
                            startActivityForResult(intent, LOGIN_REQUEST);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            final Intent intent = new Intent(context, LoginActivity.class);
                            startActivityForResult(intent, LOGIN_REQUEST);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onLoadError(String msg) {
                loadingError.setReason(msg);
                loadingError.show();
            }

            @Override
            public void onLoadSuccessful() {
                sendHistoryChangedResult();
                hideLoading();

                if (!loadingError.getState()) {
                    loadingError.hide();
                }

                // A null callback means the task only stores the page; loadCachedPage passes the
                // same id, type and endpoint to read it back.
                new CashedDataSyncTask(id, type.toString(), endpoint, null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
        // The client receives both the native-functions listener from Builder and the error
        // listener above, and the view type as a string.
        UrlWebViewClient webViewClient = new UrlWebViewClient(getActivity(), webView,
                mNativeFunctionsListener, loadUrlErrorListener);
        webViewClient.setViewType(type.toString());

        webView.setup(getActivity(), webViewClient);
        webView.setWebChromeClient(new ZalverelChromeClient(getActivity(), webView, this));

        webView.setAllowOpenBrowserActivity(true);
        webView.setIgnoreFirstUrl(true);

        // Comment pages clear the web cache only when online, so an offline device keeps whatever
        // copy it already has.
        if (type == Type.COMMENTS) {
            if (CommonFunctions.hasInternet(context)) {
                webView.clearCache(true);
            }
        } else {
            //Saving cache for loaded web content
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setAppCachePath(context.getCacheDir().getPath());
            // LOAD_DEFAULT serves cached resources while they are valid and goes to the network
            // otherwise.
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        // Favorites take their URL from the database rather than from endpoint.
        if (type == Type.FAVORITES) {
            onFavoritesUpdated();
        } else {
            loadEndpoint();
        }
    }

    /**
     * Without a connection the stored copy is shown instead of attempting a network load.
     */
    private void loadEndpoint() {
        if (CommonFunctions.hasInternet(context)) {
            webView.loadUrl(endpoint);
        } else {
            loadCachedPage();
        }
    }

    /**
     * Reads the stored HTML for this id, type and endpoint and hands it to the web view with the
     * root URL from SettingsUtils; when no copy can be read, the error overlay is shown.
     */
    private void loadCachedPage() {
        CashedDataSyncTask task = new CashedDataSyncTask(id, type.toString(), endpoint,
                new LoadCacheTaskResultCallback() {
                    @Override
                    public void onCacheReceived(String html) {
                        // The task may finish after onDestroy has cleared the web view.
                        if (webView != null)
                            webView.loadDataWithBaseURL(SettingsUtils.getRootUrl(), html, "text/html",
                                    "utf-8", "", true);
                    }

                    @Override
                    public void onCacheFailed() {
                        loadingError.show();
                    }
                });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * No file-chooser callback is held here, so the getter returns null and the setter discards
     * what it is given.
     */
    @Override
    public ValueCallback onValueCallbackGet() {
        return null;
    }

    @Override
    public void onValueCallbackSet(ValueCallback callback) {    }

    /**
     * Defaults are id 0, type "custom_link", not a first pager tab and no native listener; a URL
     * must be set before build.
     */
    public static final class Builder {
        private Integer mId = 0;
        private String mUrl;
        private String mType = "custom_link";
        private boolean mFirstPagerTab = false;
        private NativeFunctionsListener mNativeFunctionsListener = null;


        public Builder() { }

        public Builder setId(int id) {
            mId = id;
            return this;
        }

        public Builder setUrl(String url) {
            mUrl = url;
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public Builder setFirstPagerTab(boolean firstPagerTab) {
            mFirstPagerTab = firstPagerTab;
            return this;
        }

        public Builder setNativeFunctionsListener(NativeFunctionsListener nativeFunctionsListener) {
            mNativeFunctionsListener = nativeFunctionsListener;
            return this;
        }

        public WebFragment build() {
            WebFragment webFragment = new WebFragment();
            webFragment.id = mId;
            webFragment.endpoint = mUrl;
            webFragment.mFirstPagerTab = mFirstPagerTab;
            webFragment.mNativeFunctionsListener = mNativeFunctionsListener;

            // "custom_link" and any other unrecognised name fall through to Type.URL.
            switch (mType) {
                case "favorites":
                    webFragment.type = Type.FAVORITES;
                    break;
                case "search":
                    webFragment.type = Type.SEARCH;
                    break;
                case "comments":
                    webFragment.type = Type.COMMENTS;
                    break;
                default:
                    webFragment.type = Type.URL;
            }

            // The error handler learns the type before the fragment is attached, so it is ready
            // when onViewCreated sets its retry action.
            webFragment.loadingError.setType(webFragment.type);

            // An empty URL is rejected here, so build never returns a fragment with endpoint "".
            if (webFragment.endpoint.isEmpty()) {
                throw new IllegalStateException("Url can not be empty!");
            }

            return webFragment;
        }
    }
}
