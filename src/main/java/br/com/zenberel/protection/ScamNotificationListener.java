/*
 * Scores each notification posted by other apps and raises its own warning on high risk.
 * LocalAnalyzer scores the joined title and text, and each result is saved to account history
 * through ApiClient. When the score reaches 35 and consent is stored, a minimized copy goes to the
 * backend. The adjusted score from the backend can then refresh the warning.
 */
package br.com.zenberel.protection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import br.com.zenberel.api.ApiClient;
import br.com.zenberel.security.LocalAnalyzer;
import br.com.zenberel.security.PrivacyMinimizer;

import java.util.UUID;

/**
 * Notification Listener only reads notifications and never performs gestures.
 * It never cancels, replies, opens or rewrites a notification.
 */
public final class ScamNotificationListener extends NotificationListenerService {
    private static final String CHANNEL = "scam_alerts";
    private final LocalAnalyzer analyzer = new LocalAnalyzer();

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Skips this app's own notifications so its warnings are not analyzed again.
        if (sbn.getPackageName().equals(getPackageName())) return;
        CharSequence title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE, "");
        CharSequence text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT, "");
        String combined = title + " " + text;
        LocalAnalyzer.Result result = analyzer.analyze(combined);
        new ApiClient(this).saveAccountHistory(result.score(), result.category(), "notification");
        // The id is derived from the notification key, so the local and the remote warning for one
        // notification share it. The later warning then replaces the earlier one instead of
        // stacking.
        int id = (sbn.getKey() + ":scam").hashCode();

        // Local high-risk alert is shown immediately, without waiting for the deep analysis.
        if (result.highRisk()) {
            AlertHistory.add(this, result.score(), result.category());
            warn(id, result.score(), "Alto risco detectado no aparelho. Não pague nem compartilhe códigos.");
        }

        // The network result is a second layer only. Cloud failure/offline must not delay or remove the local decision.
        if (result.score() >= 35 && ProtectionState.hasRemoteConsent(this)) {
            String minimized = new PrivacyMinimizer().minimize(combined);
            // nameUUIDFromBytes gives the same UUID for the same key each time, so reposts of one
            // notification map to one request identifier.
            new ApiClient(this).deepAnalyze(minimized, result, UUID.nameUUIDFromBytes(sbn.getKey().getBytes()).toString(),
                    decision -> {
                        // The sum is clamped into 0..100. For example, score 50 with +20 gives 70
                        // and warns, while 90 with +30 caps at 100.
                        int adjustedScore = Math.max(0, Math.min(100, result.score() + decision.riskAdjustment()));
                        if (adjustedScore >= 65) warn(id, adjustedScore, "Análise atualizada: mensagem suspeita. Confirme por outro canal.");
                    }, message -> { /* silent fallback */ });
        }
    }

    private void warn(int id, int score, String message) {
        // On Android 13 and later, without POST_NOTIFICATIONS the warning is dropped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Alertas de golpe", NotificationManager.IMPORTANCE_HIGH));
        manager.notify(id, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("Isso pode ser golpe — risco " + score + "%")
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .build());
    }
}
