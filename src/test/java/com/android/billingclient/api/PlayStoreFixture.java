package com.android.billingclient.api;

import java.util.List;

/** Tests-only: fills the billing stand-in's store, the one way a purchase gets into it. */
public final class PlayStoreFixture {
    private PlayStoreFixture() {}

    public static void reset() {
        BillingClient.CATALOGUE.clear();
        BillingClient.PURCHASES.clear();
    }

    public static void addProduct(String productId, String formattedPrice) {
        BillingClient.CATALOGUE.add(new ProductDetails(productId, BillingClient.ProductType.SUBS, formattedPrice));
    }

    public static void addPurchase(String productId, int purchaseState, String token) {
        BillingClient.PURCHASES.add(new Purchase(BillingClient.ProductType.SUBS, List.of(productId), purchaseState, token));
    }
}
