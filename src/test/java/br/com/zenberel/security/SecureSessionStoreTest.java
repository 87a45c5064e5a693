/*
 * Checks the encrypted key-value store for session tokens. A value reads back through a new
 * instance, and the "sealed_session" preferences file only ever holds it sealed. A value that is
 * missing, altered, or sealed under a key store that has since been replaced reads as null.
 * KeyStoreStandIn.install runs before each test so the store has a key store to use.
 */
package br.com.zenberel.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.zenberel.stubs.KeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureSessionStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void keyStore() {
        KeyStoreStandIn.install();
    }

    @Test public void storesSealedValuesThatReadBack() throws Exception {
        SecureSessionStore store = new SecureSessionStore(context);
        store.put("account_session", "token-123");
        // A second instance reads the value, so it lives in the file and the key store, not in the
        // object.
        assertEquals("token-123", new SecureSessionStore(context).get("account_session"));
        SharedPreferences file = context.getSharedPreferences("sealed_session", Context.MODE_PRIVATE);
        String sealed = file.getString("account_session", "");
        // The stored text must not contain the plain token.
        assertFalse(sealed.contains("token-123"));
        store.put("account_session", "token-123");
        assertFalse("a fresh IV each time", sealed.equals(file.getString("account_session", "")));
        store.remove("account_session");
        assertNull(store.get("account_session"));
    }

    @Test public void unreadableValuesReadAsNull() throws Exception {
        SecureSessionStore store = new SecureSessionStore(context);
        assertNull(store.get("missing"));
        store.put("device_session", "abc");
        SharedPreferences file = context.getSharedPreferences("sealed_session", Context.MODE_PRIVATE);
        String sealed = file.getString("device_session", "");
        // Overwrites the last four characters of the stored text. The read must give null, not
        // throw.
        file.edit().putString("device_session", sealed.substring(0, sealed.length() - 4) + "AAA=").commit();
        assertNull("tampered", store.get("device_session"));
        KeyStoreStandIn.install();
        store.put("other", "x");
        file.edit().putString("device_session", sealed).commit();
        assertNull("sealed under a key that is gone", store.get("device_session"));
    }
}
