/*
 * Shows a list of posts in a staggered grid wrapped by an ad-inserting adapter, filled from a
 * network endpoint, a search query or the stored favorites. onViewCreated builds the RecyclerView
 * (recyclerViewInit, which installs the wrapper through refreshAdsAdapter), then postsViewInit
 * either starts a PostsLoaderTask or reads favorites from the database. The first successful load
 * installs a ListPostRecyclerScrollListener that appends further pages to the same posts list the
 * adapter was built on. Refresh and search clear that list and drop the paging listener, so the
 * next successful load installs a new one. canOpen blocks opening an article while a load runs.
 * The Builder writes the endpoint, initial posts, type and first-tab flag straight into the new
 * instance.
 */
package com.zalverel.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.adapter.ListPostsAdapter;
import com.zalverel.application.BaseApplication;
import com.zalverel.listener.ListPostRecyclerScrollListener;
import com.zalverel.listener.OnPostSelectedListener;
import com.zalverel.object.PostListItem;
import com.zalverel.tasks.PostsLoaderCallback;
import com.zalverel.tasks.PostsLoaderTask;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.DatabaseFunctions;
import com.zalverel.tools.LoadingErrorHandler;
import com.zalverel.tools.UiLocker;
import com.zalverel.tools.ads.native_ads_list.ListPostAdapterWrapper;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.views.CustomStaggeredGridLayoutManager;
import com.zalverel.views.ListPostItemTouchListener;
import com.vrfitness.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment which displays a list of posts.<br>
 * Use {@link Builder} to create.
 */
public class NativeFragment extends EndpointFragmentAbstract implements UiLocker {
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shared with ListPostsAdapter, which receives this list reference in recyclerViewInit;
     * loaders append to it and notify adapterWrapper rather than the inner adapter.
     */
    private List<PostListItem> posts = new ArrayList<>();
    private ListPostsAdapter adapter;
    /**
     * Positions reported by the touch listener are wrapper positions that include ad slots, so
     * they go through getOriginalContentPosition before indexing posts.
     */
    private ListPostAdapterWrapper adapterWrapper;
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager gridLayoutManager;
    private ListPostItemTouchListener recyclerTouchListener;
    private ListPostRecyclerScrollListener scrollListener;
    /**
     * False from lockUI until unlockUI; each outcome of loadPosts ends with unlockUI.
     */
    private boolean canOpen = true;
    /**
     * True until the first load after a (re)start finishes<br>
     * Lets {@link #addScrollListener(int)} run only once per load cycle
     */
    private boolean firstLoading = true;
    /**
     * Set only by the Builder; when true, the first load waits for setUserVisibleHint instead of
     * running in onViewCreated.
     */
    private boolean firstPagerTab = false;
    /**
     * _hasTabStarted marks a deferred load waiting for its view; _hasTabLoaded becomes true once
     * setUserVisibleHint has run it, after which a recreated view loads directly.
     */
    private boolean _hasTabStarted = false;
    private boolean _hasTabLoaded = false;

    /**
     * URL the loaders read from; it is saved in the instance state, replaced by the search URL for
     * queries, and sent to ArticleActivity as the category slug.
     */
    private String endpoint;
    private ProgressBar loadingMore;

    public NativeFragment() {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the endpoint goes into the bundle, so a recreated search fragment reloads its query
        // URL, while the posts are fetched again.
        outState.putString("endpoint", endpoint);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.native_layout).setVisibility(View.VISIBLE);

        loadingMore = (ProgressBar) view.findViewById(R.id.loading_more);

        // loadingError comes from the parent class; its retry button runs a full refresh, the same
        // path as a pull-to-refresh.
        loadingError.setType(type);
        loadingError.setAction(new LoadingErrorHandler.OnRetryListener() {
            @Override
            public void onClick() {
                refreshPosts();
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.native_list);

        if (savedInstanceState != null) {
            endpoint = savedInstanceState.getString("endpoint");
        }
        // A view recreated after a first page loaded starts again from an empty list, and its
        // new list gets a paging listener of its own.
        if (!firstLoading) {
            firstLoading = true;
            posts.clear();
        }

        recyclerViewInit();
        // A first pager tab defers its load to setUserVisibleHint, until that load has run; other
        // tabs load immediately.
        if(!firstPagerTab || _hasTabLoaded) {
            postsViewInit();
        } else {
            this._hasTabStarted = true;
        }
    }

    /**
     * Replaces the list synchronously with the stored favorites, showing the error view when none
     * are available; postsViewInit uses it for every type other than NATIVE and SEARCH.
     */
    @Override
    public void onFavoritesUpdated() {
        posts.clear();

        if (!DatabaseFunctions.isFavoritesAvailable(context)) {
            loadingError.show();
        } else {
            posts.addAll(DatabaseFunctions.getFavorites(context));

            loadingError.hide();
        }
        adapterWrapper.notifyDataSetChanged();

        hideLoading();
    }

    @Override
    public void onSearchQueryUpdated(String query) {
        loadingError.hide();
        showLoading();

        // The list is cleared first because loadPosts appends to posts. The paging listener of the
        // previous query goes; as after a refresh, the next successful load installs one for the
        // new endpoint.
        recyclerView.removeOnScrollListener(scrollListener);
        firstLoading = true;
        posts.clear();
        adapterWrapper.notifyDataSetChanged();
        // The query is percent-encoded and appended, so "a b" becomes "a%20b" after the search
        // URL.
        endpoint = SettingsUtils.getSearchUrl() + Uri.encode(query);
        loadPosts();
    }

    /**
     * Runs the deferred load of a first pager tab once: only after onViewCreated set
     * _hasTabStarted, and whatever isVisibleToUser is, since the flag alone decides.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(!_hasTabStarted || _hasTabLoaded) return;

        if(firstPagerTab) {
            _hasTabLoaded = true;
            postsViewInit();
        }
    }

    /**
     * Disables posts opening.<br>
     * Works only for corresponding fragment with {@link #recyclerTouchListener}
     */
    @Override
    public void lockUI() {
        canOpen = false;
    }

    /**
     * Enables posts opening.<br>
     * Works only for corresponding fragment with {@link #recyclerTouchListener}
     */
    @Override
    public void unlockUI() {
        canOpen = true;
        // Also stops the pull-to-refresh spinner, so success, no posts and failure all end it.
        swipeRefreshLayout.setRefreshing(false);
    }

    private void postsViewInit() {
        if (type == EndpointFragmentAbstract.Type.NATIVE || type == EndpointFragmentAbstract.Type.SEARCH) {
            loadPosts();
        } else {
            onFavoritesUpdated();
        }
    }

    private void recyclerViewInit() {
        // Tablets (is_dual) get two columns, others one.
        boolean isDual = getResources().getBoolean(R.bool.is_dual);
        DividerItemDecoration verticalDivider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        verticalDivider.setDrawable(ContextCompat.getDrawable(context, R.drawable.post_items_divider));

        adapter = new ListPostsAdapter(context, posts, Glide.with(context));
        gridLayoutManager = new CustomStaggeredGridLayoutManager(isDual ? 2 : 1, StaggeredGridLayoutManager.VERTICAL);

        // Favorites come from the database, so pull-to-refresh is disabled for them.
        if (type == EndpointFragmentAbstract.Type.FAVORITES) {
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        }

        recyclerView.addItemDecoration(verticalDivider);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemViewCacheSize(5);

        // The touch listener is created once per fragment instance and reused; each new
        // RecyclerView from a recreated view gets it attached again.
        if (recyclerTouchListener == null) {
            recyclerTouchListener = new ListPostItemTouchListener(getActivity());
            recyclerTouchListener.setListener(new OnPostSelectedListener() {
                @Override
                public boolean onPostSelected(int position) {
                    // Taps beyond the wrapper's item count and taps on ad slots return false; a
                    // content tap while canOpen is false also returns false.
                    if (adapterWrapper.getItemCount() > position) {
                        if (adapterWrapper.isAdPosition(position)) {
                            return false;
                        } else if (canOpen) {
                            position = adapterWrapper.getOriginalContentPosition(position);
                            Intent i = new Intent(getActivity(), ArticleActivity.class);
                            i.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, posts.get(position).id);
                            i.putExtra(ArticleActivity.EXTRA_CATEGORY_SLUG, endpoint);
                            startActivity(i);

                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        recyclerView.addOnItemTouchListener(recyclerTouchListener);
        // Creates adapterWrapper and sets it on the RecyclerView; it must exist before
        // postsViewInit, whose loads notify it.
        refreshAdsAdapter(false);
    }

    private void loadPosts() {
        // Opening posts stays disabled until the load ends and calls unlockUI.
        lockUI();

        // Success appends the page, discards recycled view holders and redraws; no posts and
        // failure leave the list as it was and show the error view.
        new PostsLoaderTask(new PostsLoaderCallback() {
            @Override
            public void onLoadSuccessful(List<PostListItem> postListItems) {
                posts.addAll(postListItems);
                recyclerView.getRecycledViewPool().clear();
                adapterWrapper.notifyDataSetChanged();
                unlockUI();
                hideLoading();
                loadingError.hide();

                // Only the first successful load of a cycle installs the paging listener, seeded
                // with the current count: a first page of 10 posts gives it 10.
                if (firstLoading) {
                    addScrollListener(posts.size());
                    firstLoading = false;
                }
            }

            @Override
            public void onNoPosts() {
                unlockUI();
                hideLoading();
                loadingError.show();
            }

            @Override
            public void onLoadFailed() {
                unlockUI();
                hideLoading();
                loadingError.show();
            }
        }, endpoint).execute(0);
    }

    /**
     * Removing the previous listener first keeps at most one paging listener on the list; the new
     * one receives the endpoint, the loadingMore bar and this fragment as its UiLocker.
     */
    private void addScrollListener(int postsAmount) {
        recyclerView.removeOnScrollListener(scrollListener);

        scrollListener = new ListPostRecyclerScrollListener(getContext(), postsAmount, gridLayoutManager, endpoint, loadingMore, this, new ListPostRecyclerScrollListener.OnPostsLoaded() {
            @Override
            public void onLoaded(List<PostListItem> loadedPosts) {
                posts.addAll(loadedPosts);
                recyclerView.getRecycledViewPool().clear();
                adapterWrapper.notifyDataSetChanged();
            }
        });

        recyclerView.addOnScrollListener(scrollListener);
    }

    private void refreshPosts() {
        // Resetting firstLoading lets the reload install a new paging listener for the fresh list.
        firstLoading = true;
        loadingError.hide();

        showLoading();

        lockUI();

        posts.clear();
        // As for a new query, the old rows and the old paging listener go with the old list.
        recyclerView.removeOnScrollListener(scrollListener);
        adapterWrapper.notifyDataSetChanged();
        loadPosts();
    }

    /**
     * Builds the ad wrapper from resources and stored ad settings and sets it as the
     * RecyclerView's adapter. Layout is treated as dual on tablets, or in landscape when
     * list_format is "extended", which is also the default: a phone in landscape with no stored
     * format gets isDual true.
     */
    @SuppressWarnings("deprecation")
    public void refreshAdsAdapter(boolean isOrientationChanged) {
        boolean isDual = getResources().getBoolean(R.bool.is_dual);
        boolean isLandscape = getResources().getBoolean(R.bool.is_landscape);
        boolean isExtended = context.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE)
                .getString("list_format", "extended").equals("extended");
        CommonFunctions.shouldUpdatePostList();
        if (!isDual) {
            isDual = isLandscape && isExtended;
        }
        // Ad settings default to an interval of 5, a height of 0 and empty unit id, type and
        // platform; the platform string picks the wrapper in the factory.
        SharedPreferences sp = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        String uid = sp.getString("android_native_ad_unit_id", "");
        String adType = sp.getString("android_native_ad_type", "");
        int intervals = sp.getInt("android_native_ad_interval", 5);
        int height = sp.getInt("android_native_ad_height", 0);
        isLandscape = getResources().getBoolean(R.bool.is_landscape);
        String platform = sp.getString("advertising_platform", "");

        adapterWrapper = ListPostAdapterWrapper.factory(platform, getActivity(), adapter, uid, adType, intervals, height, isDual, 100, recyclerView.getPaddingLeft() + recyclerView.getPaddingRight(), isOrientationChanged);

        if (recyclerView != null) {
            recyclerView.setAdapter(adapterWrapper.getmAdapter());
        }
    }

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshPosts();
        }
    };

    /**
     * Defaults are the "native" type, the posts URL, an empty list and no first-tab deferral.
     */
    public static final class Builder {
        private String mType;
        private String mEndpoint;
        private boolean mFirstPagerTab;
        private List<PostListItem> mPosts;

        public Builder() {
            mType = "native";
            mEndpoint = SettingsUtils.getPostsUrl();
            mFirstPagerTab = false;
            mPosts = new ArrayList<>();
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public Builder setEndpoint(String endpoint) {
            mEndpoint = endpoint;
            return this;
        }

        /**
         * A null list is ignored, keeping the empty default so the adapter never receives null.
         */
        public Builder setPosts(List<PostListItem> posts) {
            if(posts != null) {
                mPosts = posts;
            }

            return this;
        }

        public Builder setFirstPagerTab(boolean firstPagerTab) {
            mFirstPagerTab = firstPagerTab;
            return this;
        }

        public NativeFragment build() {
            NativeFragment fragment = new NativeFragment();
            fragment.endpoint = mEndpoint;
            fragment.posts = mPosts;
            fragment.firstPagerTab = mFirstPagerTab;

            // "favorites" and "search" map to their types; any other string, null included, gives
            // NATIVE.
            if("favorites".equals(mType)) {
                fragment.type = Type.FAVORITES;
            } else if("search".equals(mType)) {
                fragment.type = Type.SEARCH;
            } else {
                fragment.type = Type.NATIVE;
            }

            return fragment;
        }
    }
}
