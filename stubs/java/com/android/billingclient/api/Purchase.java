// Stand-in for Play Billing 1.x: a purchase. Only code in this package can make one.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String sku;
    final String skuType;

    /**
     * The library's constructor is public and parses purchase JSON; this one is package-private.
     */
    Purchase(String sku, String skuType) {
        this.sku = sku;
        this.skuType = skuType;
    }

    public String getSku() {
        return sku;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
