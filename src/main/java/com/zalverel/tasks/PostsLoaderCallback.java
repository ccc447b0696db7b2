/*
 * Gets one of three outcomes of a posts load: the items, no posts at all, or a failure.
 */
package com.zalverel.tasks;

import com.zalverel.object.PostListItem;

import java.util.List;

public interface PostsLoaderCallback {

    void onLoadSuccessful(List<PostListItem> postListItems);

    void onNoPosts();

    void onLoadFailed();
}
