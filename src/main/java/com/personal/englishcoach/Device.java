/*
 * Keeps one pairing credential encrypted in shared preferences under an AES-GCM key held in the
 * Android keystore, and caches the decrypted value in memory. The constructor decrypts any stored
 * secret once. save encrypts and persists a new value before it updates the cache, and forget
 * wipes both. paired and credential read only the in-memory copy, so they never touch storage or
 * the keystore.
 */
package com.personal.englishcoach;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Device {
    private final SharedPreferences prefs;
    private final String alias = "coach-device-v1";
    /**
     * Volatile so a value written by save or forget on one thread is seen by credential and paired
     * on another; the empty string means not paired.
     */
    private volatile String auth = "";

    Device(Context context) {
        prefs = context.getSharedPreferences("pairing", Context.MODE_PRIVATE);
        // No stored secret means the device was never paired, so no keystore key is created here.
        if (!prefs.contains("secret")) return;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV read here is the one the cipher generated when save ran; GCM checks a 128-bit
            // tag, so a wrong key or altered data throws instead of returning garbage.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(
                    128, Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
            auth = new String(c.doFinal(Base64.decode(
                    prefs.getString("secret", ""), Base64.NO_WRAP)),
                    StandardCharsets.US_ASCII);
        } catch (Exception e) {
            // Stored credential can no longer be decrypted; drop it.
            forget();
        }
    }

    String credential() { return auth; }

    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Reusing the existing key keeps earlier saved secrets decryptable; a fresh key would make
        // the constructor fail to decrypt them and drop them.
        if (ks.containsAlias(alias)) {
            return (SecretKey) ks.getKey(alias, null);
        }
        KeyGenerator g = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return g.generateKey();
    }

    boolean paired() { return !auth.isEmpty(); }

    void forget() {
        auth = "";
        // Clearing the whole preferences file removes both the iv and the secret together.
        prefs.edit().clear().apply();
    }

    void save(String value) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] plain = value.getBytes(StandardCharsets.US_ASCII);
        // Accepts only "sk-" followed by 20 to 1000 letters, digits, underscores or hyphens; "sk-"
        // plus 19 characters throws before anything is written.
        if (!value.matches("sk-[A-Za-z0-9_-]{20,1000}")) throw new IllegalArgumentException();
        byte[] encrypted = c.doFinal(plain);
        // commit writes synchronously and reports success, and the cache is updated only after it
        // succeeds, so memory and storage never disagree.
        if (!prefs.edit()
                .putString("iv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
                .putString("secret", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .commit()) throw new IOException();
        auth = new String(plain, StandardCharsets.US_ASCII);
    }
}
