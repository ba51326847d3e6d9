/*
 * Stores string values in a private SharedPreferences file, encrypted with an AES-GCM key kept in
 * the Android Keystore under a fixed alias. set encrypts the UTF-8 bytes, puts the IV in front and
 * saves the result as unwrapped Base64. get reverses those steps, and delete just removes the
 * entry. The key is created by the first encrypt or decrypt call and reused after that.
 */
package ru.dalvaro.secure;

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

public final class RuSecureStorage {
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String KEYSTORE_ALIAS = "vn2_ru_session_aes";
    private static final String PREFS = "vn2_ru_secure";
    private static final int GCM_TAG_LENGTH = 128;
    private static final int GCM_IV_LENGTH = 12;
    private static final String TRANSFORM = "AES/GCM/NoPadding";

    private RuSecureStorage() {}

    public static void set(Context ctx, String key, String value) throws Exception {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A null or empty value removes the entry instead of storing ciphertext, so a later get
        // still returns an empty string.
        if (value == null || value.length() == 0) {
            sp.edit().remove(key).apply();
            return;
        }
        // Encryption errors reach the caller here, while get hides its own errors.
        byte[] out = encrypt(value.getBytes(StandardCharsets.UTF_8));
        sp.edit().putString(key, Base64.encodeToString(out, Base64.NO_WRAP)).apply();
    }

    public static String get(Context ctx, String key) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String b64 = sp.getString(key, null);
            if (b64 == null || b64.length() == 0) return "";
            return new String(decrypt(Base64.decode(b64, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
        return "";
    }

    public static void delete(Context ctx, String key) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    // Output layout: IV followed by ciphertext with GCM tag.
    private static byte[] encrypt(byte[] plain) throws Exception {
        Cipher c = Cipher.getInstance(TRANSFORM);
        c.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        // The IV is not supplied, so the keystore picks a random 12-byte GCM IV, the length
        // decrypt expects.
        byte[] iv = c.getIV();
        byte[] enc = c.doFinal(plain);
        // A 5-byte plaintext gives 12 IV bytes plus 5 ciphertext bytes plus a 16-byte tag, 33
        // bytes in all.
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return out;
    }

    private static byte[] decrypt(byte[] in) throws Exception {
        byte[] iv = new byte[GCM_IV_LENGTH];
        byte[] enc = new byte[in.length - GCM_IV_LENGTH];
        System.arraycopy(in, 0, iv, 0, GCM_IV_LENGTH);
        System.arraycopy(in, GCM_IV_LENGTH, enc, 0, enc.length);
        Cipher c = Cipher.getInstance(TRANSFORM);
        c.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(GCM_TAG_LENGTH, iv));
        // doFinal checks the 128-bit tag and throws if the data or key does not match.
        return c.doFinal(enc);
    }

    private static SecretKey getOrCreateKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);
        if (ks.containsAlias(KEYSTORE_ALIAS)) {
            KeyStore.SecretKeyEntry e = (KeyStore.SecretKeyEntry) ks.getEntry(KEYSTORE_ALIAS, null);
            return e.getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build();
        kg.init(spec);
        return kg.generateKey();
    }
}
