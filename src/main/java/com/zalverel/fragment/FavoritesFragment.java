/*
 * Shows the favourites list by loading it from the database in two ways: once on a worker thread
 * when the view is created, and again each time an "updated-favorites_list" broadcast arrives.
 * Each load stores the result in list_posts and then calls displayArticles. The reloads counter
 * makes sure a slow first load cannot replace a newer list loaded by the receiver. Both the
 * counter and list_posts are changed only on the main thread, where the posted runnable and the
 * broadcast both run.
 */
package com.zalverel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalverel.application.BaseApplication;
import com.zalverel.object.PostListItem;
import com.zalverel.tools.DatabaseFunctions;
import com.vrfitness.android.R;

import java.util.List;

/**
 * An implementation of Fragment
 * that shows favorites list.
 */
public class FavoritesFragment extends Fragment {

    private List<PostListItem> list_posts;
    private Context mContext;
    /**
     * Bound to the looper of the thread that constructs the fragment, which is where the first
     * load's result is delivered.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Counts the receiver's reloads, so the first load does not overwrite a list loaded after it
     * started.
     */
    private int reloads;

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    private BroadcastReceiver loadingPostsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Incremented before loading, so a first load still running sees the change and is
            // discarded. Example: reloadsBefore is 0, a broadcast makes reloads 1, and the posted
            // check 1 == 0 fails.
            reloads++;
            list_posts = DatabaseFunctions.getFavorites(BaseApplication.getInstance());
            displayArticles();
        }
    };

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContext = getContext();

        // Registered before the worker starts, so an update that arrives during the first load is
        // not missed.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(loadingPostsReceiver, new IntentFilter("updated-favorites_list"));

        // Lifts every StrictMode thread check for the calling thread as a whole, not just for this
        // fragment.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        // The first load runs on a worker thread, and its result is kept and shown through uiHandler
        // on the handler's thread, unless the receiver has reloaded the list since it started.
        final int reloadsBefore = reloads;
        Thread thr = new Thread() {
            @Override
            public void run() {
                final List<PostListItem> loaded = DatabaseFunctions.getFavorites(BaseApplication.getInstance());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (reloads == reloadsBefore) {
                            list_posts = loaded;
                            displayArticles();
                        }
                    }
                });
            }
        };
        thr.start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses mContext captured in onViewCreated to unregister the receiver registered there.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(loadingPostsReceiver);
    }


    /**
     * Called after each replacement of list_posts, from both the first load and the receiver.
     */
    public void displayArticles() {
    }
}
