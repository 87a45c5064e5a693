/* Stand-in for the Google Play Billing client library, which no registry here serves: only what the app calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Answers from an in-memory store that holds no product and no purchase unless the tests add them. */
public final class BillingClient {
    static final List<ProductDetails> CATALOGUE = Collections.synchronizedList(new ArrayList<>());
    static final List<Purchase> PURCHASES = Collections.synchronizedList(new ArrayList<>());

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
        private ProductType() {}
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableBillingProgram(EnableBillingProgramParams params) {
            return this;
        }

        /**
         * build() checks nothing here, so a missing purchases listener only surfaces later as a
         * NullPointerException in launchBillingFlow, whereas the real builder rejects a build
         * without a listener.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * The listener hears OK at once, on the calling thread, and onBillingServiceDisconnected is
     * never called, unlike the real client, which binds to the Play Store service and reports
     * later.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers synchronously from CATALOGUE, always with OK; a product with no matching entry is
     * left out of the list rather than reported as an error.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (CATALOGUE) {
            for (QueryProductDetailsParams.Product wanted : params.products) {
                for (ProductDetails details : CATALOGUE) {
                    if (details.productId.equals(wanted.productId) && details.productType.equals(wanted.productType)) found.add(details);
                }
            }
        }
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> held = new ArrayList<>();
        synchronized (PURCHASES) {
            for (Purchase purchase : PURCHASES) if (purchase.productType.equals(params.productType)) held.add(purchase);
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), held);
    }

    /** The stand-in takes no payment: the flow opens and the user leaves it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Cancelada pelo usuário"), null);
        return new BillingResult(BillingResponseCode.OK, "");
    }
}
