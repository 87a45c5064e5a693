/*
 * Keeps two signed host lists in a private SharedPreferences file: a blocklist checked by
 * isBlocked and a verified-company list looked up by verifiedCompany. Each install method
 * normalizes and sorts the payload's domains, rebuilds a newline-joined canonical string, and
 * accepts the payload only if an RSA SHA-256 signature over that string verifies and its version
 * beats the stored one. Matching covers the exact host and its subdomains, and per-domain
 * temporary allowances override the blocklist.
 */
package br.com.zenberel.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReputationStore {
    private final SharedPreferences prefs;

    public ReputationStore(Context context) {
        prefs = context.getSharedPreferences("web_reputation", Context.MODE_PRIVATE);
    }

    /**
     * Trims, lowercases, strips leading and trailing dots and converts to ASCII, then returns ""
     * unless the result is at most 253 characters of letters, digits, dots and hyphens with every
     * label 1 to 63 characters and not starting or ending with a hyphen; " .Example.COM. " becomes
     * "example.com", while "a..b" fails on its empty label.
     */
    public static String normalize(String host) {
        if (host == null) return "";
        String value = host.trim().toLowerCase(Locale.ROOT);
        while (value.startsWith(".")) value = value.substring(1);
        while (value.endsWith(".")) value = value.substring(0, value.length() - 1);
        // IDN.toASCII throws IllegalArgumentException for names it cannot convert, which maps to
        // the same invalid result.
        try { value = IDN.toASCII(value); } catch (IllegalArgumentException e) { return ""; }
        if (value.isEmpty() || value.length() > 253 || !value.matches("[a-z0-9.-]+")) return "";
        for (String label : value.split("\\.")) {
            if (label.isEmpty() || label.length() > 63 || label.startsWith("-") || label.endsWith("-")) return "";
        }
        return value;
    }

    /**
     * Accepts only an unexpired payload whose version exceeds the stored one (0 when none) and
     * whose signature matches; one bad domain, a missing field or a parse error rejects everything
     * and leaves stored data unchanged.
     */
    public synchronized boolean installSigned(JSONObject root) {
        try {
            long version = root.getLong("version");
            long expiresAt = root.getLong("expiresAtMillis");
            if (expiresAt <= System.currentTimeMillis() || version <= prefs.getLong("version", 0)) {
                return false;
            }
            JSONArray array = root.getJSONArray("domains");
            List<String> domains = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                String domain = normalize(array.getString(i));
                if (domain.isEmpty()) return false;
                domains.add(domain);
            }
            // Sorting makes the signed bytes independent of arrival order, so the signer must sign
            // the sorted, normalized list.
            Collections.sort(domains);
            if (!verify(canonical(version, expiresAt, domains), root.getString("signature"))) {
                return false;
            }
            // One editor writes version, expiry and list together; apply() persists
            // asynchronously.
            prefs.edit()
                .putLong("version", version)
                .putLong("expires", expiresAt)
                .putString("domains", new JSONArray(domains).toString())
                .apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A host matches when it equals a listed domain or ends with "." plus one, so "example.com"
     * blocks "shop.example.com" but not "myexample.com"; an active allowance on the host or a
     * parent wins.
     */
    public synchronized boolean isBlocked(String host) {
        String domain = normalize(host);
        if (domain.isEmpty() || isTemporarilyAllowed(domain)) return false;
        for (String blocked : domains()) {
            if (domain.equals(blocked) || domain.endsWith("." + blocked)) return true;
        }
        return false;
    }

    /**
     * Same acceptance rules as installSigned but under separate verified_* keys, so the lists
     * version independently; each entry also needs a trimmed company name of 2 to 80 characters
     * and a positive reviewedAt.
     */
    public synchronized boolean installVerifiedSigned(JSONObject root) {
        try {
            long version = root.getLong("version");
            long expiresAt = root.getLong("expiresAtMillis");
            if (expiresAt <= System.currentTimeMillis()
                || version <= prefs.getLong("verified_version", 0)) return false;
            JSONArray array = root.getJSONArray("entries");
            List<VerifiedCompany> entries = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                String domain = normalize(entry.getString("domain"));
                String company = entry.getString("companyName").trim();
                long reviewedAt = entry.getLong("reviewedAt");
                if (domain.isEmpty() || company.length() < 2 || company.length() > 80 || reviewedAt <= 0) {
                    return false;
                }
                entries.add(new VerifiedCompany(domain, company, reviewedAt));
            }
            entries.sort((a, b) -> a.domain.compareTo(b.domain));
            if (!verify(verifiedCanonical(version, expiresAt, entries), root.getString("signature"))) {
                return false;
            }
            JSONArray out = new JSONArray();
            for (VerifiedCompany entry : entries) {
                out.put(new JSONObject()
                    .put("domain", entry.domain)
                    .put("companyName", entry.companyName)
                    .put("reviewedAt", entry.reviewedAt));
            }
            prefs.edit()
                .putLong("verified_version", version)
                .putLong("verified_expires", expiresAt)
                .putString("verified_entries", out.toString())
                .apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null for an invalid host, an expired or never-installed list (expiry defaults to 0),
     * or no match; otherwise the first stored entry, in domain order, equal to the host or a
     * parent of it.
     */
    public synchronized VerifiedCompany verifiedCompany(String host) {
        String domain = normalize(host);
        if (domain.isEmpty() || prefs.getLong("verified_expires", 0) <= System.currentTimeMillis()) return null;
        try {
            JSONArray array = new JSONArray(prefs.getString("verified_entries", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                String verified = entry.getString("domain");
                if (domain.equals(verified) || domain.endsWith("." + verified)) {
                    return new VerifiedCompany(verified, entry.getString("companyName"), entry.getLong("reviewedAt"));
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Stores an absolute expiry under "allow_" plus the normalized host, overwriting any earlier
     * one; a zero or negative duration gives a time that is never in the future, so it is not
     * honoured.
     */
    public synchronized void allowTemporarily(String host, long durationMillis) {
        String domain = normalize(host);
        if (!domain.isEmpty()) {
            prefs.edit().putLong("allow_" + domain, System.currentTimeMillis() + durationMillis).apply();
        }
    }

    // Checks the domain and each parent domain for an unexpired allowance, dropping expired ones.
    private boolean isTemporarilyAllowed(String domain) {
        long now = System.currentTimeMillis();
        String current = domain;
        // Drops the leftmost label each step, so "a.b.example.com" checks itself, "b.example.com",
        // "example.com" and "com".
        while (!current.isEmpty()) {
            long until = prefs.getLong("allow_" + current, 0);
            if (until > now) return true;
            // Expired allowances are removed when found; an absent key reads as 0 and needs no
            // removal.
            if (until != 0) prefs.edit().remove("allow_" + current).apply();
            int dot = current.indexOf('.');
            if (dot < 0) break;
            current = current.substring(dot + 1);
        }
        return false;
    }

    /**
     * Parsed on every call; a missing or unreadable value yields an empty set, so nothing is
     * blocked.
     */
    private Set<String> domains() {
        Set<String> out = new HashSet<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("domains", "[]"));
            for (int i = 0; i < array.length(); i++) out.add(array.getString(i));
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * The embedded PEM key has its header, footer and whitespace stripped and is base64-decoded as
     * an X.509 key; exceptions from bad keys or signatures propagate and the install methods turn
     * them into false.
     */
    private boolean verify(String canonical, String base64Signature) throws Exception {
        String publicKey = "-----BEGIN PUBLIC KEY-----MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkl8pWRLA3gTW/YUgIyA/GDbukW0Qyyxt94zXgqDIdC6P3Kuao4kQsRyvGAFWijxXN/gUU/pOv/46zVi0TjehzrjhViLexFAfjZ0ybiYg7eZyhvK+pqBycYA7VmitSrAKSH1QOnG+pFpQrGgJXFFn/dTiaVETCgDRWsn8kXHGKbr69f6nU9BHL94/dnqoXv2dYfdaaPpP9Tr5LdaxTp19mJxv9WekeMbuxkyJk+DCOePL1FJ1of3thHecrnm/nXsrVSxR+QfAc2GXnvf73sikc7hzLP/V6IUqo5Va9HBBMMb3iatevNiqkZefrnMncLp7B2o1nvZqSdqehsNxK6PeQwIDAQAB-----END PUBLIC KEY-----";
        if (publicKey.isBlank()) return false;
        String body = publicKey.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update(canonical.getBytes(StandardCharsets.UTF_8));
        return signature.verify(Base64.decode(base64Signature, Base64.DEFAULT));
    }

    /**
     * Version 3, expiry 1000 and domains [a.com, b.com] give "3\n1000\na.com\nb.com"; the signer
     * must produce these exact bytes.
     */
    static String canonical(long version, long expiresAt, List<String> domains) {
        StringBuilder out = new StringBuilder().append(version).append('\n').append(expiresAt);
        for (String domain : domains) out.append('\n').append(domain);
        return out.toString();
    }

    /**
     * Like canonical, but each entry adds three lines: domain, company name and reviewedAt.
     */
    static String verifiedCanonical(long version, long expiresAt, List<VerifiedCompany> entries) {
        StringBuilder out = new StringBuilder().append(version).append('\n').append(expiresAt);
        for (VerifiedCompany entry : entries) {
            out.append('\n').append(entry.domain)
                .append('\n').append(entry.companyName)
                .append('\n').append(entry.reviewedAt);
        }
        return out.toString();
    }

    /**
     * domain is the listed entry that matched, which may be a parent of the queried host.
     */
    public static final class VerifiedCompany {
        public final String domain;
        public final String companyName;
        public final long reviewedAt;
        VerifiedCompany(String domain, String companyName, long reviewedAt) {
            this.domain = domain; this.companyName = companyName; this.reviewedAt = reviewedAt;
        }
    }
}
