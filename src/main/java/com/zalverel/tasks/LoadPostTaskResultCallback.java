/*
 * Reports a loaded post with its id, or the id and a LoadPostAsyncTask.Type on failure.
 */
package com.zalverel.tasks;

import com.zalverel.object.Post;

public interface LoadPostTaskResultCallback {

    void onPostReceived(Post post, int id);

    void onPostFailed(int id, LoadPostAsyncTask.Type type);
}
