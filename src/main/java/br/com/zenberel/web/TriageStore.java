/*
 * Tracks locally seen domains and their review status in one JSON object keyed by normalized
 * domain, stored as a string in a private SharedPreferences file. observe adds new eligible
 * domains as "queued", queued hands out a batch, markSubmitted moves them to "pending", and merge
 * overwrites entries with statuses reported back, returning real status changes. Each public
 * method reads the whole object, edits it and writes it back while synchronized, so calls on one
 * instance do not interleave.
 */
package br.com.zenberel.web;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TriageStore {
    private final SharedPreferences prefs;

    public TriageStore(Context context) {
        prefs = context.getSharedPreferences("domain_triage", Context.MODE_PRIVATE);
    }

    /**
     * Returns true only when a new "queued" entry is created; a repeat sighting bumps seenCount
     * and updatedAt and returns false, as does an ineligible host.
     */
    public synchronized boolean observe(String host) {
        String domain = ReputationStore.normalize(host);
        if (!eligible(domain)) return false;
        JSONObject root = read();
        long now = System.currentTimeMillis();
        JSONObject item = root.optJSONObject(domain);
        try {
            if (item == null) {
                root.put(domain, new JSONObject()
                    .put("status", "queued")
                    .put("createdAt", now)
                    .put("updatedAt", now)
                    .put("seenCount", 1));
                write(root); return true;
            }
            item.put("updatedAt", now).put("seenCount", item.optInt("seenCount", 0) + 1);
            root.put(domain, item); write(root);
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Keys come sorted, so the batch is the alphabetically first queued domains, at most limit of
     * them; a limit of 0 or less returns an empty list.
     */
    public synchronized List<String> queued(int limit) {
        JSONObject root = read(); List<String> out = new ArrayList<>();
        for (String domain : keys(root)) {
            JSONObject item = root.optJSONObject(domain);
            if (item != null && "queued".equals(item.optString("status")) && out.size() < limit) out.add(domain);
        }
        return out;
    }

    /**
     * Unknown domains are skipped; the object is written once at the end.
     */
    public synchronized void markSubmitted(List<String> domains) {
        JSONObject root = read(); long now = System.currentTimeMillis();
        for (String domain : domains) {
            try {
                JSONObject item = root.optJSONObject(domain);
                if (item != null) root.put(domain, item.put("status", "pending").put("updatedAt", now));
            } catch (Exception ignored) {}
        }
        write(root);
    }

    public synchronized List<Item> merge(JSONArray entries) {
        JSONObject root = read(); List<Item> updates = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            try {
                JSONObject entry = entries.getJSONObject(i);
                String domain = ReputationStore.normalize(entry.getString("domain"));
                String status = entry.getString("status");
                // Only these four statuses are accepted; any other, including "queued", and
                // ineligible domains are skipped without stopping the loop.
                if (!eligible(domain) || !List.of("analyzing", "pending", "safe", "scam").contains(status)) continue;
                JSONObject existing = root.optJSONObject(domain);
                String previous = existing == null ? "" : existing.optString("status");
                // The incoming entry replaces the local one entirely, so the local seenCount is
                // lost and missing timestamps default to now.
                JSONObject item = new JSONObject()
                    .put("status", status)
                    .put("createdAt", entry.optLong("createdAt", System.currentTimeMillis()))
                    .put("updatedAt", entry.optLong("updatedAt", System.currentTimeMillis()))
                    .put("seenCount", entry.optInt("seenCount", 1));
                root.put(domain, item);
                // Report only status changes of already known domains, except moves to "pending".
                if (!previous.isEmpty() && !previous.equals(status) && !"pending".equals(status)) {
                    updates.add(toItem(domain, item));
                }
            } catch (Exception ignored) {}
        }
        write(root); return updates;
    }

    public synchronized List<Item> items() {
        JSONObject root = read(); List<Item> out = new ArrayList<>();
        for (String domain : keys(root)) {
            JSONObject item = root.optJSONObject(domain);
            if (item != null) out.add(toItem(domain, item));
        }
        // In-progress domains (analyzing, pending, queued) sort before finished ones, and within
        // each group the most recently updated come first.
        out.sort(Comparator.comparing((Item item) -> "analyzing".equals(item.status())
            || "pending".equals(item.status()) || "queued".equals(item.status()) ? 0 : 1)
            .thenComparing(Item::updatedAt, Comparator.reverseOrder()));
        return out;
    }

    private static Item toItem(String domain, JSONObject item) {
        return new Item(domain, item.optString("status", "pending"), item.optLong("createdAt"),
            item.optLong("updatedAt"), item.optInt("seenCount", 1));
    }
    /**
     * An unreadable stored value counts as an empty object, so the next write replaces it.
     */
    private JSONObject read() { try { return new JSONObject(prefs.getString("items", "{}")); } catch (Exception e) { return new JSONObject(); } }
    private void write(JSONObject root) { prefs.edit().putString("items", root.toString()).apply(); }
    private static List<String> keys(JSONObject root) {
        List<String> out = new ArrayList<>(); root.keys().forEachRemaining(out::add); Collections.sort(out); return out;
    }

    /**
     * Expects an already normalized, non-null domain; requires a dot and rejects .local and .arpa
     * names and two fixed hosts.
     */
    static boolean eligible(String domain) {
        return !domain.isEmpty() && domain.contains(".") && !domain.endsWith(".local") && !domain.endsWith(".arpa")
            && !domain.equals("security.vendor.example") && !domain.equals("app.vendor.example");
    }

    public record Item(String domain, String status, long createdAt, long updatedAt, int seenCount) {}
}
