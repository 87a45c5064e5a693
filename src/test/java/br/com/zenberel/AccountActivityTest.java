/*
 * Runs the account screen end to end against the test backend. A first client signs in, saves one
 * history item and signs out. Then the activity signs in as the same user through its own fields
 * and buttons. The test checks that a wrong code shows the error, that the right code brings back
 * the earlier history, and that signing out returns to the form.
 */
package br.com.zenberel;

import static br.com.zenberel.Await.result;
import static br.com.zenberel.Await.until;
import static br.com.zenberel.Views.find;
import static br.com.zenberel.Views.shows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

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

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    private BackendStandIn backend;

    @Before public void start() throws Exception {
        KeyStoreStandIn.install();
        backend = new BackendStandIn();
    }

    @After public void stop() {
        backend.close();
    }

    @Test public void signsInWithTheMailedCodeShowsHistoryAndSignsOut() throws Exception {
        ApiClient earlier = new ApiClient(RuntimeEnvironment.getApplication());
        // This sign-in takes outbox entry 0, so the code mailed for the activity's own request is
        // entry 1.
        Await.signIn(earlier, backend, "ana@exemplo.com");
        earlier.saveAccountHistory(82, "Pedido de pagamento", "notification");
        // Waits until the backend returns the saved item before the screen reads history.
        Await.history(earlier, 1);
        // Both callbacks complete the future, so the test moves on once logout answers either way.
        result(f -> earlier.logoutAccount(f::complete, f::complete));

        View root = Robolectric.buildActivity(AccountActivity.class).setup().get().findViewById(android.R.id.content);
        ((EditText) find(root, "Seu nome")).setText("Ana");
        ((EditText) find(root, "Seu e-mail")).setText("ana@exemplo.com");
        find(root, "Enviar código").performClick();
        // until idles the main looper between checks, which runs the runOnUiThread posts from the
        // client's callbacks.
        until(() -> find(root, "Código recebido") != null);
        ((EditText) find(root, "Código recebido")).setText("000000");
        find(root, "Confirmar código").performClick();
        // A wrong code only adds a message; the code field stays, so the test can type into it
        // again.
        until(() -> shows(root, "A confirmação está incorreta ou expirou. Peça um novo código."));

        ((EditText) find(root, "Código recebido")).setText(backend.outbox.get(1).code());
        find(root, "Confirmar código").performClick();
        // The 82 item was saved by the other client, so it reaches this screen through the
        // account's history on the backend.
        until(() -> shows(root, "risco 82/100 — Pedido de pagamento"));
        assertTrue(shows(root, "ana@exemplo.com"));
        assertTrue(find(root, "Ana") != null);

        find(root, "Sair da conta").performClick();
        // The e-mail field reappears only after render has switched back to the sign-in form.
        until(() -> find(root, "Seu e-mail") != null);
    }
}
