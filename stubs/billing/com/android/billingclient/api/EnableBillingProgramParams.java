/* Stand-in for the Google Play Billing client library, which no registry here serves: only what the app calls. */
package com.android.billingclient.api;

public final class EnableBillingProgramParams {
    private EnableBillingProgramParams() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {}

        public Builder setBillingProgram(int billingProgram) {
            return this;
        }

        public Builder setDeveloperProvidedBillingListener(DeveloperProvidedBillingListener listener) {
            return this;
        }

        public EnableBillingProgramParams build() {
            return new EnableBillingProgramParams();
        }
    }
}
