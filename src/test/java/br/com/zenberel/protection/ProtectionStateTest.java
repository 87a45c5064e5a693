/*
 * Checks two pieces of protection state kept on the device: the cached backend entitlement that
 * decides premium, and the local alert history. The first test writes one cache again and again
 * with different statuses and expiries, then backdates its verification time, and reads the
 * premium flag after each write. The second test fills the history with thirty alerts and checks
 * the rendered text.
 */
package br.com.zenberel.protection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtectionStateTest {
    /**
     * Robolectric gives each test a fresh application, so the preference files used here start
     * empty in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void premiumNeedsAnActiveUnexpiredRecentlyVerifiedStatus() {
        long future = System.currentTimeMillis() + 3_600_000L;
        assertFalse(ProtectionState.hasRecentBackendPremium(context));
        // future is one hour ahead. GRACE_PERIOD counts as premium, while PENDING on the next
        // write does not.
        ProtectionState.cacheBackendEntitlement(context, "GRACE_PERIOD", future);
        assertTrue(ProtectionState.hasRecentBackendPremium(context));
        ProtectionState.cacheBackendEntitlement(context, "PENDING", future);
        assertFalse(ProtectionState.hasRecentBackendPremium(context));
        // The expiry is one millisecond in the past, so an ACTIVE status alone is not enough.
        ProtectionState.cacheBackendEntitlement(context, "ACTIVE", System.currentTimeMillis() - 1);
        assertFalse("expired", ProtectionState.hasRecentBackendPremium(context));
        ProtectionState.cacheBackendEntitlement(context, "ACTIVE", future);
        // The test writes straight into the cache's own file and moves "verified_at" back 16
        // minutes. The stored status is ACTIVE and the expiry is in the future, so only the age of
        // the verification can make this check fail.
        context.getSharedPreferences("entitlement_cache", Context.MODE_PRIVATE).edit()
            .putLong("verified_at", System.currentTimeMillis() - 16 * 60_000L).commit();
        assertFalse("verified too long ago", ProtectionState.hasRecentBackendPremium(context));
    }

    @Test public void historyKeepsTheNewest25First() {
        // Scores go from 1 to 30 in order, so the alert with score 30 is the newest.
        for (int score = 1; score <= 30; score++) AlertHistory.add(context, score, "Pedido de pagamento");
        String[] lines = AlertHistory.display(context).split("\n");
        assertEquals("Histórico local (sem conteúdo das mensagens):", lines[0]);
        // 27 lines are the heading, one more line that is not checked, and 25 entries. The newest
        // entry (30) is at index 2 and the oldest kept (6) at index 26, so scores 1 to 5 were
        // dropped.
        assertEquals(27, lines.length);
        assertTrue(lines[2].endsWith("risco 30/100 — Pedido de pagamento"));
        assertTrue(lines[26].endsWith("risco 6/100 — Pedido de pagamento"));
    }
}
