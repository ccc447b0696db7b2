/*
 * Fetches the next page of search results at an offset in the background and appends them to the
 * caller's list. onPreExecute shows the loading view. doInBackground calls
 * DatabaseFunctions.getPostsBySearch with the stored search string and params[0]. onPostExecute
 * wraps each Post in a PostListItem, appends it to list_posts, notifies the adapter, and hides the
 * loading view and the refresh spinner.
 */
package com.zalverel.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalverel.object.Post;
import com.zalverel.object.PostListItem;
import com.zalverel.tools.DatabaseFunctions;

import java.util.List;

public class LoadMoreSearchItems extends AsyncTask<Integer, Void, List<Post>> {
    private Integer offset;
    private Context context;
    private View loadingMore;
    private final SwipeRefreshLayout mSwipeRefreshLayout;
    private String mSearchString;
    /**
     * Caller-owned list that is appended to and never cleared, so runs with growing offsets build
     * up page after page.
     */
    private List<PostListItem> list_posts;
    private RecyclerView.Adapter listAdapter;

    public LoadMoreSearchItems(String searchString,
                               Context context, View loadingMore, SwipeRefreshLayout swipeRefreshLayout,
                               List<PostListItem> list_posts, RecyclerView.Adapter listAdapter) {
        mSearchString = searchString;
        this.context = context;
        this.loadingMore = loadingMore;
        mSwipeRefreshLayout = swipeRefreshLayout;
        this.list_posts = list_posts;
        this.listAdapter = listAdapter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (loadingMore != null) {
            loadingMore.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected List<Post> doInBackground(Integer... params) {
        List<Post> posts = null;
        if (params != null && params.length > 0) {
            // offset stays null when execute gets no arguments, and is passed on as is.
            offset = params[0];
        }

        // A null search string gives a null result, which onPostExecute treats as nothing to add.
        if (mSearchString != null) {
            posts = DatabaseFunctions.getPostsBySearch(context, mSearchString, offset);
        }

        return posts;
    }

    @Override
    protected void onPostExecute(List<Post> posts) {

        super.onPostExecute(posts);

        // list_posts must be non-null whenever results arrive.
        if (posts != null) {
            for (Post p : posts) {
                list_posts.add(new PostListItem(p));
            }
        }

        if (listAdapter != null) {
            // Runs even when nothing was added, redrawing the whole list.
            listAdapter.notifyDataSetChanged();
        }

        if (loadingMore != null) {
            loadingMore.setVisibility(View.GONE);
        }
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
