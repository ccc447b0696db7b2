package com.zalverel.tools.ads;

import android.view.ViewGroup;

/**
 * One ad slot: the container the ad view goes into and how its loading ended.
 */
public class AdPlace {

    public enum LoadStatus {
        UNDETERMINED, SUCCESS, FAIL
    }

    public interface FinishedLoadingListener {
        void onFinish();
    }

    private final ViewGroup mAdContainer;
    private LoadStatus mLoadStatus = LoadStatus.UNDETERMINED;
    private FinishedLoadingListener mFinishedLoadingListener;

    public AdPlace(ViewGroup container) {
        mAdContainer = container;
    }

    public ViewGroup getAdContainer() {
        return mAdContainer;
    }

    public LoadStatus getLoadStatus() {
        return mLoadStatus;
    }

    public void setFinishedLoadingListener(FinishedLoadingListener listener) {
        mFinishedLoadingListener = listener;
    }

    /**
     * Records the status, then tells the listener, if any.
     */
    public void loadFinished(LoadStatus status) {
        mLoadStatus = status;
        if (mFinishedLoadingListener != null) {
            mFinishedLoadingListener.onFinish();
        }
    }
}
