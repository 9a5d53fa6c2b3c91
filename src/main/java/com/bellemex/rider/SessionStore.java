/*
 * Stores the session token encrypted with AES-GCM under a key held in the Android Keystore. It
 * keeps one private preferences entry in the form "iv:ciphertext", both parts Base64 without line
 * wraps. key() creates the Keystore key on first use, save encrypts with a fresh IV, and load
 * reverses it. Any failure while loading wipes the stored session and yields an empty token.
 */
package com.bellemex.rider;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Keeps the device-bound session token encrypted at rest with an Android Keystore key. */
final class SessionStore {
    private static final String ALIAS = "four_elements_session";
    private final Context context;

    SessionStore(Context context) { this.context = context; }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is generated only once per alias and then reused, so tokens saved earlier stay
        // decryptable until the alias is removed.
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    void save(String token) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher supplies a new one for each save; cipher.getIV() records
        // it next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // Standard Base64 never contains ':', so the separator splits cleanly into exactly the IV
        // and ciphertext in load.
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // Encryption errors propagate to the caller because this method throws; nothing is written
        // in that case.
        context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("token", encoded).apply();
    }

    String load() {
        try {
            String saved = context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("token", "");
            if (saved.isEmpty()) return "";
            String[] parts = saved.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag length matches GCM's default tag size used when saving. A tampered or
            // wrong-key ciphertext makes doFinal throw, which falls into the catch below.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception ignored) { clear(); return ""; }
    }

    void clear() { context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().clear().apply(); }
}
