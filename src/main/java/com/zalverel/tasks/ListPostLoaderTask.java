/*
 * Loads the post list for a category slug from the local PostsCategoriesTable and refreshes a
 * RecyclerView with it. onPreExecute hides the recycler when the shared list is empty and detaches
 * its scroll listeners. doInBackground queries the table for params[0]. onPostExecute replaces the
 * caller's postList contents in place, notifies the adapter, sets the visibility of the recycler
 * and the empty view, and re-attaches the scroll listener.
 */
package com.zalverel.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalverel.listener.ListPostRecyclerScrollListener;
import com.zalverel.object.PostListItem;
import com.zalverel.sqlite.PostsCategoriesTable;
import com.zalverel.tools.CommonFunctions;

import java.util.List;

public class ListPostLoaderTask extends AsyncTask<String, Void, List<PostListItem>> {

    private final Context mContext;
    /**
     * The caller's list, changed in place so the adapter sees the new items after
     * notifyDataSetChanged.
     */
    private final List<PostListItem> postList;
    private final RecyclerView.Adapter mAdapter;
    private final RecyclerView mRecycler;
    private final View mTextNothing;
    private final ListPostRecyclerScrollListener mScrollListener;

    public ListPostLoaderTask(
            Context context,
            List<PostListItem> postList,
            RecyclerView.Adapter adapter,
            RecyclerView recycler,
            View textNothing,
            ListPostRecyclerScrollListener scrollListener
    ) {
        mContext = context;
        this.postList = postList;
        mAdapter = adapter;
        mRecycler = recycler;
        mTextNothing = textNothing;
        mScrollListener = scrollListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        long time1 = System.currentTimeMillis();

        // postList must be non-null here, since size is called without a check.
        if(postList.size()==0) if(mRecycler!=null) mRecycler.setVisibility(View.GONE);
        // Removes every scroll listener on the recycler, not only mScrollListener; just
        // mScrollListener is added back in onPostExecute.
        if(mRecycler!=null) mRecycler.clearOnScrollListeners();

    }

    @Override
    protected List<PostListItem> doInBackground(String... params) {
        if (params != null) {
            Long time1 = System.currentTimeMillis();
            PostsCategoriesTable pct = new PostsCategoriesTable(mContext);
            pct.open();
            List<PostListItem> items = pct.getPostsForFragmentCategorySlug(params[0]);
            pct.close();
            // An empty query result becomes null, so onPostExecute keeps the current list instead
            // of clearing it.
            if (items != null && items.size() > 0) {
                return items;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<PostListItem> list) {
        super.onPostExecute(list);
        long time1 = System.currentTimeMillis();

        if(mAdapter !=null){
            // A null result leaves postList untouched, so previously shown items stay.
            if(list != null && postList != null) {
                postList.clear();
                postList.addAll(list);
                mAdapter.notifyDataSetChanged();
            }
        }

        if(postList!=null){
            // A non-empty list shows the recycler and hides the empty view; an empty list only
            // hides the recycler and leaves the empty view as it was.
            if(postList.size()>0){
                if(mRecycler!=null) mRecycler.setVisibility(View.VISIBLE);
                if(mTextNothing!=null) mTextNothing.setVisibility(View.GONE);

            }else{
                if(mRecycler!=null) mRecycler.setVisibility(View.GONE);
            }
        }else {
            if(mRecycler!=null) mRecycler.setVisibility(View.GONE);
            // The empty view appears only when postList is null and CommonFunctions.downloading is
            // false.
            if(mTextNothing!=null&&!CommonFunctions.downloading) {

                mTextNothing.setVisibility(View.VISIBLE);
            }
        }
        // Re-attached after the data swap, matching the removal in onPreExecute.
        if(mRecycler!=null&&mScrollListener!=null){
            mRecycler.addOnScrollListener(mScrollListener);
        }
    }
}
