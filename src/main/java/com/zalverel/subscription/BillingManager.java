package com.zalverel.subscription;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalverel.tools.EventsTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Play Billing client for one screen. Creating it connects and, once connected, reports
 * setup, the service connection and the user's subscriptions. Only what the billing client answers
 * with OK is passed on: a failed connection, a failed query or a cancelled purchase reports nothing.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        /**
         * @param purchases the subscriptions the billing client reports, never null
         */
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    public interface ServiceConnectedListener {
        void onServiceConnected();
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final ServiceConnectedListener mServiceConnectedListener;
    /**
     * Null once destroyed.
     */
    private BillingClient mBillingClient;
    private int mBillingClientResponseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;
    private boolean mIsConnecting = false;
    /**
     * {onConnected, onFailed} pairs waiting for the connection attempt in progress.
     */
    private final List<Runnable[]> mPendingRequests = new ArrayList<>();
    private boolean mIsPaused = false;

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener, ServiceConnectedListener serviceConnectedListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mServiceConnectedListener = serviceConnectedListener;
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mBillingUpdatesListener.onBillingClientSetupFinished();
                if (mServiceConnectedListener != null) {
                    mServiceConnectedListener.onServiceConnected();
                }
                queryPurchases();
            }
        }, null);
    }

    /**
     * Runs onConnected at once when the client is connected, otherwise after it connects; onFailed
     * runs when it cannot connect. Either may be null. Does nothing once destroyed.
     */
    public void startServiceConnection(Runnable onConnected, Runnable onFailed) {
        if (mBillingClient == null) {
            return;
        }
        if (!mIsConnecting && mBillingClient.isReady()) {
            if (onConnected != null) {
                onConnected.run();
            }
            return;
        }
        mPendingRequests.add(new Runnable[]{onConnected, onFailed});
        if (mIsConnecting) {
            return;
        }
        mIsConnecting = true;
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                mBillingClientResponseCode = responseCode;
                runPendingRequests(responseCode == BillingClient.BillingResponse.OK);
            }

            @Override
            public void onBillingServiceDisconnected() {
                mBillingClientResponseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;
                runPendingRequests(false);
            }
        });
    }

    private void runPendingRequests(boolean connected) {
        mIsConnecting = false;
        // A copy, since a request may start another connection.
        List<Runnable[]> requests = new ArrayList<>(mPendingRequests);
        mPendingRequests.clear();
        for (Runnable[] request : requests) {
            Runnable runnable = request[connected ? 0 : 1];
            if (runnable != null && mBillingClient != null) {
                runnable.run();
            }
        }
    }

    public void queryPurchases() {
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
                    deliverPurchases(result.getPurchasesList());
                }
            }
        }, null);
    }

    public void querySkuDetailsAsync(final String skuType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
                mBillingClient.querySkuDetailsAsync(params, listener);
            }
        }, null);
    }

    /**
     * The result arrives in onPurchasesUpdated(int, List).
     */
    public void initiatePurchaseFlow(final String skuId, final String billingType) {
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build();
                mBillingClient.launchBillingFlow(mActivity, params);
            }
        }, null);
    }

    /**
     * A completed purchase is passed on; an item already owned re-reads the purchases; a cancelled
     * or failed flow changes nothing.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (mBillingClient == null) {
            return;
        }
        if (responseCode == BillingClient.BillingResponse.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    EventsTracker.getTracker().trackPurchaseIdAction(purchase.getSku());
                }
            }
            deliverPurchases(purchases);
        } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            queryPurchases();
        }
    }

    private void deliverPurchases(List<Purchase> purchases) {
        mBillingUpdatesListener.onPurchasesUpdated(purchases != null ? purchases : new ArrayList<Purchase>());
    }

    /**
     * The answer of the last connection attempt; SERVICE_DISCONNECTED before any and after the
     * connection is lost.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Purchases may have changed while the screen was paused (e.g. in the Play Store), so they are
     * read again.
     */
    public void onResume() {
        if (mIsPaused) {
            mIsPaused = false;
            queryPurchases();
        }
    }

    public void onPause() {
        mIsPaused = true;
    }

    public void destroy() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        mPendingRequests.clear();
    }

    public boolean isDestroyed() {
        return mBillingClient == null;
    }
}
