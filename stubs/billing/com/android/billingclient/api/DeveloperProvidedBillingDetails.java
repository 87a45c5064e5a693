/* Stand-in for the Google Play Billing client library, which no registry here serves: only what the app calls. */
package com.android.billingclient.api;

public final class DeveloperProvidedBillingDetails {
    private final String externalTransactionToken;

    DeveloperProvidedBillingDetails(String externalTransactionToken) {
        this.externalTransactionToken = externalTransactionToken;
    }

    public String getExternalTransactionToken() {
        return externalTransactionToken;
    }
}
