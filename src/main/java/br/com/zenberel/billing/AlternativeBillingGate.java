/*
 * Gates an optional Play billing program behind an Eligibility record. configureOfficialChoice
 * enables the program on a BillingClient.Builder only when mayShow passes, and forwards each
 * external transaction token to tokenSender. As written, mayShow and checkPlayEligibility answer
 * false for any input, so the builder is always returned unchanged.
 */
package br.com.zenberel.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingProgramAvailabilityDetails;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.EnableBillingProgramParams;

import java.util.function.Consumer;

/** The official External Offers UI is available only after all release gates are explicitly true. */
public final class AlternativeBillingGate {
    public record Eligibility(boolean enrolledByDeveloper, boolean playEligible, boolean backendReportingReady, boolean pciProviderReady) {}

    public boolean mayShow(Eligibility e) {
        return false; // External payment is never exposed.
    }

    public void checkPlayEligibility(BillingClient client, Consumer<Boolean> result) {
        result.accept(false);
    }

    /**
     * When mayShow fails, the same builder comes back untouched, so callers can still chain
     * build() on the result.
     */
    public BillingClient.Builder configureOfficialChoice(BillingClient.Builder builder, Eligibility e, Consumer<String> tokenSender) {
        if (!mayShow(e)) return builder;
        return builder.enableBillingProgram(EnableBillingProgramParams.newBuilder()
                .setBillingProgram(5)
                .setDeveloperProvidedBillingListener(details -> tokenSender.accept(details.getExternalTransactionToken()))
                .build());
    }

    /**
     * Yields true only for an OK response code with non-null details whose billing program is 5; a
     * null details gives false.
     */
    private static void playEligibilityResult(Consumer<Boolean> result, BillingResult reason, BillingProgramAvailabilityDetails details) {
        result.accept(reason.getResponseCode() == BillingClient.BillingResponseCode.OK
                && details != null && details.getBillingProgram() == 5);
    }
}
