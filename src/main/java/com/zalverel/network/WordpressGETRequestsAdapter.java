/*
 * Two Retrofit GET calls to the same posts path, taking the same query parameters.
 */
package com.zalverel.network;

import com.zalverel.object.PostsResponseObject;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * The plugin's /posts endpoint; the base URL is SettingsUtils.getPluginsUrl() + "/".
 */
public interface WordpressGETRequestsAdapter {

    /**
     * Gson converts the body into a PostsResponseObject.
     */
    @GET("posts")
    Call<PostsResponseObject> postsList(@QueryMap Map<String, String> params);

    /**
     * Same request, but the body is left unparsed so the caller can read the JSON itself.
     */
    @GET("posts")
    Call<ResponseBody> postsListRaw(@QueryMap Map<String, String> params);
}
