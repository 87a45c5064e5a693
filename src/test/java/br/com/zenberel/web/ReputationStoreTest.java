/*
 * Exercises the device's store for a signed block list and a signed list of verified companies. It
 * covers host normalization, the checks a payload must pass before it replaces the stored lists,
 * matching of a host or its parent domains, and temporary allowances. Tests either write the lists
 * straight into the "web_reputation" preferences file or build JSON payloads whose signature field
 * is the mutable sig. To reach the checks that come after the signature, one test registers a
 * provider whose verifier accepts any one-byte signature.
 */
package br.com.zenberel.web;

import static br.com.zenberel.web.ReputationStore.normalize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureSpi;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReputationStoreTest {
    /**
     * One day ahead of the time the class is loaded.
     */
    private static final long LATER = System.currentTimeMillis() + 86_400_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ReputationStore store = new ReputationStore(context);

    // As accepted installs of version 5 would write.
    private void storeLists(long expires) {
        // Both lists are stored at version 5 with the given expiry: the block list holds bad.com,
        // and the verified list holds acme.com named Acme.
        context.getSharedPreferences("web_reputation", Context.MODE_PRIVATE).edit()
            .putLong("version", 5).putLong("expires", expires).putString("domains", "[\"bad.com\"]")
            .putLong("verified_version", 5).putLong("verified_expires", expires)
            .putString("verified_entries", "[{\"domain\":\"acme.com\",\"companyName\":\"Acme\",\"reviewedAt\":1}]")
            .commit();
    }

    private String sig = "AA==";

    /**
     * Builds a block-list payload with version, expiresAtMillis, signature and domains.
     */
    private JSONObject list(long version, long expires, String... domains) throws Exception {
        return new JSONObject().put("version", version).put("expiresAtMillis", expires)
            .put("signature", sig).put("domains", new JSONArray(List.of(domains)));
    }

    /**
     * Builds a verified-list payload with exactly one entry.
     */
    private JSONObject verified(long version, long expires, String domain, String company, long reviewedAt)
            throws Exception {
        return new JSONObject().put("version", version).put("expiresAtMillis", expires).put("signature", sig)
            .put("entries", new JSONArray().put(new JSONObject().put("domain", domain)
                .put("companyName", company).put("reviewedAt", reviewedAt)));
    }

    @Test public void normalizeCleansOrRejects() {
        // Trims spaces, drops the leading and trailing dots and lowercases the host.
        assertEquals("example.com", normalize(" .Example.COM. "));
        // A non-ASCII label becomes its IDNA ASCII form with the "xn--" prefix.
        assertEquals("xn--bcher-kva.de", normalize("Bücher.de"));
        // An empty label, a hyphen at the start or end of a label, and an underscore are all
        // rejected, which shows as an empty string.
        assertEquals("", normalize("a..b"));
        assertEquals("", normalize("-a.com"));
        assertEquals("", normalize("a-.com"));
        assertEquals("", normalize("a_b.com"));
        // 126 times "a." plus "a" makes 253 characters, the longest host accepted. Ending in "ab"
        // instead makes 254, which is rejected.
        assertEquals(253, normalize("a.".repeat(126) + "a").length());
        assertEquals("", normalize("a.".repeat(126) + "ab"));
    }

    @Test public void installsRefuseBadSignatureAndKeepStoredLists() throws Exception {
        storeLists(LATER);
        sig = "Z2FyYmFnZQ==";
        // Neither payload verifies, so both installs fail and the version-5 lists stay in force.
        assertFalse(store.installSigned(list(6, LATER, "new.com")));
        assertFalse(store.installVerifiedSigned(verified(6, LATER, "new.com", "New Co", 1)));
        assertTrue(store.isBlocked("bad.com"));
        assertEquals("Acme", store.verifiedCompany("acme.com").companyName);
    }

    // AnySig stands in for the maker's key, so each rule is the only reason a payload fails.
    @Test public void installsRefuseOldExpiredOrInvalidPayloads() throws Exception {
        // Insertion at position 1 puts this provider ahead of the platform's for SHA256withRSA.
        // The finally block removes it so other tests see the real verifier.
        Security.insertProviderAt(new Provider("AnySig", "1", "") {{
            put("Signature.SHA256withRSA", AnySig.class.getName());
        }}, 1);
        try {
            // This test stores nothing first, so version 6 is accepted. The payloads after it are
            // then refused: one with the same version 6, one with version 7 that expired 1000 ms
            // after the epoch, and one with version 7 holding an invalid domain. A payload must
            // carry a newer version.
            assertTrue(store.installSigned(list(6, LATER, "New.com")));
            for (JSONObject bad : List.of(list(6, LATER, "o.com"), list(7, 1000, "o.com"), list(7, LATER, "a..b"))) {
                assertFalse(store.installSigned(bad));
            }
            // "New.com" was stored in its normalized form.
            assertTrue(store.isBlocked("new.com"));
            assertTrue(store.installVerifiedSigned(verified(6, LATER, "new.com", " New Co ", 1)));
            // The refused cases are, in order: the same version, an expired list, an invalid
            // domain, a name one letter long once trimmed, an 81-letter name, and a reviewedAt of
            // 0.
            for (JSONObject bad : List.of(verified(6, LATER, "o.com", "Oo", 1), verified(7, 1000, "o.com", "Oo", 1),
                    verified(7, LATER, "a..b", "Oo", 1), verified(7, LATER, "o.com", " O ", 1),
                    verified(7, LATER, "o.com", "O".repeat(81), 1), verified(7, LATER, "o.com", "Oo", 0))) {
                assertFalse(store.installVerifiedSigned(bad));
            }
            // The name " New Co " was accepted earlier and comes back trimmed.
            assertEquals("New Co", store.verifiedCompany("new.com").companyName);
        } finally {
            Security.removeProvider("AnySig");
        }
    }

    @Test public void blocksListedDomainAndSubdomainsOnly() {
        storeLists(LATER);
        assertTrue(store.isBlocked("bad.com"));
        // Matching ignores case and covers subdomains. mybad.com only ends in the same letters,
        // not in the ".bad.com" label, so it stays unblocked.
        assertTrue(store.isBlocked("shop.BAD.com"));
        assertFalse(store.isBlocked("mybad.com"));
    }

    @Test public void allowanceOnHostOrParentWinsUntilItExpires() {
        storeLists(LATER);
        // An allowance on a subdomain does not free its parent, but an allowance on the parent
        // frees its subdomains.
        store.allowTemporarily("shop.bad.com", 60_000);
        assertFalse(store.isBlocked("shop.bad.com"));
        assertTrue(store.isBlocked("bad.com"));
        store.allowTemporarily("bad.com", 60_000);
        assertFalse(store.isBlocked("x.bad.com"));
        // Allowing again with a duration of 0 or -1 replaces the earlier allowance with one that
        // has already ended, so blocking is back.
        store.allowTemporarily("bad.com", 0);
        store.allowTemporarily("shop.bad.com", -1);
        assertTrue(store.isBlocked("shop.bad.com"));
    }

    @Test public void verifiedCompanyMatchesHostOrParentUntilListExpires() {
        storeLists(LATER);
        assertEquals("acme.com", store.verifiedCompany("shop.acme.com").domain);
        assertNull(store.verifiedCompany("notacme.com"));
        // An expiry of 1000 ms is long past, so the verified lookup gives null even though the
        // entry is still stored.
        storeLists(1000);
        assertNull(store.verifiedCompany("acme.com"));
    }

    public static class AnySig extends SignatureSpi {
        protected void engineInitVerify(PublicKey k) {}
        protected void engineInitSign(PrivateKey k) {}
        protected void engineUpdate(byte b) {}
        protected void engineUpdate(byte[] b, int off, int len) {}
        protected byte[] engineSign() { return null; }
        /**
         * Ignores the key and the data, and accepts any signature exactly one byte long.
         */
        protected boolean engineVerify(byte[] sig) { return sig.length == 1; }
        protected void engineSetParameter(String p, Object v) {}
        protected Object engineGetParameter(String p) { return null; }
    }
}
