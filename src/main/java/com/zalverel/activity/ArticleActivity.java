/*
 * Shows one or more articles in a swipeable pager, with a menu for comments, sharing and
 * favorites, and with interstitial ads and a subscription button driven by billing state. onCreate
 * resolves the article id and category slug extras, from the local database or an asynchronous
 * remote load, into the pager adapter. The menu is built by updateMenu, which needs both the saved
 * mMenu and mViewPagerAdapter, so each caller checks for both. Page changes, resume and purchase
 * updates share the menu item fields, mIsFavorite and lastPageIndex, and each asks the
 * BillingManager, when there is one, whether the interstitial should be shown.
 */
package com.zalverel.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Category;
import com.zalverel.object.Post;
import com.zalverel.sqlite.CategoriesTable;
import com.zalverel.sqlite.PostsCategoriesTable;
import com.zalverel.subscription.BillingManager;
import com.zalverel.subscription.ShowInterstitialOnFailRunnable;
import com.zalverel.tasks.LoadPostAsyncTask;
import com.zalverel.tasks.LoadPostTaskResultCallback;
import com.zalverel.tools.AuthorizeFunctions;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.DatabaseFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.PostNetworkStatusCommunicator;
import com.zalverel.tools.PostUpdateListener;
import com.zalverel.tools.RateMeMaybe;
import com.zalverel.tools.ads.interstitial.InterstitialAdsController;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.ShareUtils;
import com.zalverel.utils.ToolbarUtils;
import com.zalverel.utils.Utils;
import com.zalverel.views.ArticleViewPager;
import com.zalverel.views.ZalverelChromeClient;
import com.vrfitness.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance receives the share-target, page-change, post-update and billing callbacks; Jelly
 * Bean is the level where View.setBackground, used in onPurchasesUpdated, became available.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ArticleActivity extends DrawerFragmentActivity implements ShareActionProvider.OnShareTargetSelectedListener, ViewPager.OnPageChangeListener, PostUpdateListener, BillingManager.BillingUpdatesListener, BillingManager.ServiceConnectedListener {

    /**
     * The intent is read with a default of -1, so -1 means no article was given.
     */
    public static String EXTRA_ARTICLE_ID = "ARTICLE_ID";
    /**
     * Optional; configureViewPagerAdapter reads this extra again from the intent rather than from
     * the Category it receives.
     */
    public static String EXTRA_CATEGORY_SLUG = "CATEGORY_SLUG";

    private ArticleViewPager mViewPager;

    private ArticlePagerAdapter mViewPagerAdapter;

    /**
     * Favorite state of the current page, reloaded from the database on page selection and in
     * updateMenu; the action_favorite branch passes the old value to the database before flipping
     * it.
     */
    boolean mIsFavorite = false;

    /**
     * Null until updateMenu finds the item, so the billing callbacks and updateCommentsCount check
     * it before use.
     */
    private MenuItem mItemSubscription;

    private MenuItem mItemComments;
    private MenuItem mItemShare;

    private MenuItem mFavouriteItem;
    /**
     * Kept from onCreateOptionsMenu so later callbacks (ad closed, post updated) can run
     * updateMenu again after the adapter exists.
     */
    private Menu mMenu;

    /**
     * Page index seen at the previous SKU-details response; an interstitial is requested only when
     * the current page differs. Starting at -1 means the first response on page 0 counts as a
     * change, and a second response still on page 0 does not.
     */
    private int lastPageIndex = -1;
    private TextView mTextComments;

    private ZalverelChromeClient mWebChromeClient =  null;

    private InterstitialAdsController adsController;

    private BillingManager mBillingManager;

    /**
     * Page whose fragment last received loadPost; onPageSelected stops its JavaScript before
     * moving on. configureViewPagerAdapter sets it to the starting page.
     */
    private int mLastPage = -1;

    /**
     * Hidden when the "article-loaded" local broadcast arrives.
     */
    private RelativeLayout loadingProgressBar;

    /**
     * Shown when the remote load fails and hidden when it succeeds; it holds the retry button
     * wired in onCreate.
     */
    RelativeLayout mLayoutError;

    /**
     * Registered for the "article-loaded" action in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver articleLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (loadingProgressBar != null) {
                loadingProgressBar.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        adsController = InterstitialAdsController.getInstance();
        // Loading starts before the listener is attached below, and the listener is attached only
        // when an AdMob interstitial object exists.
        adsController.loadInterstitial();

        InterstitialAd adMobInterstitial = adsController.getAdMobInterstitial();
        if (adMobInterstitial != null) {
            adMobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }
                // Closing an ad rebuilds the menu from the saved mMenu, once both it and the
                // adapter exist.
                @Override
                public void onAdClosed() {
                    if (mMenu != null && mViewPagerAdapter != null) {
                        updateMenu(mMenu);
                    }
                }
            });
        }

        // Without subscriptions mBillingManager stays null, and the activity's own billing calls
        // (onResume, onPause, onDestroy, page changes, updateMenu) fall back to showing ads
        // directly or skip billing.
        if (SettingsUtils.isSubscriptionEnabled()) {
            mBillingManager = new BillingManager(this, this, this);
        }
        loadingProgressBar = (RelativeLayout)findViewById(R.id.article_loading);

        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        // MULTIPLY blends the configured spinner color into the indeterminate drawable; the black
        // resource color is passed to safeParseColor with the string.
        progressBar.getIndeterminateDrawable().setColorFilter(Utils.safeParseColor(getBaseContext().getString(R.string.application_spinner_color), getResources().getColor(R.color.black)), android.graphics.PorterDuff.Mode.MULTIPLY);

        mViewPager = (ArticleViewPager) findViewById(R.id.pager);
        navigationView = (NavigationView) findViewById(R.id.navigationView);

        mLayoutError = (RelativeLayout)findViewById(R.id.layout_error);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.article_drawer_layout);
        // Locked closed so the navigation drawer cannot be swiped open on this screen.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        final int articleId = getIntent().getIntExtra(EXTRA_ARTICLE_ID, -1);
        final String categorySlug = getIntent().getStringExtra(EXTRA_CATEGORY_SLUG);

        // True when everything the adapter needs is available right away; the table is then closed
        // and the adapter built at the end of this block.
        boolean isPopulated = false;
        Category category = null;

        // The table stays open while a remote load is pending. The loadPostAsync callbacks close
        // it, and a retry opens it again; otherwise it is closed below.
        final CategoriesTable categoriesTable = new CategoriesTable(this);
        categoriesTable.open();
        // Four cases: id found locally (adapter now, with the category when the slug resolves), id
        // not found (remote load, adapter later), no id but a slug (category list starting at page
        // 0), neither (no adapter at all).
        if (articleId != -1) {
            Post post = DatabaseFunctions.getPostFromDB(articleId);
            if (post == null) {
                loadPostAsync(articleId, categorySlug, categoriesTable);

                // The load callbacks close the table, so the retry handler opens it again before
                // starting another load.
                findViewById(R.id.btn_retry_connection).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        categoriesTable.open();
                        loadPostAsync(articleId, categorySlug, categoriesTable);
                    }
                });
            } else {
                if (categorySlug != null) {
                    // If the slug matches no category, this stays null and the adapter shows only
                    // this article.
                    category = categoriesTable.getCategoryBySlug(categorySlug);
                }
                isPopulated = true;
            }
        } else {
            if (categorySlug != null) {
                category = categoriesTable.getCategoryBySlug(categorySlug);
                isPopulated = true;
            } else {
                // No article and no slug leaves no pager adapter; menu updates then stay skipped
                // by their null checks.
                categoriesTable.close();
            }
        }
        if (isPopulated) {
            categoriesTable.close();
            configureViewPagerAdapter(articleId, category);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Title is hidden and the up arrow shown; onOptionsItemSelected turns the up arrow into
        // finish.
        setUpActionBar(toolbar);

        // With no billing the ad is shown at once; with billing, no success action is passed and
        // the failure runnable shows the interstitial instead.
        if (mBillingManager == null) {
            adsController.showInterstitial(this, EventsTracker.AdPosition.INTERSTITIAL_ARTICLE, true);
        } else {
            mBillingManager.startServiceConnection(null, new ShowInterstitialOnFailRunnable(this, mBillingManager, EventsTracker.AdPosition.INTERSTITIAL_ARTICLE));
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(articleLoadedReceiver, new IntentFilter("article-loaded"));

        // Runs after the layout and toolbar are set up, because the prompt is created against this
        // activity.
        tryToShowRatingPrompt();
    }

    /**
     * Requires categoriesTable to be open; both callbacks close it. THREAD_POOL_EXECUTOR runs the
     * task in parallel instead of queuing it behind other AsyncTasks on the default serial
     * executor.
     */
    private void loadPostAsync(final int articleId, final String categorySlug, final CategoriesTable categoriesTable) {
        LoadPostAsyncTask loadPostAsyncTask = new LoadPostAsyncTask(new LoadPostTaskResultCallback() {
            @Override
            public void onPostReceived(Post post, int id) {
                // The category list is used only for post-type results with a slug; anything else
                // gets a single-article adapter.
                if (categorySlug != null && post.isPostType()) {
                    Category category = categoriesTable.getCategoryBySlug(categorySlug);
                    configureViewPagerAdapter(articleId, category);
                } else {
                    configureViewPagerAdapter(articleId, null);
                }
                categoriesTable.close();
                // Success hides the error layout, which matters after a failed first attempt
                // followed by a retry.
                mLayoutError.setVisibility(View.GONE);
            }

            @Override
            public void onPostFailed(int id, LoadPostAsyncTask.Type type) {
                categoriesTable.close();
                mLayoutError.setVisibility(View.VISIBLE);
            }
        }, LoadPostAsyncTask.Type.REMOTE);
        loadPostAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, articleId);
    }

    @Override
    protected void onDestroy() {
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(articleLoadedReceiver);
    }

    public void setUpActionBar(Toolbar toolbar) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Toolbar color comes from ToolbarUtils; the same helper colors the comment count text in
        // updateMenu.
        ToolbarUtils.setBackgroundColor(this, toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_article, menu);
        mMenu = menu;
        //When remote store loads post in another thread
        //Adapter might be null by this moment.
        if (mViewPagerAdapter != null) {
            return updateMenu(mMenu);
        } else {
            return true;
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        PostNetworkStatusCommunicator.addListener(this);
        if (mBillingManager != null) {
            mBillingManager.startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    mBillingManager.queryPurchases();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if( mItemSubscription != null){
                        mItemSubscription.setVisible(false);
                        mItemSubscription.setEnabled(false);
                    }
                }
            });
            mBillingManager.onResume();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (mBillingManager != null) {
            mBillingManager.onPause();
        }
        // Removed in onPause to pair with the addListener in onResume, so postUpdated is only
        // received while the activity is in the foreground.
        PostNetworkStatusCommunicator.removeListener(this);
    }

    @Override
    public void postUpdated(Post p, int postId) {
        if (p == null) {
            if (mViewPagerAdapter != null) {
                mViewPagerAdapter.removePost(postId);
            }
        } else {
            if (mMenu != null && mViewPagerAdapter != null) {
                updateMenu(mMenu);
            }
        }
    }

    @Override
    public void onBillingClientSetupFinished() {
        
    }

    @Override
    public void onServiceConnected() {
        mBillingManager.queryPurchases();
    }

    @Override
    public void onPurchasesUpdated(final List<Purchase> purchases) {
        final MySharedPreferences mySharedPreferences = new MySharedPreferences(this);
        mySharedPreferences.setPreferencesSubscriptionOrderIdsFromPurchases(purchases);

        List<String> skuList = new ArrayList<>();
        skuList.add(AuthorizeFunctions.getPurchaseId());
        mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // Read when the response arrives, not when the query started, so it reflects the
                // page shown at that moment.
                int currentItem = mViewPager.getCurrentItem();
                // A failed or empty response changes neither the button nor the ads; only
                // lastPageIndex is updated below.
                if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                    boolean loadedDetails = false;
                    for(SkuDetails skuDetails : skuDetailsList) {
                        if (skuDetails.getSku().equals(AuthorizeFunctions.getPurchaseId())) {
                            loadedDetails = true;
                            // Subscribed if the stored flag says so or any purchase carries the
                            // subscription SKU.
                            boolean isSubscribed = AuthorizeFunctions.isSubscribed();
                            List<Purchase> purchasesList = purchases;
                            for (Purchase purchase : purchasesList) {
                                if (purchase.getSku().equals(AuthorizeFunctions.getPurchaseId())) {
                                    isSubscribed = true;
                                }
                            }
                            if (mItemSubscription != null) {
                                if (!isSubscribed) {
                                    SettingsUtils.getSettingsPreference(BaseApplication.getContext());
                                    Button profileButton = (Button) mItemSubscription.getActionView();
                                    int bgCol = SettingsUtils.getBackgroundTextColor(getApplicationContext());

                                    // Fill color 0 is fully transparent ARGB, so the button is an
                                    // outline in the background text color with matching text.
                                    profileButton.setBackground(customDrawable(0, bgCol));
                                    profileButton.setText(SettingsUtils.getMenuArticleSubscribeBtnText());
                                    profileButton.setTextColor(bgCol);
                                    profileButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(ArticleActivity.this, SubscriptionActivity.class);
                                            startActivity(intent);

                                        }
                                    });
                                    // Authorized users never get the button made visible here; it
                                    // keeps whatever visibility it had.
                                    if (!AuthorizeFunctions.isAuthorized()) {
                                        mItemSubscription.setVisible(true);
                                        mItemSubscription.setEnabled(true);
                                    }
                                } else {
                                    mItemSubscription.setVisible(false);
                                    mItemSubscription.setEnabled(false);
                                }
                            }

                            boolean makeCall = (currentItem != lastPageIndex);

                            if (makeCall) {
                                boolean adsFlag = CommonFunctions.isShowInterstitialAds();
                                // Ads are skipped only when subscribed and the interstitial flag
                                // is off; subscribed with the flag on still gets an ad, as does
                                // any unsubscribed user.
                                boolean proCanShow = isSubscribed && !adsFlag;

                                if (!proCanShow) {
                                    adsController.showInterstitial(ArticleActivity.this, EventsTracker.AdPosition.INTERSTITIAL_ARTICLE, true);
                                }
                            }
                        }
                    }
                    // The subscription SKU was missing from the details: the button is hidden and
                    // an ad shown on a page change, but only when the menu item has been found.
                    if(!loadedDetails && mItemSubscription != null) {

                        boolean makeCall = (currentItem != lastPageIndex);
                        if (makeCall) {
                            adsController.showInterstitial(ArticleActivity.this, EventsTracker.AdPosition.INTERSTITIAL_ARTICLE, true);
                        }
                        mItemSubscription.setVisible(false);
                        mItemSubscription.setEnabled(false);
                    }
                }
                // Updated after every response, including failures, so a repeated response for the
                // same page shows no second ad.
                lastPageIndex = currentItem;
            }
        });
    }
    /**
     * Rectangle with 2dp corners and a 1dp stroke; customDrawable(0, c) gives a transparent box
     * outlined in c.
     */
    private GradientDrawable customDrawable(int bgColor, int borderColor) {
        GradientDrawable transparent = new GradientDrawable();
        transparent.setShape(GradientDrawable.RECTANGLE);
        transparent.setCornerRadius(Utils.dpToPx(getBaseContext(), 2));
        transparent.setColor(bgColor);
        transparent.setStroke(Utils.dpToPx(getBaseContext(), 1), borderColor);
        return transparent;
    }
    
    /**
     * The rating prompt runs when "show_rating_prompt" in "ZalverelPreferences" is true. If that
     * value is unset, the show_rate_me resource decides.
     */
    private void tryToShowRatingPrompt() {
        Context context = BaseApplication.getContext();
        SharedPreferences prefs = context.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        boolean defaultValue = getResources().getBoolean(R.bool.show_rate_me);
        boolean show = prefs.getBoolean("show_rating_prompt", defaultValue);

        if (show) {
            RateMeMaybe rateMeMaybe = RateMeMaybe.create(this, prefs);
            rateMeMaybe.run();
        }
    }

    @Override
    public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
        EventsTracker tracker = EventsTracker.getTracker();
        String packageName = intent.getComponent().getPackageName();
        String url = intent.getStringExtra("EXTRA_URL");
        tracker.trackShare(packageName, url);
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        Post post;
        // The catch covers the case where no adapter exists yet (remote load pending or failed),
        // returning false so the item is not consumed.
        try {
            post = mViewPagerAdapter.getPost(mViewPager.getCurrentItem());
        }
        catch (NullPointerException ex)
        {
            ex.printStackTrace();
            return false;
        }

        switch (item.getItemId()) {
            case R.id.action_share:
                EventsTracker.getTracker().trackPostShare(post);
                ShareUtils.sharePost(this, post);
                break;
            // The database call gets the state before the toggle, then the flag flips, the icon
            // updates and other screens are notified.
            case R.id.action_favorite:
                DatabaseFunctions.addFavoritePost(getApplicationContext(), post, mIsFavorite);
                mIsFavorite = !mIsFavorite;
                changeIcFav();
                updatedFavorites();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Local broadcast with action "updated-favorites_list" so listening screens can refresh their
     * favorites.
     */
    private void updatedFavorites() {
        Intent intent = new Intent("updated-favorites_list");
        intent.putExtra("message", "Favorites updated!");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void openDisqusComment(Post post) {
        new MySharedPreferences(getApplicationContext()).getUserPreferences();
        // Appends the post id as a query parameter, e.g. id 42 gives the settings URL followed by
        // "&post_id=42".
        String disqusComments = SettingsUtils.getDisqusUrl() + "&post_id=" + post.id;
        Intent intent = new Intent(getApplicationContext(), DisscusCommentsActivity.class);
        intent.putExtra("EXTRA_URL", disqusComments);
        startActivity(intent);
    }

    public void openFacebookComment(Post post) {
        // Passes the post's own URL, not a comments URL, to the comments screen.
        String facebookUrl = post.url;
        Intent intent = new Intent(getApplicationContext(), FacebookCommentsActivity.class);
        intent.putExtra("EXTRA_URL", facebookUrl);
        startActivity(intent);
    }

    public void openWpComment(Post post) {
        Intent intent = new Intent(getApplicationContext(), WebActivity.class);
        // Title is the comments string plus the count in parentheses, e.g. 5 comments gives
        // "<title> (5)"; the URL is the comments URL with the post id appended.
        intent.putExtra(WebActivity.EXTRA_TITLE, getString(R.string.title_comments) + " (" + post.comments_count + ")");
        intent.putExtra(WebActivity.EXTRA_URL, SettingsUtils.getCommentsUrl() + post.getId());
        intent.putExtra(WebActivity.EXTRA_TYPE, "comments");
        startActivity(intent);
    }

    /**
     * Reached from the comments button set up in updateMenu; a comment system value matching none
     * of the cases does nothing.
     */
    public void openComments() {
        Post post = mViewPagerAdapter.getPost(mViewPager.getCurrentItem());
        String commentsSystem = SettingsUtils.getCommentSystem();
        switch (commentsSystem) {
            case "disqus":
                openDisqusComment(post);
                break;
            case "wordpress":
                openWpComment(post);
                break;
            case "facebook":
                openFacebookComment(post);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebChromeClient != null){
            mViewPagerAdapter.getItem(mViewPager.getCurrentItem()).onHideCustomView();  // hide custom view back
            mWebChromeClient.onHideCustomView();
        } else {
            super.onBackPressed();
        }
        overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
    }

    /**
     * Chooses the on or off bookmark icon from mIsFavorite and grays it for dark action bar text;
     * does nothing until updateMenu has found the favorite item.
     */
    public void changeIcFav(){
        if (mFavouriteItem != null) {
            Drawable userFav;
            if (mIsFavorite) {
                userFav = getResources().getDrawable(R.drawable.ic_bookmark_on);
            } else {
                userFav = getResources().getDrawable(R.drawable.ic_bookmark_off);
            }

            if (SettingsUtils.isActionBarTextDark()) {
                userFav.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN));
            }

            mFavouriteItem.setIcon(userFav);
        }
    }
    /**
     * SRC_IN replaces the drawable's colors with the given color while keeping its alpha.
     */
    private void setTint(Drawable d, int color) {
        d.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    @Override
    public void onPageSelected(int position) {
        Post post = mViewPagerAdapter.getPost(position);
        if (post != null) {
            mViewPagerAdapter.getFragment(position).loadPost(post.getId());
            // -1 means no earlier page has been recorded, so there is nothing to stop.
            if (mLastPage != -1) {
                mViewPagerAdapter.getItem(mLastPage).stopJS();
            }
            mLastPage = position;
            updateCommentsCount(post.comments_count);
            mIsFavorite = DatabaseFunctions.isPostInFavorites(post.getId());
            changeIcFav();
            if (mBillingManager == null) {
                adsController.showInterstitial(this, EventsTracker.AdPosition.INTERSTITIAL_ARTICLE, true);
            } else {
                // On success purchases are re-queried; on failure the interstitial is shown by the
                // failure runnable.
                mBillingManager.startServiceConnection(new Runnable() {
                    @Override
                    public void run() {
                        mBillingManager.queryPurchases();
                    }
                }, new ShowInterstitialOnFailRunnable(this, mBillingManager, EventsTracker.AdPosition.INTERSTITIAL_ARTICLE));
            }
        }
    }

    /**
     * Needs both mItemSubscription and mTextComments, which updateMenu sets. For "disqus" and
     * "facebook" the count is blank; otherwise 3 shows "3" and 0 shows nothing.
     */
    private void updateCommentsCount(int commentsCount) {
        if (mItemSubscription != null && mTextComments != null) {
            String commentSystem = SettingsUtils.getCommentSystem();
            if (commentSystem.equals("disqus") || commentSystem.equals("facebook")) {
                mTextComments.setText("");
            } else {
                if (commentsCount > 0) {
                    mTextComments.setText("" + commentsCount);
                } else {
                    mTextComments.setText("");
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Requires a non-null adapter; with no post on the current page it changes nothing and still
     * returns true so the menu is shown.
     */
    private boolean updateMenu(Menu menu) {
        Post post = mViewPagerAdapter.getPost(mViewPager.getCurrentItem());
        if (post != null) {
            mItemSubscription = menu.findItem(R.id.action_subscription);
            // Purchases are queried only once the billing client reports OK; the resulting
            // response sets the subscription button.
            if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponse.OK) {
                mBillingManager.queryPurchases();
            }

            mItemComments = menu.findItem(R.id.action_comment);
            String commentSystem = SettingsUtils.getCommentSystem();
            // The comments button appears only when comments are not "disabled" and the item is a
            // post type.
            if (!commentSystem.equals("disabled")) {
                if (post.isPostType()) {
                    ImageButton imageButton = (ImageButton) mItemComments.getActionView().findViewById(R.id.button);
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_mode_comment_white_24dp);
                    drawable = DrawableCompat.wrap(drawable);

                    if (SettingsUtils.isActionBarTextDark()) {
                        setTint(drawable, Color.GRAY);
                    }

                    imageButton.setImageDrawable(drawable);

                    imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openComments();
                        }
                    });

                    // Count text uses the toolbar background color so it reads against the icon.
                    mTextComments = (TextView) mItemComments.getActionView().findViewById(R.id.comments);
                    mTextComments.setTextColor(ToolbarUtils.getBackgroundColor(this));
                    updateCommentsCount(post.getComments_count());
                    mItemComments.setVisible(true);
                } else {
                    mItemComments.setVisible(false);
                }
            } else {
                mItemComments.setVisible(false);
            }

            mItemShare = menu.findItem(R.id.action_share);

            // Dark action bar text means the light icons are filtered to gray to stay visible.
            if (SettingsUtils.isActionBarTextDark()) {
                Drawable userShare;
                userShare = getResources().getDrawable(R.drawable.ic_share);
                userShare.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN));
                mItemShare.setIcon(userShare);
            }

            // The show_share resource can hide sharing for the whole app.
            if (!BaseApplication.getContext().getResources().getBoolean(R.bool.show_share)) {
                mItemShare.setVisible(false);
            }

            mFavouriteItem = menu.findItem(R.id.action_favorite);

            if (SettingsUtils.isActionBarTextDark()) {
                Drawable userFav;
                userFav = getResources().getDrawable(R.drawable.ic_bookmark_off);
                userFav.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN));
                mFavouriteItem.setIcon(userFav);
            }

            // Read before changeIcFav below so the icon matches the current post.
            mIsFavorite = DatabaseFunctions.isPostInFavorites(post.getId());

            // The "show_favorites" setting defaults to true when unset, and favorites are offered
            // only for post types.
            boolean showFav = CommonFunctions.getBooleanPreference(SettingsUtils.getSettingsPreference(this), "show_favorites", true) && post.isPostType();

            if (showFav) {
                mFavouriteItem.setVisible(true);
                changeIcFav();
            } else {
                mFavouriteItem.setVisible(false);
            }
        }

        return true;
    }

    /**
     * With a category, the pager holds every post id for the slug and starts at the requested
     * article, e.g. ids [7, 12, 30] with article 12 start at index 1; a missing id or -1 starts at
     * 0.
     */
    private void configureViewPagerAdapter(int articleId, Category category) {
        int currentItem = 0;

        if (category != null) {
            PostsCategoriesTable postsCategoriesTable = new PostsCategoriesTable(this);
            postsCategoriesTable.open();
            List<Integer> postIds = postsCategoriesTable.getPostIdsForCategorySlug(getIntent().getStringExtra(EXTRA_CATEGORY_SLUG));
            postsCategoriesTable.close();
            if (postIds != null) {
                for (int i = 0; i < postIds.size(); ++i) {
                    // The Integer is unboxed for the comparison, so ids are compared by value.
                    if (postIds.get(i) == articleId) {
                        currentItem = i;
                        break;
                    }
                }
            }
            mViewPagerAdapter = new ArticlePagerAdapter(postIds, this);
        } else {
            mViewPagerAdapter = new ArticlePagerAdapter(articleId, this);
        }
        // The listener is set before jumping to the start page, and mLastPage records that page so
        // the first swipe stops its script.
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(currentItem);
        mLastPage = currentItem;
    }
}
