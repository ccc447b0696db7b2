/*
 * Loads a single post by number, either from the API or from the local database, and reports it to
 * a LoadPostTaskResultCallback. In REMOTE mode a successful API result also updates PostsTable: a
 * returned post is inserted, and a null post deletes the stored row for that number. LOCAL mode
 * reads through DatabaseFunctions.getPostFromDB. Every path returns a LoadPostAsyncTaskResult that
 * carries the number, so the callback can name the post on success or failure.
 */
package com.zalverel.tasks;

import android.os.AsyncTask;

import com.zalverel.application.BaseApplication;
import com.zalverel.network.GetPostResult;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.Post;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.tools.DatabaseFunctions;

public class LoadPostAsyncTask extends AsyncTask<Integer, Void, LoadPostAsyncTaskResult> {

    public enum Type {
        REMOTE,
        LOCAL
    }

    private LoadPostTaskResultCallback mCallback;
    private Type type;
    private ZalverelAPI api;

    public LoadPostAsyncTask(LoadPostTaskResultCallback callback, Type type) {
        mCallback = callback;
        this.type = type;
    }

    @Override
    protected void onPreExecute() {
        // Created on the main thread before doInBackground runs; doInBackground depends on it
        // being set here.
        api = new ZalverelAPI();
    }

    @Override
    protected LoadPostAsyncTaskResult doInBackground(Integer... params) {
        // execute must be given a post number; there is no length check.
        Integer postNumber = params[0];
        LoadPostAsyncTaskResult result = null;

        if (!isCancelled()) {
            if (type == Type.REMOTE) {
                GetPostResult postResult = api.getPostResult(postNumber);

                // A failed API call falls through to a result with a null post, which reaches
                // onPostFailed with REMOTE.
                if (postResult.isSuccess()) {
                    result = new LoadPostAsyncTaskResult(postResult.getPost(), postNumber);
                    Post p = result.getResult();
                    PostsTable pt = new PostsTable(BaseApplication.getContext());
                    pt.open();
                    if (p != null) {
                        pt.insertPostWithCheck(p, null);
                    } else {
                        // A successful call with no post removes the cached row for that number.
                        pt.removePost(postNumber);
                    }
                    pt.close();
                    return result;
                }

                result = new LoadPostAsyncTaskResult(null, postNumber);
            } else {
                Post p = DatabaseFunctions.getPostFromDB(postNumber);
                result = new LoadPostAsyncTaskResult(p, postNumber);
            }
        } else {
            // A task cancelled before work starts still returns a result with the number and a
            // null post.
            result = new LoadPostAsyncTaskResult(null, postNumber);
        }

        return result;
    }

    @Override
    protected void onPostExecute(LoadPostAsyncTaskResult result) {
        if (!isCancelled()) {
            int postNumber = result.getParam();
            Post p = result.getResult();
            if (p != null) {
                if (!isCancelled()) {
                    mCallback.onPostReceived(p, postNumber);
                }
            } else {
                // Passing the mode lets the caller tell a remote failure from a local miss.
                mCallback.onPostFailed(postNumber, type);
            }
        }
    }
}
