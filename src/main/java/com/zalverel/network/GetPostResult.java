package com.zalverel.network;

import com.zalverel.object.Post;

/**
 * Answer of ZalverelAPI.getPostResult: failure, success with the post, or success with null when
 * the site does not have it.
 */
public class GetPostResult {

    private final boolean success;
    private final Post post;

    public GetPostResult(boolean success, Post post) {
        this.success = success;
        this.post = post;
    }

    public boolean isSuccess() {
        return success;
    }

    public Post getPost() {
        return post;
    }
}
