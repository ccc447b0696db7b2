/*
 * Keeps a process-wide static listener list; add and remove lock the class, and updatePost
 * notifies a snapshot of the list.
 */
package com.zalverel.tools;

import com.zalverel.object.Post;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered listeners about each post loaded from the network.
 */
public class PostNetworkStatusCommunicator {

    private static final List<PostUpdateListener> listeners = new ArrayList<>();

    /**
     * No duplicate check is made, so a listener added twice is called twice, and remove drops only
     * one copy.
     */
    public static synchronized void addListener(PostUpdateListener listener) {
        listeners.add(listener);
    }

    public static synchronized void removeListener(PostUpdateListener listener) {
        listeners.remove(listener);
    }

    public static void updatePost(Post post, int postId) {
        List<PostUpdateListener> current;
        synchronized (PostNetworkStatusCommunicator.class) {
            // With the copy, listeners can unregister inside postUpdated without a
            // ConcurrentModificationException, and callbacks run outside the lock.
            current = new ArrayList<>(listeners);
        }
        for (PostUpdateListener listener : current) {
            listener.postUpdated(post, postId);
        }
    }
}
