package br.com.zenberel.protection;

import static br.com.zenberel.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import br.com.zenberel.Await;
import br.com.zenberel.Views;
import br.com.zenberel.SettingsActivity;
import br.com.zenberel.api.ApiClient;
import br.com.zenberel.stubs.BackendStandIn;
import br.com.zenberel.stubs.KeyStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ScamNotificationListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;
    private ScamNotificationListener listener;
    private BackendStandIn backend;

    @Before public void start() throws Exception {
        KeyStoreStandIn.install();
        backend = new BackendStandIn();
        // The permission is granted so a refused permission can never be the reason an alert is
        // missing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // setupService builds the service and runs its onCreate before the tests call it.
        listener = Robolectric.setupService(ScamNotificationListener.class);
    }

    @After public void stop() {
        backend.close();
    }

    /**
     * Builds a notification on channel "chat" with the title "Contato" and the given text, and
     * hands it to the listener as if the package had posted it. The package matters: the same scam
     * text from the app's own package raises nothing.
     */
    private void post(String packageName, String text) {
        Notification notification = new Notification.Builder(app, "chat").setContentTitle("Contato").setContentText(text).build();
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 7, null, 1000, 0, notification,
            Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    private String alertText() {
        // Reads the text of the first posted notification. It is only called after waiting for
        // exactly one.
        return notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test public void scamAlertsAndIsKeptInTheLocalHistory() {
        // Locally this text gives the new_number, payment_request and urgency signals, scored 90
        // as in LocalAnalyzerTest. That score shows up both in the alert title and in the history
        // entry.
        post("com.whatsapp", "Oi mãe, troquei de número. Me faz um Pix urgente?");
        assertEquals(1, notifications.size());
        assertEquals("Isso pode ser golpe — risco 90%",
            notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(AlertHistory.display(app).contains("risco 90/100 — Falso parente com número novo"));
        // The settings screen shows the same saved history entry.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(Views.shows(settings.findViewById(android.R.id.content), "risco 90/100"));
    }

    @Test public void plainTextsAndOwnNotificationsPostNothing() {
        post("com.whatsapp", "Chego às 19h para o jantar");
        // The text is a scam, but it comes from the app's own package, so no alert is expected.
        post(app.getPackageName(), "Oi mãe, troquei de número. Me faz um Pix urgente?");
        assertEquals(0, notifications.size());
        // An empty history renders as a fixed sentence, not as an empty string.
        assertEquals("Nenhum alerta salvo neste aparelho.", AlertHistory.display(app));
    }

    @Test public void withConsentTheDeepAnalysisGetsAMinimizedExcerptAndRaisesTheAlert() throws Exception {
        post("com.android.mms", "Pague o boleto em www.pagar.xyz e ligue (11) 98765-4321");
        assertTrue("no consent, no upload", backend.deepRequests.isEmpty());
        ProtectionState.setRemoteConsent(app, true);
        post("com.android.mms", "Pague o boleto em www.pagar.xyz e ligue (11) 98765-4321");
        until(() -> notifications.size() == 1);
        assertEquals("Análise atualizada: mensagem suspeita. Confirme por outro canal.", alertText());
        // The excerpt sent to the backend went through the minimizer: the phone number is replaced
        // by its placeholder.
        String excerpt = backend.deepRequests.get(0).getString("suspiciousExcerpt");
        assertTrue(excerpt.contains("[telefone]"));
        assertFalse(excerpt.contains("98765"));
    }

    @Test public void signedInTheScoreReachesTheAccountHistory() throws Exception {
        ApiClient api = new ApiClient(app);
        Await.signIn(api, backend, "ana@exemplo.com");
        post("com.whatsapp", "Me passa o código que chegou por SMS");
        assertEquals(40, Await.history(api, 1).optJSONObject(0).optInt("riskScore"));
    }
}
