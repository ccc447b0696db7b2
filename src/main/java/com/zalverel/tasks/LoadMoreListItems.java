/*
 * Fetches the next page of posts for a category in the background while the UI is locked.
 * onPreExecute shows the loading view and calls lockUI; onPostExecute hides that view, stops the
 * swipe-refresh spinner and calls unlockUI. On a first run, doInBackground first downloads each
 * favorite post by id and stores it in PostsTable, then downloads the page at the given offset and
 * saves it through DatabaseFunctions. The fetched posts end up in the database; onPostExecute does
 * not pass them on.
 */
package com.zalverel.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.zalverel.config.Config;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.Category;
import com.zalverel.object.Post;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.tools.DatabaseFunctions;
import com.zalverel.tools.UiLocker;
import com.zalverel.utils.IntentUtils;

import java.util.ArrayList;
import java.util.List;

public class LoadMoreListItems extends AsyncTask<Integer, Void, List<Post>> {
    private static final String TAG = "LoadMoreListItems";
    private long timeMoreListItem;
    /**
     * Page offset from params[0]; stays null when execute gets no arguments and is passed to the
     * download as is.
     */
    private Integer offset;
    private Category mCurrentCat;
    private Context context;
    private View loadingMore;
    private final SwipeRefreshLayout mSwipeRefreshLayout;
    private Boolean refreshCategories = false;
    private Boolean firstLoad = false;
    private UiLocker uiLocker;

    public LoadMoreListItems(Category currentCategory,
                             Context context, View loadingMore,
                             SwipeRefreshLayout swipeRefreshLayout,
                             Boolean firstRun,
                             @NonNull UiLocker uiLocker) {
        mCurrentCat = currentCategory;
        this.context = context;
        this.loadingMore = loadingMore;
        mSwipeRefreshLayout = swipeRefreshLayout;
        firstLoad = firstRun;
        this.uiLocker = uiLocker;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        timeMoreListItem = System.currentTimeMillis();
        if (loadingMore != null) {
            loadingMore.setVisibility(View.VISIBLE);
        }
        uiLocker.lockUI();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected List<Post> doInBackground(Integer... params) {
        List<Post> posts = null;
        if (params != null && params.length > 0) {
            offset = params[0];
        }
        if (mCurrentCat != null) {
            // First run only: refresh every favorite post before the page download.
            if (firstLoad) {
                FavoritesTable favoritesTable = new FavoritesTable();
                favoritesTable.open();
                List<Integer> favorites = favoritesTable.getAllFav();
                favoritesTable.close();
                if (favorites != null) {
                    List<Post> favoritePosts = new ArrayList<Post>();
                    ZalverelAPI api = new ZalverelAPI();
                    for (Integer favorite : favorites) {
                        // One API call per favorite id; a null post from the result is kept in the
                        // list and skipped at insert time.
                        favoritePosts.add(api.getPostResult(favorite).getPost());
                    }
                    PostsTable pt = new PostsTable(context);
                    pt.open();
                    for (Post fp : favoritePosts) {
                        if (fp != null) {
                            pt.insertPostWithCheck(fp, "");
                        }
                    }
                    pt.close();
                }
                // Cleared before the download check below, so a first run also downloads the page
                // in the same pass.
                firstLoad = false;

                // For the all-posts slug, posts becomes an empty list and a downloading-stop
                // intent is sent; the download below still runs and replaces posts unless it
                // throws.
                if (mCurrentCat.getSlug().equals(Config.ALL_POSTS)) {
                    posts = new ArrayList<Post>();
                    IntentUtils.sendDownloadingStopIntent(context, Config.ALL_POSTS);
                }
            }
            if (!firstLoad) {
                try {
                    // On an exception posts keeps its earlier value: null, or the empty list from
                    // the all-posts branch.
                    posts = DatabaseFunctions.downloadPostsAndSaveToDb(context, mCurrentCat.getSlug(), offset)
                            .getPostList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A null category skips all loading and only sets refreshCategories.
            refreshCategories = true;
        }
        return posts;
    }

    @Override
    protected void onPostExecute(List<Post> posts) {
        super.onPostExecute(posts);
        if (loadingMore != null) {
            loadingMore.setVisibility(View.GONE);
        }
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // Pairs with lockUI in onPreExecute.
        uiLocker.unlockUI();
    }
}
