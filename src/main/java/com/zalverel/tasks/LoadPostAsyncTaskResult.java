package com.zalverel.tasks;

import com.zalverel.object.Post;

/**
 * The post loaded by LoadPostAsyncTask (null when none) and the id it was asked for.
 */
public class LoadPostAsyncTaskResult {

    private final Post result;
    private final int param;

    public LoadPostAsyncTaskResult(Post result, int param) {
        this.result = result;
        this.param = param;
    }

    public Post getResult() {
        return result;
    }

    public int getParam() {
        return param;
    }
}
