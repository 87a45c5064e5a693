/*
 * Holds subscription state as parsed by ApiClient; free() gives the default for a user without
 * premium.
 */
package br.com.zenberel.api;

public record Entitlement(Status status, boolean premium, long expiresAtMillis, String source) {
    public enum Status {
        FREE,
        PENDING,
        ACTIVE,
        GRACE_PERIOD,
        CANCELED_ACTIVE,
        ON_HOLD,
        EXPIRED,
        /**
         * ApiClient falls back to this when status is missing or unrecognized.
         */
        UNKNOWN
    }

    public static Entitlement free() {
        return new Entitlement(Status.FREE, false, 0L, "none");
    }
}
