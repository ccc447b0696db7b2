package com.zalverel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalverel.tools.LoadingErrorHandler;
import com.zalverel.utils.Utils;
import com.vrfitness.android.R;

/**
 * Base fragment for endpoint screens that inflates a shared layout with a progress overlay and an
 * error area, tints the spinner from a configured colour and hands the error layout to
 * loadingError. In onViewCreated, type decides which local broadcast it subscribes to:
 * "updated-favorites_list" for FAVORITES or "updated-search_query" for SEARCH. Those broadcasts
 * are passed on to the abstract onFavoritesUpdated and onSearchQueryUpdated hooks. Subclasses must
 * set type before the view is created, because it is read only once, there. Both receivers are
 * unregistered in onDestroyView through the context captured in onViewCreated. showLoading and
 * hideLoading toggle the overlay and need the view to exist.
 */
public abstract class EndpointFragmentAbstract extends Fragment {
    /**
     * An enum that represents type of data
     */
    public enum Type {
        FAVORITES("favorites"),
        SEARCH("search"),
        COMMENTS("comments"),
        URL("url"),
        NATIVE("native");

        private String name;

        Type(String name) {
            this.name = name;
        }

        @NonNull
        @Override
        public String toString() {
            // Returns the lowercase label, so SEARCH gives "search" rather than the constant name
            // "SEARCH".
            return this.name;
        }
    }

    /**
     * Receives its error layout in onViewCreated; it has no view before that.
     */
    public LoadingErrorHandler loadingError = new LoadingErrorHandler();
    public String endpoint;
    /**
     * Checked only in onViewCreated, so changing it later does not change which broadcast is
     * received.
     */
    public Type type;
    public Context context;
    private RelativeLayout progressLayout;

    private BroadcastReceiver loadingFavoritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onFavoritesUpdated();
        }
    };

    private BroadcastReceiver loadingSearchQueryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String query = intent.getStringExtra("query");
            // A broadcast without a query, or with an empty one, is dropped and the hook is not
            // called.
            if (query != null && !query.isEmpty()) {
                onSearchQueryUpdated(query);
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_endpoint, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onDestroyView uses this context as well, to unregister the receivers.
        context = getContext();

        progressLayout = (RelativeLayout) view.findViewById(R.id.progress_layout);
        // The id comes from the Facebook SDK's R class, so fragment_endpoint must contain a view
        // with that id or the tint call below throws.
        ProgressBar progressBar = (ProgressBar) view.findViewById(com.facebook.R.id.progress_bar);

        // Parses the configured spinner colour string, passing R.color.black as the fallback
        // argument; MULTIPLY blends that colour into the indeterminate drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(Utils.safeParseColor(context.getString(R.string.application_spinner_color), R.color.black),
                PorterDuff.Mode.MULTIPLY);

        loadingError.setView((RelativeLayout)view.findViewById(R.id.layout_error));

        if (type == Type.FAVORITES) {
            LocalBroadcastManager
                    .getInstance(context)
                    .registerReceiver(loadingFavoritesReceiver,
                            new IntentFilter("updated-favorites_list"));
        }

        if (type == Type.SEARCH) {
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(loadingSearchQueryReceiver,
                            new IntentFilter("updated-search_query"));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both receivers are unregistered whatever the type, since LocalBroadcastManager ignores a
        // receiver that was never registered.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(loadingFavoritesReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(loadingSearchQueryReceiver);
    }

    void showLoading() {
        // progressLayout is assigned in onViewCreated, so calling this earlier throws a
        // NullPointerException.
        progressLayout.setVisibility(View.VISIBLE);
    }

    void hideLoading() {
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Called on the main thread, where LocalBroadcastManager delivers its broadcasts, whenever the
     * favorites list changes for a FAVORITES fragment.
     */
    public abstract void onFavoritesUpdated();

    public abstract void onSearchQueryUpdated(String query);

}
