/*
 * Reads cached content from the local database on a background thread and hands it to a
 * LoadCacheTaskResultCallback, choosing the query by type. "post" reads post content by id.
 * "favorites" reads custom-link content by url, but only when at least one favorite exists. Any
 * other type reads custom-link content, except for "search" or a url caught by the broken-link
 * filter. A null result, whether from a skipped branch or a null type, becomes onCacheFailed;
 * nothing is delivered if the task was cancelled or no callback was given.
 */
package com.zalverel.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.zalverel.application.BaseApplication;
import com.zalverel.object.Post;
import com.zalverel.object.PostListItem;
import com.zalverel.tools.DatabaseFunctions;

import java.util.List;

public class CashedDataSyncTask extends AsyncTask<Void, Void, String>{
    private Integer id = null;
    private String type = null;
    private String url = null;

    /**
     * Written by doInBackground; stays null when no branch loads anything.
     */
    private String data = null;

    /**
     * Taken from BaseApplication when the task is created, so callers pass no context.
     */
    @SuppressLint("StaticFieldLeak")
    private Context context = BaseApplication.getContext();

    private LoadCacheTaskResultCallback callback;


    public CashedDataSyncTask(Integer id, String type, String url, LoadCacheTaskResultCallback callback){
        super();
        this.id = id;
        this.type = type;
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        if(type!=null){
            switch (type){
                case "post":
                    // A bare Post carrying only the id is handed to the content lookup.
                    Post post = new Post();
                    post.id = id;
                    data = DatabaseFunctions.getPostContent(context,post);
                    break;
                case "favorites":
                    List<PostListItem> postListItems = DatabaseFunctions.getFavorites(context);
                    // A null or empty favorites list leaves data null, so the callback gets
                    // onCacheFailed.
                    if(postListItems!=null&&postListItems.size()>0) {
                        data = DatabaseFunctions.getCustomLinkContent(context, url);
                    }
                    break;
                default:
                    // url must be non-null on this path because isLinksBrokenFilter calls contains
                    // on it.
                    if(!isLinksBrokenFilter() && !this.type.equals("search")){
                        data = DatabaseFunctions.getCustomLinkContent(context, url);
                    }
                    break;
            }

        }
        return data;
    }

    /**
     * True for author list urls or inline image data, e.g. ".../list?author=5" or
     * "data:image/png;base64,..."; such urls are not read from cache.
     */
    private boolean isLinksBrokenFilter(){
        return (url.contains("list?author") || url.contains("data:image"));

    }

    @Override
    protected void onPostExecute(String content) {
        if (!isCancelled()) {
            if (callback != null) {
                if (content != null) {
                    callback.onCacheReceived(content);
                } else {
                    callback.onCacheFailed();
                }
            }
        }
    }

}
