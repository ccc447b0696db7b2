package com.zalverel.network;

import com.zalverel.object.Post;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answer of a /posts request.
 */
public class GetPostsResult {

    private final boolean success;
    private final Post[] posts;

    public GetPostsResult(boolean success, Post[] posts) {
        this.success = success;
        this.posts = posts;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The posts as a new list, empty when there are none.
     */
    public List<Post> getPosts() {
        return posts != null ? new ArrayList<>(Arrays.asList(posts)) : new ArrayList<Post>();
    }
}
