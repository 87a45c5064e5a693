/*
 * Keeps named strings in a private SharedPreferences file, each sealed with AES-GCM under one
 * 256-bit key. That key is created in the Android key store on first use and fetched by alias
 * after that. put encrypts with a fresh cipher and stores the IV and ciphertext side by side. get
 * reverses this and turns every failure into null, so callers treat an unreadable value like a
 * missing one.
 */
package br.com.zenberel.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Sealed storage: each value is encrypted with AES-GCM under a key that Android's key store holds. */
public final class SecureSessionStore {
    private static final String KEY_STORE = "AndroidKeyStore";
    /**
     * Every stored value depends on the key under this alias; if that key is gone, every value
     * fails to open and get returns null.
     */
    private static final String KEY_ALIAS = "zenberel_session";
    private static final String CIPHER = "AES/GCM/NoPadding";

    private final SharedPreferences prefs;

    public SecureSessionStore(Context context) {
        prefs = context.getSharedPreferences("sealed_session", Context.MODE_PRIVATE);
    }

    /**
     * Throws instead of storing anything when the key or cipher fails; the write itself is applied
     * asynchronously by SharedPreferences.apply.
     */
    public void put(String name, String value) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER);
        // No IV is passed, so the provider picks a fresh one for each call; a GCM IV must not
        // repeat under the same key, so a new cipher is made for each put.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // Stored as Base64 IV, a colon, then Base64 ciphertext with the GCM tag appended; Base64
        // never uses ':', so the first colon separates the two parts.
        prefs.edit().putString(name, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
            + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP)).apply();
    }

    /** Null when the value is absent or can't be opened. */
    public String get(String name) {
        String stored = prefs.getString(name, null);
        if (stored == null) return null;
        try {
            // Limit 2 splits at the first colon only; a value with no colon leaves no parts[1],
            // and the resulting exception lands in the catch.
            String[] parts = stored.split(":", 2);
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The 128-bit tag length matches what the key store uses when put encrypts without
            // parameters; a changed or cut value fails the tag check in doFinal.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public void remove(String name) {
        prefs.edit().remove(name).apply();
    }

    /**
     * synchronized so that two threads reaching first use together don't both generate a key under
     * the same alias.
     */
    private static synchronized SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance(KEY_STORE);
        // The Android key store must be loaded before any lookup, and it takes no stream or
        // password.
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) return (SecretKey) store.getKey(KEY_ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }
}
