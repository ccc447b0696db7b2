/*
 * Loads the next page of posts when a staggered-grid RecyclerView is scrolled to its bottom.
 * onScrolled starts a PostsLoaderTask for the current offset, shows the loading view and locks the
 * UI. Each of the three callback outcomes hides the view, unlocks the UI and clears the loading
 * flag. Only success passes the posts to OnPostsLoaded and advances the offset.
 */
package com.zalverel.listener;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.zalverel.object.PostListItem;
import com.zalverel.tasks.PostsLoaderCallback;
import com.zalverel.tasks.PostsLoaderTask;
import com.zalverel.tools.UiLocker;

import java.util.List;

public class ListPostRecyclerScrollListener extends RecyclerView.OnScrollListener {
    private final Context mContext;

    private final View loading_more;
    private final String mEndpoint;

    private UiLocker uiLocker;
    private OnPostsLoaded onPostsLoaded;

    private final StaggeredGridLayoutManager mLayoutManager;

    /**
     * Offset sent with the next request. It starts at maxCount and grows by the size of each page
     * received, so with maxCount 20 and a page of 10 the next request asks from 30.
     */
    private int offset;
    /**
     * True while a page request is pending, so further callbacks at the bottom request nothing.
     */
    private boolean loading;

    public ListPostRecyclerScrollListener(Context context, int maxCount, StaggeredGridLayoutManager layoutManager,
                                          String endpoint, View loading, @NonNull UiLocker uiLocker, OnPostsLoaded onPostsLoadedListener) {
        this.mContext = context;
        this.mEndpoint = endpoint;
        this.mLayoutManager = layoutManager;
        this.loading_more = loading;
        this.uiLocker = uiLocker;
        this.onPostsLoaded = onPostsLoadedListener;
        offset = maxCount;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int[] firstVisibleItems = new int[2];
        firstVisibleItems = mLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
        // Loads only when no request is pending, the list cannot scroll further down, and the
        // first visible item in the first span is not position 0. That last test keeps a list that
        // fits on screen from triggering a load.
        if(!loading && !recyclerView.canScrollVertically(1) && firstVisibleItems [0] != 0){
            loading = true;
            showLoad();
            uiLocker.lockUI();

            PostsLoaderCallback callback = new PostsLoaderCallback() {
                @Override
                public void onLoadSuccessful(List<PostListItem> posts) {
                    onPostsLoaded.onLoaded(posts);
                    hideLoad();
                    uiLocker.unlockUI();
                    offset = offset + posts.size();
                    loading = false;
                }

                @Override
                public void onNoPosts() {
                    hideLoad();
                    uiLocker.unlockUI();
                    loading = false;
                }

                @Override
                public void onLoadFailed() {
                    hideLoad();
                    uiLocker.unlockUI();
                    loading = false;
                }
            };

            new PostsLoaderTask(callback, mEndpoint).execute(offset);

        }
    }

    private void showLoad() {

        loading_more.setVisibility(View.VISIBLE);
    }
    private void hideLoad() {

        loading_more.setVisibility(View.GONE);
    }




    /**
     * Receives each successfully loaded page before the loading view hides and the offset
     * advances.
     */
    public interface OnPostsLoaded {
        public void onLoaded(List<PostListItem> posts);
    }
}
