/*
 * Loads a page of posts for an endpoint from the API, falling back to the local database when the
 * request throws. On success the posts become PostListItems and, when there are any, are stored in
 * the database under the endpoint. On an exception the same page is read from the database
 * instead. onPostExecute sends an empty list to onNoPosts, a non-empty list to onLoadSuccessful
 * and null to onLoadFailed.
 */
package com.zalverel.tasks;

import android.os.AsyncTask;

import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.Post;
import com.zalverel.object.PostListItem;
import com.zalverel.tools.DatabaseFunctions;

import java.util.ArrayList;
import java.util.List;

public class PostsLoaderTask extends AsyncTask<Integer, Void, List<PostListItem>> {

    private String endpoint;
    private PostsLoaderCallback resultCallback;

    /**
     * Both fields stay null unless endpoint and callback are both non-null.
     */
    public  PostsLoaderTask(PostsLoaderCallback callback, String endpoint) {
        if (endpoint != null && callback != null) {
            this.endpoint = endpoint;
            this.resultCallback = callback;
        }
    }

    @Override
    protected List<PostListItem> doInBackground(Integer... params) {
        try {
            ZalverelAPI api = new ZalverelAPI();
            // params[0] goes both to this request and to the fallback query.
            ZalverelAPI.permalinkResponse response = api.getPostFromUrlRetrofit(endpoint,
                    false, params[0]);
            List<PostListItem> items = new ArrayList<>();
            for (Post p : response.posts) {
                items.add(new PostListItem(p));
            }
            if (response.posts.size() > 0) {
                DatabaseFunctions.storePostInDb(response.posts, endpoint);
            }
            return items;
        } catch (Exception e) {
            // The fallback covers any exception, including one from storePostInDb after a good
            // fetch; an empty cache returns null, so the caller sees onLoadFailed rather than
            // onNoPosts.
            List<Post> posts = DatabaseFunctions.getPostsFromDb(endpoint, params[0]);
            if (posts != null && posts.size() > 0) {
                List<PostListItem> items = new ArrayList<>();
                for (Post p : posts) {
                    items.add(new PostListItem(p));
                }
                return items;
            }
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<PostListItem> postListItems) {
        // An API reply with zero posts gives an empty list and so onNoPosts; null comes only from
        // the fallback path.
        if (postListItems != null && postListItems.size() == 0) {
            resultCallback.onNoPosts();
        } else if (postListItems != null) {
            resultCallback.onLoadSuccessful(postListItems);
        } else {
            resultCallback.onLoadFailed();
        }
    }
}
