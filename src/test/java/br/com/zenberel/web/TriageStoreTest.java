/*
 * Checks the local list of visited hosts queued for review and the statuses that come back for
 * them. It covers which hosts observe accepts, how repeat sightings are counted, which queued
 * domains are handed out, how submitting moves them to pending, which server statuses merge takes
 * and reports, and the order in which items lists them.
 */
package br.com.zenberel.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TriageStoreTest {
    private final TriageStore store = new TriageStore(RuntimeEnvironment.getApplication());

    /**
     * One record as merge reads it: domain, status and updatedAt.
     */
    private static JSONObject entry(String domain, String status, long updatedAt) throws Exception {
        return new JSONObject().put("domain", domain).put("status", status).put("updatedAt", updatedAt);
    }

    private String status(String domain) {
        for (TriageStore.Item item : store.items()) if (item.domain().equals(domain)) return item.status();
        return null;
    }

    @Test public void observeQueuesNewEligibleHostsOnce() {
        // Only the first sighting returns true. The second differs only in case and a trailing
        // dot, so it counts as the same host and raises seenCount to 2.
        assertTrue(store.observe("Shop.Example.com"));
        assertFalse(store.observe("shop.example.com."));
        // An invalid host, a single label, ".local" and ".arpa" names and the two vendor.example
        // hosts are all refused.
        for (String host : List.of("a..b", "localhost", "printer.local", "x.arpa",
                "security.vendor.example", "app.vendor.example")) {
            assertFalse(host, store.observe(host));
        }
        List<TriageStore.Item> items = store.items();
        assertEquals("shop.example.com", items.get(0).domain());
        assertEquals("queued", items.get(0).status());
        assertEquals(2, items.get(0).seenCount());
    }

    @Test public void queuedGivesAlphabeticallyFirstUpToLimit() {
        store.observe("c.com");
        store.observe("a.com");
        store.observe("b.com");
        // Domains come out sorted, not in the order they were observed, and a limit of 0 gives an
        // empty list.
        assertEquals(List.of("a.com", "b.com"), store.queued(2));
        assertEquals(List.of(), store.queued(0));
    }

    @Test public void markSubmittedMovesKnownDomainsToPending() {
        store.observe("a.com");
        store.observe("b.com");
        // A domain that is not held is ignored and is not added.
        store.markSubmitted(List.of("a.com", "unknown.com"));
        assertEquals(List.of("b.com"), store.queued(10));
        assertEquals("pending", status("a.com"));
        assertNull(status("unknown.com"));
    }

    @Test public void mergeTakesFourStatusesAndReportsChangesExceptToPending() throws Exception {
        store.observe("a.com");
        store.observe("b.com");
        store.observe("c.com");
        // merge takes scam, analyzing, pending and safe, and drops queued as well as the
        // ineligible x.local. new.com is stored even though it was never observed, yet it is not
        // reported. c.com moved to pending, which is not reported either, so only a.com and b.com
        // are returned as changes.
        List<TriageStore.Item> changes = store.merge(new JSONArray()
            .put(entry("a.com", "scam", 1)).put(entry("b.com", "analyzing", 1))
            .put(entry("c.com", "pending", 1)).put(entry("new.com", "safe", 1))
            .put(entry("q.com", "queued", 1)).put(entry("x.local", "safe", 1)));
        assertEquals(List.of("a.com:scam", "b.com:analyzing"),
            changes.stream().map(i -> i.domain() + ":" + i.status()).toList());
        assertEquals("pending", status("c.com"));
        assertEquals("safe", status("new.com"));
        assertNull(status("q.com"));
        assertNull(status("x.local"));
        // The same status with a newer updatedAt counts as no change.
        assertTrue(store.merge(new JSONArray().put(entry("a.com", "scam", 2))).isEmpty());
    }

    @Test public void itemsListInProgressFirstThenNewestFirst() throws Exception {
        store.merge(new JSONArray().put(entry("a.com", "safe", 100)).put(entry("b.com", "scam", 300))
            .put(entry("c.com", "pending", 200)).put(entry("d.com", "analyzing", 400)));
        // e.com is still queued. The in-progress domains come first (e.com, then d.com at 400,
        // then c.com at 200), followed by the finished ones (b.com at 300, then a.com at 100).
        // b.com comes after c.com despite its newer time, so the group decides before the time
        // does.
        store.observe("e.com");
        assertEquals(List.of("e.com", "d.com", "c.com", "b.com", "a.com"),
            store.items().stream().map(TriageStore.Item::domain).toList());
    }
}
