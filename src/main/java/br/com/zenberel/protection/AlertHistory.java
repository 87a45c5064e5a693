/*
 * Keeps a short local list of alerts as a JSON array string in private SharedPreferences, newest
 * first, and renders it as text. add prepends one entry and keeps at most 24 older ones, so the
 * list holds at most 25 entries. display formats each entry with the device's short date-time
 * style.
 */
package br.com.zenberel.protection;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores only timestamp, score and generic category. Message content is never written here. */
public final class AlertHistory {
    private AlertHistory() {}

    /**
     * Synchronized on the class, so two concurrent adds cannot read the same old list and lose an
     * entry. Stored JSON that fails to parse is replaced by an empty list, which discards the old
     * history.
     */
    public static synchronized void add(Context context, int score, String category) {
        SharedPreferences prefs = context.getSharedPreferences("local_alert_history", Context.MODE_PRIVATE);
        JSONArray old;
        try { old = new JSONArray(prefs.getString("items", "[]")); } catch (Exception ignored) { old = new JSONArray(); }
        JSONArray next = new JSONArray();
        try {
            JSONObject item = new JSONObject();
            item.put("at", System.currentTimeMillis()); item.put("score", score); item.put("category", category);
            next.put(item);
            // For example, with 24 stored items the new list holds 1 + 24 = 25. With 25 stored,
            // the oldest one is dropped.
            for (int i = 0; i < Math.min(old.length(), 24); i++) next.put(old.optJSONObject(i));
            prefs.edit().putString("items", next.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static String display(Context context) {
        try {
            JSONArray items = new JSONArray(context.getSharedPreferences("local_alert_history", Context.MODE_PRIVATE).getString("items", "[]"));
            if (items.length() == 0) return "Nenhum alerta salvo neste aparelho.";
            StringBuilder b = new StringBuilder("Histórico local (sem conteúdo das mensagens):\n");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i); if (item == null) continue;
                b.append("\n• ").append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(item.optLong("at"))))
                        .append(" — risco ").append(item.optInt("score")).append("/100 — ").append(item.optString("category"));
            }
            return b.toString();
        } catch (Exception e) { return "Histórico vazio."; }
    }
}
