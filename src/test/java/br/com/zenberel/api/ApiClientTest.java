/*
 * Drives ApiClient against the test backend through Await, whose futures accept either callback,
 * so each assertion checks the success value or the Portuguese error text that came back. The
 * tests cover sign-in by e-mailed code and by one-time link, history, sign out and deletion. They
 * also cover the single device session shared by entitlement, purchase check and deep analysis,
 * and the clearing of sessions the backend refuses. Last come domain reports, triage and
 * reputation snapshots, with the sign-in each needs. A new backend and client are made for every
 * test, and the backend is closed after it.
 */
package br.com.zenberel.api;

import static br.com.zenberel.Await.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import br.com.zenberel.Await;
import br.com.zenberel.security.LocalAnalyzer;
import br.com.zenberel.security.SecureSessionStore;
import br.com.zenberel.stubs.BackendStandIn;
import br.com.zenberel.stubs.KeyStoreStandIn;
import br.com.zenberel.web.ReputationStore;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * The error text for a code that was never sent and for a link token used a second time.
     */
    private static final String WRONG_CODE = "A confirmação está incorreta ou expirou. Peça um novo código.";
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private ApiClient api;

    @Before public void start() throws Exception {
        // The key store is installed before the client is built, since ApiClient's sessions are
        // read back below through SecureSessionStore.
        KeyStoreStandIn.install();
        backend = new BackendStandIn();
        api = new ApiClient(context);
    }

    @After public void stop() {
        backend.close();
    }

    @Test public void accountSignsInKeepsHistoryAndSignsOut() throws Exception {
        // Checked before any code is requested, so the backend has nothing to match.
        assertEquals(WRONG_CODE, result(f -> api.verifyAccountCode("ana@exemplo.com", "000000", "Ana", f::complete, f::complete)));
        ApiClient.Account account = Await.signIn(api, backend, "ana@exemplo.com");
        assertEquals("ana@exemplo.com", account.email());
        assertTrue(api.isAccountSignedIn());
        // A fresh client on the same context returns the same account, so it is kept on the device
        // and not only in this object.
        assertEquals(account, new ApiClient(context).cachedAccount());
        api.saveAccountHistory(80, "Pedido de pagamento", "notification");
        // history polls until the item shows, since saveAccountHistory takes no callback to wait
        // on.
        assertEquals(80, Await.history(api, 1).getJSONObject(0).getInt("riskScore"));
        assertEquals(true, result(f -> api.logoutAccount(f::complete, f::complete)));
        assertFalse(api.isAccountSignedIn());
        // After sign out, an address without "@" is refused with the general account error, not
        // the wrong-code text.
        assertEquals("Não foi possível acessar a conta agora.", result(f -> api.requestAccountCode("sem-arroba", "Ana", f::complete, f::complete)));
    }

    @Test public void linkWorksOnceAndDeleteEndsTheAccount() throws Exception {
        assertEquals(true, result(f -> api.requestAccountCode("bia@exemplo.com", "Bia", f::complete, f::complete)));
        // Entry 0 is Bia's mail, and its linkToken signs in without typing the code.
        String link = backend.outbox.get(0).linkToken();
        ApiClient.Account account = (ApiClient.Account) result(f -> api.verifyAccountLink(link, f::complete, f::complete));
        assertEquals("Bia", account.displayName());
        // The same token fails the second time with the wrong-code text.
        assertEquals(WRONG_CODE, result(f -> api.verifyAccountLink(link, f::complete, f::complete)));
        assertEquals(true, result(f -> api.deleteAccount(f::complete, f::complete)));
        assertFalse(api.isAccountSignedIn());
        // Deletion clears the cached account as well as the signed-in state.
        assertEquals(null, api.cachedAccount());
    }

    @Test public void protectionMakesOneDeviceSessionForAnalysisAndEntitlement() throws Exception {
        SecureSessionStore store = new SecureSessionStore(context);
        // No session exists yet, so this call creates the device session that the later calls
        // reuse.
        Entitlement entitlement = (Entitlement) result(f -> api.refreshEntitlement(f::complete, f::complete));
        assertEquals(Entitlement.free(), entitlement);
        String session = store.get("device_session");
        assertNotNull(session);
        // The test backend answers this purchase check with the free entitlement.
        assertEquals(Entitlement.free(), result(f -> api.verifyGooglePurchase("compra-1", f::complete, f::complete)));
        // The local score here is 30 for payment_request plus 20 for the link, 50 in all, which
        // the backend later receives as localScore.
        LocalAnalyzer.Result local = new LocalAnalyzer().analyze("Pague o boleto pelo link www.pagar.xyz");
        ApiClient.DeepResult deep = (ApiClient.DeepResult) result(f -> api.deepAnalyze("Pague o boleto pelo link", local, "c1", f::complete, f::complete));
        // riskAdjustment and category come from the backend's answer, not from the local result.
        assertEquals(20, deep.riskAdjustment());
        assertEquals("Golpe provável", deep.category());
        // The value is unchanged, so neither the purchase check nor the deep analysis made a new
        // session.
        assertEquals(session, store.get("device_session"));
        JSONObject sent = backend.deepRequests.get(0);
        assertEquals(50, sent.getInt("localScore"));
        assertEquals("payment_request", sent.getJSONArray("localSignals").getJSONObject(0).getString("type"));
    }

    @Test public void unauthorizedAnswerClearsTheStoredSession() throws Exception {
        SecureSessionStore store = new SecureSessionStore(context);
        // Seeds a device session that the backend refuses.
        store.put("device_session", "revogado");
        assertEquals("A proteção local continua ativa. A análise avançada não está disponível no momento.",
            result(f -> api.refreshEntitlement(f::complete, f::complete)));
        assertEquals(null, store.get("device_session"));
        // With the refused session removed, the next call makes a new one and succeeds.
        assertEquals(Entitlement.free(), result(f -> api.refreshEntitlement(f::complete, f::complete)));
        Await.signIn(api, backend, "duda@exemplo.com");
        // Replaces the account session of a signed-in user with one the backend refuses.
        store.put("account_session", "revogado");
        // The answer is not checked; the refusal must sign the client out and clear the cached
        // account.
        result(f -> api.fetchAccountHistory(f::complete, f::complete));
        assertFalse(api.isAccountSignedIn());
        assertEquals(null, api.cachedAccount());
    }

    @Test public void reputationReportsTriageAndSnapshots() throws Exception {
        // Reports and triage need a signed-in account and are refused with these messages before
        // sign-in.
        assertEquals("Entre na sua conta para enviar e acompanhar a solicitação.", result(f -> api.reportDomain("golpe.xyz", "scam", f::complete, f::complete)));
        assertEquals("Entre na sua conta para acompanhar solicitações.", result(f -> api.submitDomainTriage(List.of("a.com"), f::complete, f::complete)));
        // Telemetry goes through without an account, and the backend records exactly the list
        // sent.
        assertEquals(true, result(f -> api.sendDomainTelemetry(List.of("loja.com.br"), f::complete, f::complete)));
        assertEquals(List.of("loja.com.br"), backend.telemetry);
        Await.signIn(api, backend, "caio@exemplo.com");
        assertEquals(true, result(f -> api.reportDomain("golpe.xyz", "scam", f::complete, f::complete)));
        assertEquals(true, result(f -> api.submitDomainTriage(List.of("novo.com.br"), f::complete, f::complete)));
        JSONArray requests = (JSONArray) result(f -> api.fetchTriageRequests(f::complete, f::complete));
        // The triage answer lists the domain just submitted, still pending.
        assertEquals("novo.com.br", requests.getJSONObject(0).getString("domain"));
        assertEquals("pending", requests.getJSONObject(0).getString("status"));
        JSONObject snapshot = (JSONObject) result(f -> api.fetchReputation(f::complete, f::complete));
        // The snapshot carries the domain reported above.
        assertEquals("golpe.xyz", snapshot.getJSONArray("domains").getString(0));
        ReputationStore store = new ReputationStore(context);
        assertFalse("signed by a key that isn't the maker's", store.installSigned(snapshot));
        // The snapshot failed its check, so nothing was installed and golpe.xyz is not blocked.
        assertFalse(store.isBlocked("golpe.xyz"));
        // The verified-companies list is rejected the same way.
        assertFalse(store.installVerifiedSigned((JSONObject) result(f -> api.fetchVerifiedCompanies(f::complete, f::complete))));
    }
}
