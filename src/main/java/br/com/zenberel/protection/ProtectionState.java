/*
 * Wraps private SharedPreferences for two things. The first is an entitlement cache written by
 * cacheBackendEntitlement and read by hasRecentBackendPremium. The second is the remote-analysis
 * consent flag, which defaults to false.
 */
package br.com.zenberel.protection;

import android.content.Context;
import android.content.SharedPreferences;

public final class ProtectionState {
    private ProtectionState() {}

    /** Protection can use only a recent backend-verified entitlement, never a local clock-only promise. */
    public static boolean hasRecentBackendPremium(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("entitlement_cache", Context.MODE_PRIVATE);
        long verifiedAt = prefs.getLong("verified_at", 0);
        long expiresAt = prefs.getLong("expires_at", 0);
        String status = prefs.getString("status", "FREE");
        boolean activeStatus = status.equals("ACTIVE") || status.equals("GRACE_PERIOD") || status.equals("CANCELED_ACTIVE");
        // All three conditions must hold: an active-like status, an expiry in the future, and a
        // verification under 15 minutes old. For example, a verification 14 minutes old passes and
        // one 15 minutes old fails. With nothing cached, the status is FREE and the check fails.
        return activeStatus
                && expiresAt > System.currentTimeMillis()
                && System.currentTimeMillis() - verifiedAt < 15 * 60_000L;
    }

    public static boolean hasRemoteConsent(Context context) {
        return context.getSharedPreferences("privacy", Context.MODE_PRIVATE).getBoolean("remote_consent", false);
    }

    public static void setRemoteConsent(Context context, boolean consent) {
        context.getSharedPreferences("privacy", Context.MODE_PRIVATE).edit().putBoolean("remote_consent", consent).apply();
    }

    /**
     * Stamps verified_at with the current time, which starts the 15-minute freshness window.
     */
    public static void cacheBackendEntitlement(Context context, String status, long expiresAt) {
        context.getSharedPreferences("entitlement_cache", Context.MODE_PRIVATE).edit()
                .putString("status", status)
                .putLong("expires_at", expiresAt)
                .putLong("verified_at", System.currentTimeMillis())
                .apply();
    }
}
