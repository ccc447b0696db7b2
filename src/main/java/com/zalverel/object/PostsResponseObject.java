package com.zalverel.object;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a /posts answer.
 */
public class PostsResponseObject {

    @SerializedName("posts")
    public Post[] postList;
}
