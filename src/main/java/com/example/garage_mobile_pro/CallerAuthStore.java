/*
 * Keeps a caller-id auth token encrypted in app-private SharedPreferences, together with an API
 * base URL and a branch id, all reached through the single INSTANCE. saveAuth writes the token
 * through saveToken and, only when the token is non-blank, also records the checked base URL and
 * branch id. getToken reverses the encryption using the stored IV and ciphertext. Both directions
 * share one AES key kept in the Android Keystore under a fixed alias, which getOrCreateSecretKey
 * creates on first use. A blank token or an encryption failure clears the whole preferences file,
 * so later reads give a null token, the default base URL and a null branch id.
 */
package com.example.garage_mobile_pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Secure caller-id auth storage.
 * </p>
 * Token is encrypted with a key from Android Keystore and stored in SharedPreferences.
 */
public final class CallerAuthStore {
    /**
     * The one shared instance; the private constructor makes callers use it.
     */
    public static final CallerAuthStore INSTANCE = new CallerAuthStore();
    
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    
    private static final String KEY_ALIAS = "csp_caller_id_token_aes_key";
    
    private static final String PREFS_NAME = "csp_caller_secure_prefs";
    
    /**
     * Preference keys for the Base64 IV and ciphertext; getToken needs both to be present and
     * non-blank before it will decrypt.
     */
    private static final String KEY_IV = "enc_iv";
    
    private static final String KEY_CIPHERTEXT = "enc_token";
    
    private static final String KEY_BASE_URL = "base_url";
    
    private static final String KEY_BRANCH_ID = "branch_id";
    
    private static final String DEFAULT_BASE_URL = "https://workshop.example/api/v1";
    
    /**
     * Must match the GCM block mode and no-padding setting the Keystore key is generated with, or
     * cipher init fails.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    
    private CallerAuthStore() {
        super();
    }
    
    public final String getToken(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String ivText = prefs.getString(KEY_IV, null);
        String cipherText = prefs.getString(KEY_CIPHERTEXT, null);
        // A missing or blank IV or ciphertext means nothing was saved, so null is returned without
        // touching the Keystore.
        if (ivText != null && !StringsKt.isBlank(ivText) && cipherText != null && !StringsKt.isBlank(cipherText)) {
            try {
                byte[] iv = Base64.decode(ivText, Base64.NO_WRAP);
                byte[] encrypted = Base64.decode(cipherText, Base64.NO_WRAP);
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                // 128-bit authentication tag; the IV must be the exact bytes saveToken stored from
                // cipher.getIV().
                GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), spec);
                // doFinal checks the GCM tag, so tampered ciphertext, a mismatched IV or a key
                // regenerated since saving throws, and the catch turns that into null.
                byte[] decrypted = cipher.doFinal(encrypted);
                return new String(decrypted, Charsets.UTF_8);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
    
    public final String getBaseUrl(final Context context) {
        // The stored value is checked again on read, so anything outside the accepted hosts still
        // comes back as the default.
        return sanitizeBaseUrl(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_BASE_URL, DEFAULT_BASE_URL));
    }
    
    public final Integer getBranchId(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The contains check keeps an absent key as null instead of the getInt fallback of 0.
        if (!prefs.contains(KEY_BRANCH_ID)) {
            return null;
        }
        int branchId = prefs.getInt(KEY_BRANCH_ID, 0);
        // Only positive ids count; 0 or a negative stored value maps to null.
        if (branchId > 0) {
            return branchId;
        }
        return null;
    }
    
    public final void clearAuth(final Context context) {
        // Passing null takes the wipe path in saveToken, which removes the base URL and branch id
        // as well as the token.
        saveToken(context, null);
    }
    
    public final void saveAuth(final Context context, final String token, final String baseUrl, final Integer branchId) {
        // The token is written first; a blank token wipes everything and skips the block below, so
        // no URL or branch is left behind after the wipe.
        saveToken(context, token);
        if (token != null && !StringsKt.isBlank(token)) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putString(KEY_BASE_URL, sanitizeBaseUrl(baseUrl));
            // A null or non-positive id removes any earlier branch, so a stale branch does not
            // survive a new login.
            if (branchId != null && branchId > 0) {
                editor.putInt(KEY_BRANCH_ID, branchId);
            } else {
                editor.remove(KEY_BRANCH_ID);
            }
            editor.apply();
        }
    }
    
    public final void saveToken(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (value != null && !StringsKt.isBlank(value)) {
            try {
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                // No IV is passed, so the cipher makes its own; it is read back next and stored
                // beside the ciphertext because decryption needs it.
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
                byte[] iv = cipher.getIV();
                byte[] plain = value.getBytes(Charsets.UTF_8);
                byte[] encrypted = cipher.doFinal(plain);
                // IV and ciphertext go through one editor so they are always replaced as a pair.
                prefs.edit().putString(KEY_IV, Base64.encodeToString(iv, Base64.NO_WRAP))
                        .putString(KEY_CIPHERTEXT, Base64.encodeToString(encrypted, Base64.NO_WRAP)).apply();
                return;
            } catch (Exception e) {
                // On failure the whole file is cleared, not just the token, so no old ciphertext
                // is left paired with newer settings.
                prefs.edit().clear().apply();
                return;
            }
        }
        // A blank or missing token wipes all stored auth data
        prefs.edit().clear().apply();
    }
    
    private final SecretKey getOrCreateSecretKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The Keystore must be loaded before any alias can be looked up; null means no input
        // stream or password.
        keyStore.load(null);
        Key existing = keyStore.getKey(KEY_ALIAS, null);
        // A missing alias returns null and fails this check, which leads to generating a new key.
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", ANDROID_KEYSTORE);
        // The key is limited to encrypt and decrypt, GCM and no padding, at 256 bits, which
        // matches TRANSFORMATION.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build();
        generator.init(spec);
        return generator.generateKey();
    }
    
    // Only https URLs on the known API hosts are accepted; anything else falls back to the default.
    private final String sanitizeBaseUrl(String baseUrl) {
        if (baseUrl != null && !StringsKt.isBlank(baseUrl)) {
            try {
                // Whitespace is trimmed before parsing, so a padded https URL on an accepted host
                // still passes.
                Uri uri = Uri.parse(StringsKt.trim(baseUrl).toString());
                String scheme = uri.getScheme();
                String hostLower = "";
                String schemeLower;
                if (scheme != null) {
                    schemeLower = scheme.toLowerCase(Locale.ROOT);
                } else {
                    schemeLower = "";
                }
                String host = uri.getHost();
                if (host != null) {
                    hostLower = host.toLowerCase(Locale.ROOT);
                }
                // Scheme and host are compared in lower case, and any path or port is kept. For
                // example, an uppercase HTTPS scheme with the www host and a path ending in
                // "/v1//" is returned trimmed as ".../v1", while an http URL on the same host
                // falls back to the default.
                if ((hostLower.equals("workshop.example") || hostLower.equals("www.workshop.example"))
                        && schemeLower.equals("https")) {
                    return StringsKt.trimEnd(StringsKt.trim(baseUrl).toString(), '/');
                }
            } catch (Exception e) {
                // Fall through to the default URL
            }
        }
        return DEFAULT_BASE_URL;
    }
}
