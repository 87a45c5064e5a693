/* Stand-in for the Google Play Billing client library, which no registry here serves: only what the app calls. */
package com.android.billingclient.api;

public final class BillingProgramAvailabilityDetails {
    private final int billingProgram;

    BillingProgramAvailabilityDetails(int billingProgram) {
        this.billingProgram = billingProgram;
    }

    public int getBillingProgram() {
        return billingProgram;
    }
}
