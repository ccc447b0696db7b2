package com.zalverel.object;

import java.util.List;

/**
 * One page of posts of a category, downloaded or stored, and whether the download failed.
 */
public class DownloadedPosts {

    private List<Post> postList;
    private boolean failed;

    public List<Post> getPostList() {
        return postList;
    }

    public void setPostList(List<Post> postList) {
        this.postList = postList;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
