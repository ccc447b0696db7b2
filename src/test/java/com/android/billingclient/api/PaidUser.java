package com.android.billingclient.api;

/** Test helper: the only code that may make the billing stand-in paid (or unreachable). */
public class PaidUser {
    /** The user holds this subscription, as if bought on this or another device. */
    public static void subscribe(String sku) {
        synchronized (BillingClient.heldPurchases) {
            BillingClient.heldPurchases.add(new Purchase(sku, BillingClient.SkuType.SUBS));
        }
    }

    /** The user's subscriptions lapse. */
    public static void lapse() {
        synchronized (BillingClient.heldPurchases) {
            BillingClient.heldPurchases.clear();
        }
    }

    /** Whether billing can be connected to (false: no Play services on the device). */
    public static void billingAvailable(boolean available) {
        BillingClient.setupResponse = available ? BillingClient.BillingResponse.OK
                : BillingClient.BillingResponse.BILLING_UNAVAILABLE;
    }
}
