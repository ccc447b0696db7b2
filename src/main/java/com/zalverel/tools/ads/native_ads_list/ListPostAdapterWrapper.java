package com.zalverel.tools.ads.native_ads_list;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.NativeAdView;
import com.zalverel.adapter.ListPostsAdapter;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.AdPlatform;
import com.zalverel.tools.AuthorizeFunctions;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.ads.AdPlace;
import com.zalverel.utils.SettingsUtils;

/**
 * Shows the rows of a ListPostsAdapter with a native ad row after every `interval` posts: with
 * interval 5, rows 0-4 are posts, row 5 an ad, rows 6-10 posts, row 11 an ad, and so on. AdMob and
 * Google Ad Manager fill ad rows with content or app-install ads (CommonFunctions.AdMobNativeAd
 * layouts), Audience Network with item_fb_small_ad / item_fb_large_ad. Each ad row loads its ad
 * once and stays hidden until it has one.
 */
public class ListPostAdapterWrapper {

    private static final int VIEW_TYPE_AD = 1000;

    private final Activity mActivity;
    private final ListPostsAdapter mContentAdapter;
    private final String mPlatform;
    private final String mUnitId;
    private final String mAdType;
    private final int mHeight;
    /**
     * Posts between two ads; 0 means no ads.
     */
    private final int mInterval;
    /**
     * The view of each ad row, by ad index.
     */
    private final SparseArray<FrameLayout> mAdViews = new SparseArray<>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public int getItemCount() {
            int count = mContentAdapter.getItemCount();
            return mInterval > 0 ? count + count / mInterval : count;
        }

        @Override
        public int getItemViewType(int position) {
            return isAdPosition(position) ? VIEW_TYPE_AD : mContentAdapter.getItemViewType(getOriginalContentPosition(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != VIEW_TYPE_AD) {
                return mContentAdapter.onCreateViewHolder(parent, viewType);
            }
            FrameLayout row = new FrameLayout(parent.getContext());
            // Ad rows span every column of the grid.
            StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setFullSpan(true);
            row.setLayoutParams(params);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (!isAdPosition(position)) {
                mContentAdapter.onBindViewHolder(holder, getOriginalContentPosition(position));
                return;
            }
            FrameLayout row = (FrameLayout) holder.itemView;
            View adView = getAdView(position / (mInterval + 1));
            if (adView.getParent() != row) {
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                row.removeAllViews();
                row.addView(adView);
            }
        }
    };

    private ListPostAdapterWrapper(Activity activity, ListPostsAdapter adapter, String platform, String unitId, String adType, int height, int interval) {
        mActivity = activity;
        mContentAdapter = adapter;
        mPlatform = platform;
        mUnitId = unitId;
        mAdType = adType;
        mHeight = height;
        mInterval = interval;
    }

    /**
     * Ads are shown for the admob, gdfp and fban platforms with a unit id and an interval above 0,
     * unless all ads are disabled or the user is a subscriber and list ads are not shown to
     * subscribers; otherwise the posts are shown unchanged. isDual, the int after it (100),
     * horizontalPadding and isOrientationChanged do not matter here: ad rows span the list's width.
     */
    public static ListPostAdapterWrapper factory(String platform, Activity activity, ListPostsAdapter adapter, String unitId, String adType,
                                                 int interval, int height, boolean isDual, int reserved, int horizontalPadding, boolean isOrientationChanged) {
        boolean isKnownPlatform = AdPlatform.ADMOB.getSharedPreferencesName().equals(platform)
                || AdPlatform.GDFP.getSharedPreferencesName().equals(platform)
                || AdPlatform.FB.getSharedPreferencesName().equals(platform);
        boolean isSubscriberWithoutAds = SettingsUtils.isSubscriptionEnabled() && AuthorizeFunctions.isSubscribed()
                && !CommonFunctions.isShowNativeAdsInList();
        boolean showAds = isKnownPlatform && unitId != null && !unitId.isEmpty() && interval > 0
                && !BaseApplication.shouldDisableAllKindOfAds() && !isSubscriberWithoutAds;
        return new ListPostAdapterWrapper(activity, adapter, platform, unitId, adType, height, showAds ? interval : 0);
    }

    public RecyclerView.Adapter<RecyclerView.ViewHolder> getmAdapter() {
        return mAdapter;
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Posts plus ad rows.
     */
    public int getItemCount() {
        return mAdapter.getItemCount();
    }

    public boolean isAdPosition(int position) {
        return mInterval > 0 && (position + 1) % (mInterval + 1) == 0;
    }

    /**
     * The index in the posts of a row that is not an ad.
     */
    public int getOriginalContentPosition(int position) {
        return mInterval > 0 ? position - position / (mInterval + 1) : position;
    }

    private View getAdView(int adIndex) {
        FrameLayout adView = mAdViews.get(adIndex);
        if (adView == null) {
            adView = new FrameLayout(mActivity);
            adView.setVisibility(View.GONE);
            mAdViews.put(adIndex, adView);
            final AdPlace place = new AdPlace(adView);
            if (AdPlatform.FB.getSharedPreferencesName().equals(mPlatform)) {
                NativeAdView.Type type = CommonFunctions.getFacebookNativeHeight(mAdType, mHeight);
                adView.addView(CommonFunctions.getFacebookAdView(LayoutInflater.from(mActivity), type),
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                place.setFinishedLoadingListener(() -> place.getAdContainer().setVisibility(
                        place.getLoadStatus() == AdPlace.LoadStatus.SUCCESS ? View.VISIBLE : View.GONE));
                // A list row has no fragment to outlive, so a failed ad is not retried.
                CommonFunctions.loadFacebookNativeAd(mActivity, place, EventsTracker.AdPosition.NATIVE_LIST, mUnitId, type, 0, () -> false);
            } else {
                CommonFunctions.loadAdmobAdvancedNativeAd(mActivity, place, mUnitId, EventsTracker.AdPosition.NATIVE_LIST, mAdType);
            }
        }
        return adView;
    }
}
