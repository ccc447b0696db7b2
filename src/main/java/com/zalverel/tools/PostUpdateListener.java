package com.zalverel.tools;

import com.zalverel.object.Post;

public interface PostUpdateListener {

    /**
     * p is null when the post with postId no longer exists.
     */
    void postUpdated(Post p, int postId);
}
