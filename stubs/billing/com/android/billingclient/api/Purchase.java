/* Stand-in for the Google Play Billing client library, which no registry here serves: only what the app calls. */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    /**
     * There is no UNSPECIFIED_STATE (0) here, unlike the library, which has one.
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
        private PurchaseState() {}
    }

    final String productType;
    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;

    Purchase(String productType, List<String> products, int purchaseState, String purchaseToken) {
        this.productType = productType;
        this.products = products;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
