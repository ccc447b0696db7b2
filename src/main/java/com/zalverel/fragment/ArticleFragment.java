/*
 * Shows one article in a scrollable screen: the post's HTML goes into a web view under a header
 * image, with native or banner ad places around it whose visibility follows the user's
 * subscription state. A post is looked up locally first through loadPost. A local failure falls
 * through onPostFailed to a single remote fetch, and every received post lands in mPost and is
 * drawn by refreshPost, which also redraws the header image. onCreate must run before
 * onCreateView, since it loads the settings and billing manager that view setup reads, and the web
 * view is configured before any post is drawn into it. A local "updated-auth-state" broadcast
 * refetches the current post remotely, while pause, resume and full-screen video save and restore
 * the scroll position.
 */
package com.zalverel.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdView;
import com.zalverel.activity.FullScreenChromeClient;
import com.zalverel.application.BaseApplication;
import com.zalverel.interfaces.IsAddedInteface;
import com.zalverel.listener.HandleLoadUrlListener;
import com.zalverel.listener.ImageClickListener;
import com.zalverel.listener.ImageSaveListener;
import com.zalverel.listener.ProgressLoadListener;
import com.zalverel.object.Image;
import com.zalverel.object.Post;
import com.zalverel.subscription.BillingManager;
import com.zalverel.tasks.LoadPostAsyncTask;
import com.zalverel.tasks.LoadPostAsyncTaskResult;
import com.zalverel.tasks.LoadPostTaskResultCallback;
import com.zalverel.tools.AdPlatform;
import com.zalverel.tools.ArticleJavascriptInterface;
import com.zalverel.tools.AuthorizeFunctions;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.CropTransformation;
import com.zalverel.tools.DatabaseFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.ZalverelWebViewClient;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.PostNetworkStatusCommunicator;
import com.zalverel.tools.ads.AdPlace;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.Utils;
import com.zalverel.views.MLWebViewWithLoading;
import com.zalverel.views.ZalverelChromeClient;
import com.vrfitness.android.R;

import java.util.List;

/**
 * Progress, URL-loading start and end, post-load results, full-screen video and billing updates
 * all call back into this one fragment, which is why the setup code below passes this as the
 * listener.
 */
public class ArticleFragment extends Fragment implements
        ProgressLoadListener,
        HandleLoadUrlListener,
        IsAddedInteface,
        LoadPostTaskResultCallback,
        FullScreenChromeClient.FullScreenListener,
        BillingManager.BillingUpdatesListener,
        BillingManager.ServiceConnectedListener {

    /**
     * Bundle key under which newInstance stores the article id and onCreate reads it back.
     */
    public static String ARG_ARTICLE_ID = "articleId";

    private FullScreenChromeClient mWebChromeClient;
    private ZalverelChromeClient.ValueCallbackSettable valueCallbackSettable;
    private Post mPost;
    private boolean originalSize = false;
    private boolean showImages;
    /**
     * Cap on the header image height in pixels, read from R.integer.header_img_height in
     * refreshHeaderImage. It is kept in a field so the asynchronous Glide callback there can
     * compare against it.
     */
    private int maxHeight = 0;

    private SharedPreferences settings;

    private View layout = null;
    private Activity mActivity;

    // Views
    private ScrollView scroll;
    private MLWebViewWithLoading webView;
    private ImageView headerImage;
    private ProgressBar progressBar;
    private AdPlace mTopNativeAd;
    private AdPlace mBottomNativeAd;
    private AdPlace mBannerAd;

    // ad details
    private String platform;
    private String bannerId;
    private String nativeAddId;

    private AdView adView;

    /**
     * Vertical scroll offset that focusFix restores, updated on pause and when full-screen video
     * opens. Until either happens, focusFix scrolls to y = 200.
     */
    private int scrollY = 200;

    /**
     * Only remote fetches started by loadRemotePost are tracked here, so onPause can cancel them
     * and loadRemotePost can refuse to start a second one. Local lookups from loadPost are not
     * stored.
     */
    private AsyncTask<Integer, Void, LoadPostAsyncTaskResult> loadPostTask;
    private BillingManager mBillingManager;

    private boolean isWebViewDataLoaded;

    /**
     * Refetches the shown post from the remote source whenever the "updated-auth-state" local
     * broadcast arrives. It reads mPost.getId() at that moment; before a post has been received it
     * does nothing, as the load under way brings the post.
     */
    private BroadcastReceiver updatingArticleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPost == null)
                return;
            LoadPostTaskResultCallback callback = new LoadPostTaskResultCallback() {
                @Override
                public void onPostReceived(Post post, int id) {
                    // The fetched post replaces mPost only while it is still the same article. A
                    // result for an article that was swapped out during the load is dropped. As in
                    // onPostReceived, the view is rebuilt only while the fragment is attached.
                    if (id == mPost.getId()) {
                        mPost = post;
                        if (isAdded())
                            refreshPost();
                    }
                }

                // A failed refetch leaves the current post and page as they are.
                @Override
                public void onPostFailed(int id, LoadPostAsyncTask.Type type) {

                }
            };
            (new LoadPostAsyncTask(callback, LoadPostAsyncTask.Type.REMOTE)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPost.getId());
        }
    };

    public ArticleFragment() {
    }


    /**
     * Builds the fragment with the article id in its arguments; onCreate rejects an instance made
     * without it.
     */
    public static ArticleFragment newInstance(int article_id) {
        Bundle args = new Bundle();
        args.putInt(ARG_ARTICLE_ID, article_id);
        ArticleFragment fragment = new ArticleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings from "ZalverelPreferences" are kept in the field for onCreateView and the
        // header image code. The featured-image switch defaults to off.
        settings = getActivity().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        showImages = CommonFunctions.getBooleanPreference(settings, "enable_featured_images", false);

        // The id is only checked here. With no arguments Bundle, getArguments() is null and this
        // throws a NullPointerException; a Bundle without the key yields -1 and throws
        // IllegalArgumentException, so -1 cannot serve as an article id.
        int id = getArguments().getInt(ARG_ARTICLE_ID, -1);
        if (id == -1)
            throw new IllegalArgumentException("ARG_ARTICLE_ID was not passed");

        // Without subscriptions enabled mBillingManager stays null and every billing step below is
        // skipped; ad visibility is then handled by the banner listener in onCreateView.
        if (SettingsUtils.isSubscriptionEnabled())
            mBillingManager = new BillingManager(getActivity(), this, this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The registration is paired with the unregistration in onDestroyView, so refetches are
        // triggered only while a view exists.
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).registerReceiver(updatingArticleReceiver,
                new IntentFilter("updated-auth-state"));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (this instanceof ZalverelChromeClient.ValueCallbackSettable)
            this.valueCallbackSettable = (ZalverelChromeClient.ValueCallbackSettable) this;
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection and any ad view when the fragment itself is destroyed,
        // not only its view.
        if (mBillingManager != null)
            mBillingManager.destroy();
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).unregisterReceiver(updatingArticleReceiver);
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The header image is sized from the current display width, so it is rebuilt when the
        // configuration, such as orientation, changes.
        refreshHeaderImage();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mActivity = getActivity();
        layout = inflater.inflate(R.layout.layout_web, container, false);

        progressBar = (ProgressBar) layout.findViewById(R.id.article_loading);
        // Tints the loading spinner with the app's configured spinner color.
        progressBar.getIndeterminateDrawable().setColorFilter(Utils.safeParseColor(mActivity.getString(R.string.application_spinner_color), R.color.black), PorterDuff.Mode.MULTIPLY);

        scroll = (ScrollView) layout.findViewById(R.id.scroll_view);
        headerImage = (ImageView) layout.findViewById(R.id.article_img);
        webView = (MLWebViewWithLoading) layout.findViewById(R.id.txt_descr_art);

        final RelativeLayout layout_error = (RelativeLayout) layout.findViewById(R.id.layout_error);
        Button btn = (Button) layout.findViewById(R.id.btn_retry_connection);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With a connection, a retry hides the error panel and asks the web view to reload
                // mPost, handing it the panel. Without one, it only shows a toast.
                if (CommonFunctions.hasInternet(getActivity())) {
                    layout_error.setVisibility(View.GONE);
                    webView.reloadArticle(getActivity(), mPost, layout_error);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                }
            }
        });

        // A new view brings a new web view, which is set up and loaded again.
        isWebViewDataLoaded = false;
        loadDataToTheWebview();

        // Platform and native unit id are read before the ad places are built, since
        // setupNativeAds and setupBanners test them.
        platform = settings.getString("advertising_platform", "");
        nativeAddId = settings.getString("android_native_ad_article_unit_id", "");

        // This local shadows the settings field. Banner unit ids come from SettingsUtils
        // preferences, while platform and native id above come from "ZalverelPreferences".
        SharedPreferences settings = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        // Tablets and phones use different banner unit ids; an unset id stays empty and
        // setupBanners then loads nothing.
        if (Utils.isTablet(getActivity()))
            bannerId = settings.getString("android_tablet_banner_unit_id", "");
        else
            bannerId = settings.getString("android_phone_banner_unit_id", "");

        // Each AdPlace wraps one container from the layout. The banner goes into the bottom or the
        // top banner container, matching the position setupBanners reports to EventsTracker.
        mTopNativeAd = new AdPlace((RelativeLayout) layout.findViewById(R.id.top_ad));
        mBottomNativeAd = new AdPlace((RelativeLayout) layout.findViewById(R.id.bottom_ad));
        if (SettingsUtils.isBannerAtBottom())
            mBannerAd = new AdPlace((ViewGroup) layout.findViewById(R.id.bottom_ad_banner));
        else
            mBannerAd = new AdPlace((ViewGroup) layout.findViewById(R.id.top_ad_banner));

        if (mBillingManager != null) {
            // With billing, any ad place that finishes loading starts a billing connection and
            // purchase query, so visibility can be settled against subscription state. A failed
            // connection falls back to mBillingManagerFailedConnectCallback, and the destroyed
            // check keeps a late ad callback from using a released manager.
            AdPlace.FinishedLoadingListener finishedLoadingListener = new AdPlace.FinishedLoadingListener() {
                @Override
                public void onFinish() {
                    if (!mBillingManager.isDestroyed()) {
                        mBillingManager.startServiceConnection(new Runnable() {
                            @Override
                            public void run() {
                                mBillingManager.queryPurchases();
                            }
                        }, mBillingManagerFailedConnectCallback);
                    }
                }
            };

            mTopNativeAd.setFinishedLoadingListener(finishedLoadingListener);
            mBottomNativeAd.setFinishedLoadingListener(finishedLoadingListener);
            mBannerAd.setFinishedLoadingListener(finishedLoadingListener);
        } else {
            // Without billing only the banner gets a listener, which hides its container when the
            // load status is UNDETERMINED or FAIL and shows it otherwise. The native places get no
            // listener in this branch.
            mBannerAd.setFinishedLoadingListener(new AdPlace.FinishedLoadingListener() {
                @Override
                public void onFinish() {
                    AdPlace.LoadStatus bannerLoadStatus = mBannerAd.getLoadStatus();
                    if (bannerLoadStatus == AdPlace.LoadStatus.UNDETERMINED
                            || bannerLoadStatus == AdPlace.LoadStatus.FAIL) {
                        mBannerAd.getAdContainer().setVisibility(View.GONE);
                    } else {
                        mBannerAd.getAdContainer().setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        mTopNativeAd.getAdContainer().removeAllViews();
        mBottomNativeAd.getAdContainer().removeAllViews();

        // Native ads when a native unit id is configured, banners otherwise
        if (nativeAddId.length() > 0) {
            setupNativeAds();
        } else {
            setupBanners();
        }

        return layout;
    }

    @Override
    public void onProgressChanged(int newProgress) {
        // Once the page reports 100 percent the listener is removed, so later progress events no
        // longer reach this fragment.
        if (newProgress == 100)
            webView.setProgressLoadListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Undoes the WebView's own onPause called in onPause below, then restores the saved scroll
        // offset.
        webView.getWebView().onResume();
        focusFix();

        if (mBillingManager != null) {
            // Each resume reconnects billing and queries purchases again, so purchases are re-read
            // every time the screen returns.
            mBillingManager.startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    mBillingManager.queryPurchases();
                }
            }, mBillingManagerFailedConnectCallback);
            mBillingManager.onResume();
        }
    }

    @Override
    public boolean isFragmentAdded() {
        return isAdded();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a remote fetch in flight. A later loadRemotePost can still start a new one,
        // because a cancelled running task no longer blocks it.
        if (loadPostTask != null)
            loadPostTask.cancel(true);
        webView.getWebView().onPause();
        // Saved before the fragment leaves the screen and restored by focusFix in onResume.
        scrollY = scroll.getScrollY();

        if (mBillingManager != null)
            mBillingManager.onPause();
    }

    @Override
    public void onPostReceived(Post post, int id) {
        // Every received post, local or remote, becomes mPost and is passed to
        // PostNetworkStatusCommunicator with its id. The view is redrawn only while attached,
        // since refreshPost uses the activity and resources.
        mPost = post;
        PostNetworkStatusCommunicator.updatePost(post, id);
        if (isAdded())
            refreshPost();
    }

    @Override
    public void onPostFailed(int id, LoadPostAsyncTask.Type type) {
        // Only a local miss leads to a remote fetch; a failed remote fetch ends the chain, so
        // there is no retry loop.
        if (type == LoadPostAsyncTask.Type.LOCAL) {
            loadRemotePost(id);
        }
    }

    /**
     * Starts the lookup chain: a LOCAL task first, whose failure reaches onPostFailed and then
     * loadRemotePost. This task is not stored in loadPostTask, so onPause does not cancel it.
     */
    public void loadPost(int article_id) {
        (new LoadPostAsyncTask(this, LoadPostAsyncTask.Type.LOCAL)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, article_id);
    }

    @Override
    public void OnHandleUrlStart() {
        showProgressBar();
    }

    @Override
    public void OnHandleUrlEnd() {
        hideProgressBar();
    }

    // ============================== InnAppBilling updates listener ============================== //

    @Override
    public void onBillingClientSetupFinished() {

    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // Ignored while detached, since the ad containers and getContext() need an attached
        // fragment.
        if (isAdded()) {
            // Stores the order ids of the given purchases, then decides whether the user counts as
            // subscribed: the stored flag from AuthorizeFunctions, or any purchase whose SKU
            // equals AuthorizeFunctions.getPurchaseId().
            MySharedPreferences mySharedPreferences = new MySharedPreferences(getContext());
            mySharedPreferences.setPreferencesSubscriptionOrderIdsFromPurchases(purchases);

            boolean isSubscribed = AuthorizeFunctions.isSubscribed();

            String startsSKU = AuthorizeFunctions.getPurchaseId();
            for (Purchase p : purchases) {
                if (p.getSku().equals(startsSKU)) {
                    isSubscribed = true;
                }
            }
            boolean isShowNativeAdsInArticle = CommonFunctions.isShowNativeAdsInArticle();
            boolean isShowBannerAds = Utils.isTablet(getContext()) ? CommonFunctions.isShowTabletBannerAdsInArticle() : CommonFunctions.isShowNotTabletBannerAdsInArticle();

            int visibilityTopNativeAd, visibilityBottomNativeAd, visibilityBannerAd;

            // A subscriber sees each kind of ad only where the matching setting allows it; a
            // non-subscriber gets every place marked visible.
            if (isSubscribed) {
                visibilityTopNativeAd = (isShowNativeAdsInArticle ? View.VISIBLE : View.GONE);
                visibilityBottomNativeAd = (isShowNativeAdsInArticle ? View.VISIBLE : View.GONE);
                visibilityBannerAd = (isShowBannerAds ? View.VISIBLE : View.GONE);
            } else {
                visibilityTopNativeAd = View.VISIBLE;
                visibilityBottomNativeAd = View.VISIBLE;
                visibilityBannerAd = View.VISIBLE;
            }

            AdPlace.LoadStatus topLoadStatus = mTopNativeAd.getLoadStatus();
            AdPlace.LoadStatus bottomLoadStatus = mBottomNativeAd.getLoadStatus();
            AdPlace.LoadStatus bannerLoadStatus = mBannerAd.getLoadStatus();

            // Load status overrides both cases: a place that never loaded or failed is hidden. For
            // example, a subscriber with native ads switched off and banners on, whose banner
            // loaded with SUCCESS, ends with both native containers GONE and the banner VISIBLE.
            if (topLoadStatus == AdPlace.LoadStatus.UNDETERMINED || topLoadStatus == AdPlace.LoadStatus.FAIL) {
                visibilityTopNativeAd = View.GONE;
            }
            if (bottomLoadStatus == AdPlace.LoadStatus.UNDETERMINED || bottomLoadStatus == AdPlace.LoadStatus.FAIL) {
                visibilityBottomNativeAd = View.GONE;
            }
            if (bannerLoadStatus == AdPlace.LoadStatus.UNDETERMINED || bannerLoadStatus == AdPlace.LoadStatus.FAIL) {
                visibilityBannerAd = View.GONE;
            }

            mTopNativeAd.getAdContainer().setVisibility(visibilityTopNativeAd);
            mBottomNativeAd.getAdContainer().setVisibility(visibilityBottomNativeAd);
            mBannerAd.getAdContainer().setVisibility(visibilityBannerAd);
        }
    }

    @Override
    public void onServiceConnected() {
        // Queries purchases as soon as the billing service reports it is connected.
        mBillingManager.queryPurchases();
    }

    // ======================= Full screen listener ==================== //

    @Override
    public void onFullScreenShown() {
        // Records the scroll offset before full-screen video takes over, for focusFix to restore
        // afterwards.
        scrollY = scroll.getScrollY();
    }

    @Override
    public void onFullScreenHidden() {
        // focusFix is posted to the current thread's looper rather than run at once, so the scroll
        // is applied after the work that hides the full-screen view has finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                focusFix();
            }
        });
    }

    // ========================== Private members ========================= //

    private void setupNativeAds() {
        // Native ads are inserted only for the three listed platforms, with a unit id set, and
        // only for users who are neither authorized nor subscribed.
        if ((platform.equals(AdPlatform.ADMOB.getSharedPreferencesName())
                || platform.equals(AdPlatform.FB.getSharedPreferencesName())
                || platform.equals(AdPlatform.GDFP.getSharedPreferencesName()))
                && nativeAddId.length() > 0
                && !AuthorizeFunctions.isAuthorized()
                && !AuthorizeFunctions.isSubscribed()) {
            // The configured position picks the top place, the bottom place, both, or none for any
            // other value; each insert is tagged with its position for EventsTracker.
            switch (CommonFunctions.getAdPosition()) {
                case TOP:
                    CommonFunctions.insertAd(getActivity(), getContext(), mTopNativeAd, EventsTracker.AdPosition.NATIVE_ARTICLE_TOP, true, this);
                    break;
                case BOTTOM:
                    CommonFunctions.insertAd(getActivity(), getContext(), mBottomNativeAd, EventsTracker.AdPosition.NATIVE_ARTICLE_BOTTOM, true, this);
                    break;
                case BOTH:
                    CommonFunctions.insertAd(getActivity(), getContext(), mTopNativeAd, EventsTracker.AdPosition.NATIVE_ARTICLE_TOP, true, this);
                    CommonFunctions.insertAd(getActivity(), getContext(), mBottomNativeAd, EventsTracker.AdPosition.NATIVE_ARTICLE_BOTTOM, true, this);
                    break;
                default:
                    break;
            }
        }
    }

    private void setupBanners() {
        // The tracked position follows the same isBannerAtBottom check that chose the banner
        // container in onCreateView.
        EventsTracker.AdPosition position = SettingsUtils.isBannerAtBottom() ? EventsTracker.AdPosition.BANNER_ARTICLE_BOTTOM : EventsTracker.AdPosition.BANNER_ARTICLE_TOP;
        // As with native ads, authorized or subscribed users get no banner, and an empty banner id
        // loads nothing.
        if (bannerId.length() > 0 && !AuthorizeFunctions.isAuthorized() && !AuthorizeFunctions.isSubscribed()) {
            CommonFunctions.loadBanner(platform, bannerId, mBannerAd, position);
        }
    }

    private void loadRemotePost(int article_id) {
        // Starts a remote fetch only when none is tracked, the last one finished, or it is still
        // running but cancelled. && binds tighter than ||, so the last test is RUNNING and
        // cancelled together. A PENDING task, or one still running uncancelled, blocks a second
        // fetch whatever id is asked for.
        if (loadPostTask == null
                || loadPostTask.getStatus() == AsyncTask.Status.FINISHED
                || loadPostTask.getStatus() == AsyncTask.Status.RUNNING && loadPostTask.isCancelled()) {
            loadPostTask = new LoadPostAsyncTask(this, LoadPostAsyncTask.Type.REMOTE);
            loadPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, article_id);
        }
    }

    private void loadDataToTheWebview() {
        // Runs only while isWebViewDataLoaded is false, so at most once per view (onCreateView
        // clears it). Later calls, including the one from stopJS, do nothing.
        if (!isWebViewDataLoaded) {
            // The chrome client handles full-screen video for the inner WebView and reports show
            // and hide to this fragment's FullScreenListener methods.
            mWebChromeClient = new FullScreenChromeClient(getActivity(), webView.getWebView(), valueCallbackSettable);
            mWebChromeClient.setFullScreenListener(this);
            webView.setWebChromeClient(mWebChromeClient);
            webView.setParent(this);

            // The post id tag is set only if a post has already arrived.
            if (mPost != null)
                webView.setTag(mPost.getId());
            // After the base client's handling, each finished page load sends a local
            // "article-loaded" broadcast.
            webView.setup(getActivity(), new ZalverelWebViewClient(getActivity(), webView.getWebView(), this) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Intent broadcastIntent = new Intent("article-loaded");
                    LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(broadcastIntent);
                }
            });
            webView.setProgressLoadListener(this);
            webView.setImageTouchListener(new ImageSaveListener(getActivity(), webView.getWebView()));
            webView.setDrawingCacheEnabled(true);
            webView.setHorizontalScrollBarEnabled(false);

            // The same options are set both through the wrapper's getSettings() and on the inner
            // WebView's settings.
            webView.getWebView().setHorizontalScrollBarEnabled(false);
            webView.getSettings().setSupportMultipleWindows(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowContentAccess(true);

            // setMixedContentMode exists only from API 21 (Lollipop), so older devices skip it.
            // Where it is set, HTTP resources inside an HTTPS page are not loaded.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                webView.getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setBlockNetworkLoads(false);
            webView.getSettings().setLoadsImagesAutomatically(true);

            webView.getWebView().getSettings().setJavaScriptEnabled(true);
            webView.getWebView().getSettings().setSupportMultipleWindows(false);
            webView.getWebView().getSettings().setLoadWithOverviewMode(true);
            webView.getWebView().getSettings().setUseWideViewPort(true);
            webView.getWebView().getSettings().setAllowContentAccess(true);

            webView.getWebView().getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getWebView().getSettings().setDomStorageEnabled(true);
            webView.getWebView().getSettings().setBlockNetworkImage(false);
            webView.getWebView().getSettings().setBlockNetworkLoads(false);
            webView.getWebView().getSettings().setLoadsImagesAutomatically(true);

            // The application cache lives in the app's cache directory, and LOAD_DEFAULT uses
            // cached resources while they are valid and the network otherwise.
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setAppCachePath(getContext().getCacheDir().getPath());
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // Draws mPost if it arrived before this view. With no post yet, refreshPost does
            // nothing and onPostReceived draws it later.
            refreshPost();

            isWebViewDataLoaded = true;
        }
    }

    private void refreshHeaderImage() {
        // The post's first image becomes the header. Nothing is shown when the post, its image
        // list or the web view is missing, when the list is empty, or when featured images are
        // switched off.
        List<Image> list_images = null;
        if (mPost != null) {
            list_images = mPost.getList_images();
        }

        if (webView != null)
            if ((list_images != null)) {
                if (showImages && (list_images.size() > 0)) {

                    Image.ImageStructure imgStr = null;
                    Image img = list_images.get(0);
                    SharedPreferences settingsImageSize = BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);

                    // A big thumbnail with a non-empty URL is preferred. A URL starting with "/"
                    // is made absolute by prefixing SettingsUtils.getRootUrl(), so "/img/a.jpg"
                    // becomes the root URL followed by "/img/a.jpg".
                    if (img.getBig_thumb() != null && img.getBig_thumb().url != null && img.getBig_thumb().url.length() > 0){
                        headerImage.setScaleType(ImageView.ScaleType.CENTER);

                        imgStr = img.getBig_thumb();
                        if(imgStr.url.startsWith("/")){
                            imgStr.url = SettingsUtils.getRootUrl() + imgStr.url;
                        }
                    }
                    else if (showImages) {
                        String sharedListFormal = settingsImageSize.getString("list_format", "extended");
                        boolean showFeaturedImages = sharedListFormal.equals("extended");

                        // Otherwise the medium image is taken. An exception here is logged to
                        // Crashlytics and leaves imgStr null, so no header is loaded.
                        try {
                            imgStr = showFeaturedImages ? img.getMedium() : img.getMedium();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }

                    if (imgStr != null) {
                        originalSize = settingsImageSize.getBoolean("original_size_featured_image", false);
                        // The header spans the display width in pixels, and maxHeight caps how
                        // tall it may get.
                        final int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                        maxHeight = getResources().getInteger(R.integer.header_img_height);

                        if (imgStr.height > 0 && imgStr.width > 0) {

                            DrawableRequestBuilder<String> imageProcFinal = Glide.with(this).load(imgStr.url)
                                    .dontAnimate()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL);


                            // With known dimensions the height keeps the image's aspect ratio at
                            // full width: an 800x600 image on a 1080-pixel display gives 1080 *
                            // 600 / 800 = 810. If 810 exceeds maxHeight, the image is cropped from
                            // the top to width x maxHeight; otherwise it is cropped to its own
                            // scaled size.
                            int height = width * imgStr.height / imgStr.width;

                            headerImage.setMaxHeight(height);
                            imageProcFinal.override(width, height);
                            if (height > maxHeight) {
                                imageProcFinal.bitmapTransform(new CropTransformation(getActivity(), width, maxHeight, CropTransformation.CropType.TOP));
                                headerImage.setMaxHeight(maxHeight);
                            } else {
                                imageProcFinal.bitmapTransform(new CropTransformation(getActivity(), width, height, CropTransformation.CropType.TOP));
                            }

                            imageProcFinal.into(headerImage);
                        } else {
                            // Without stored dimensions the bitmap is fetched once to measure it.
                            // imageProcFinal then loads the same URL again, sized with the formula
                            // above; a bitmap with a zero side is loaded without any size
                            // override.
                            final DrawableRequestBuilder imageProcFinal = Glide.with(this).load(imgStr.url);

                            headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            Glide.with(this).load(imgStr.url).asBitmap().into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    if(resource != null) {
                                        int bitmapWidth = resource.getWidth();
                                        int bitmapHeight = resource.getHeight();

                                        if (bitmapWidth > 0 && bitmapHeight > 0) {
                                            int height = width * bitmapHeight / bitmapWidth;

                                            imageProcFinal.override(width, height);

                                            // In this path only an over-tall image gets the top
                                            // crop; a shorter one is loaded at its scaled size
                                            // with no transformation.
                                            if (height > maxHeight) {
                                                imageProcFinal.bitmapTransform(new CropTransformation(getActivity(), width, maxHeight, CropTransformation.CropType.TOP));
                                                headerImage.setMaxHeight(maxHeight);
                                            } else {
                                                headerImage.setMaxHeight(height);
                                            }

                                            headerImage.setMaxWidth(width);
                                        }

                                        imageProcFinal.into(headerImage);
                                    }
                                }
                            });
                        }

                        headerImage.setVisibility(View.VISIBLE);

                        headerImage.setBaselineAlignBottom(false);
                        // Tapping the header passes the chosen image's URL to
                        // ImageSaveListener.launchImages.
                        final Image.ImageStructure clickedImage = imgStr;
                        headerImage.setOnClickListener(new View.OnClickListener() {
                            final ImageClickListener imageSaveListener = new ImageSaveListener(getActivity(), webView.getWebView());

                            @Override
                            public void onClick(View view) {
                                imageSaveListener.launchImages(clickedImage.url);
                            }
                        });
                    }
                }
            }
    }

    private void refreshPost() {

        // Does nothing until a post exists; onPostReceived and the auth refetch call it again once
        // one does.
        if (mPost != null) {

            refreshHeaderImage();

            String html = mPost.getContent();

            // A post already in favorites reports a "clicked" favorites event each time it is
            // drawn.
            if (DatabaseFunctions.isPostInFavorites(mPost.id))
                EventsTracker.getTracker().trackFavorites("clicked", mPost);

            // The post's URL is the base URL, so relative links and images in its HTML resolve
            // against it. The JavaScript interface named "jsInterface" receives the post's image
            // list.
            webView.loadDataWithBaseURL(mPost.getURL(), html, "text/html", "UTF-8", null);
            webView.addJavascriptInterface(new ArticleJavascriptInterface(getActivity(), mPost != null ? mPost.getList_images() : null, webView.getWebView()), "jsInterface");

            // Opening stats are recorded only while the fragment's user-visible hint is set. They
            // are recorded again on every redraw made while it is set, including one after an auth
            // refetch.
            if (getUserVisibleHint()) {
                EventsTracker.getTracker().trackPostOpen(mPost);
                CommonFunctions.addPostsPerSession();
                DatabaseFunctions.addPostOpenCount(mPost);
            }
        }
    }

    public void onHideCustomView() {
        // mWebChromeClient is created in loadDataToTheWebview, so this must not be called before
        // onCreateView.
        mWebChromeClient.onHideCustomView();
    }

    public void focusFix() {
        // Restores the saved vertical offset, with x fixed at 0.
        scroll.scrollTo(0, scrollY);
    }

    public void stopJS() {
        if (webView != null && webView.getWebView() != null) {
            // Loading about:blank replaces the article page, which ends its scripts and media.
            webView.getWebView().loadUrl("about:blank");
            loadDataToTheWebview();
        }
    }

    private void showProgressBar() {
        // The visibility change runs on the activity's UI thread whatever thread the URL-handling
        // callback comes from. mActivity is set in onCreateView, which must have run first.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {

                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgressBar() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {

                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Null until the first post arrives.
     */
    public Post getPost() {
        return mPost;
    }

    /**
     * Runs when the billing service cannot connect. Subscription state is then unknown, so each
     * place is shown only when its ad loaded with SUCCESS and is hidden for any other status,
     * UNDETERMINED included.
     */
    private Runnable mBillingManagerFailedConnectCallback = new Runnable() {
        @Override
        public void run() {
            if (mTopNativeAd.getLoadStatus() == AdPlace.LoadStatus.SUCCESS) {
                mTopNativeAd.getAdContainer().setVisibility(View.VISIBLE);
            } else {
                mTopNativeAd.getAdContainer().setVisibility(View.GONE);
            }
            if (mBottomNativeAd.getLoadStatus() == AdPlace.LoadStatus.SUCCESS) {
                mBottomNativeAd.getAdContainer().setVisibility(View.VISIBLE);
            } else {
                mBottomNativeAd.getAdContainer().setVisibility(View.GONE);
            }
            if (mBannerAd.getLoadStatus() == AdPlace.LoadStatus.SUCCESS) {
                mBannerAd.getAdContainer().setVisibility(View.VISIBLE);
            } else {
                mBannerAd.getAdContainer().setVisibility(View.GONE);
            }
        }
    };
}
