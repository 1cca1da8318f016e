/*
 * Keeps Customer Account tokens and in-flight sign-in values in private SharedPreferences, each
 * serialized to JSON and encrypted with an AES-256-GCM key held in the Android Keystore under a
 * fixed alias. The public save, load and clear methods for the "tokens" and "pending" slots all go
 * through putEncrypted and getEncrypted, which store each slot as a Base64 IV and ciphertext pair
 * under "<slot>.iv" and "<slot>.ct". Any failure while encrypting, decrypting or parsing deletes
 * that slot, so callers get either a complete value or null rather than an exception.
 */
package com.mirirex.app.account;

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

import org.json.JSONObject;

/**
 * Customer Account refresh/access tokens, encrypted at rest under an
 * Android Keystore AES-GCM key.
 */
public final class AccountTokenStore {
    private static final String PREFS = "mirirex-customer-account";
    /**
     * Changing this alias makes key() generate a new key, so existing ciphertext fails GCM
     * authentication in getEncrypted and is cleared.
     */
    private static final String ALIAS = "mirirex-customer-account-key";

    private final SharedPreferences prefs;

    public AccountTokenStore(Context context) {
        // Uses the application context so the stored SharedPreferences handle does not keep a
        // caller's Activity alive.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Plain holder; accessToken must be present for loadTokens to succeed, while refreshToken and
     * idToken may be null and round-trip as JSON null.
     */
    public static final class Tokens {
        public String accessToken;
        public String refreshToken;
        public String idToken;
        public long   expiresAtMs;
    }

    // -- AES-GCM keystore key -------------------------------------------------

    private SecretKey key() throws Exception {
        // Returns the existing keystore key for ALIAS, or creates it on first use; the key is
        // bound to GCM with no padding, so it only works with the AES/GCM/NoPadding transformation
        // used below.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded before use and takes no stream or password.
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            return (SecretKey) ks.getKey(ALIAS, null);
        }
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    private void putEncrypted(String field, String clear) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Encrypt mode is given no IV, so the cipher creates a fresh one; it must be saved
            // because decryption needs the same value.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(clear.getBytes(StandardCharsets.UTF_8));
            // Both values go in one edit so the IV and ciphertext are replaced together.
            prefs.edit()
                .putString(field + ".iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                .putString(field + ".ct", Base64.encodeToString(ct, Base64.NO_WRAP))
                .apply();
        } catch (Exception e) {
            // On failure the slot is removed rather than left holding an older value.
            clear(field);
        }
    }

    private String getEncrypted(String field) {
        try {
            String ivB64 = prefs.getString(field + ".iv", null);
            String ctB64 = prefs.getString(field + ".ct", null);
            // If either half is missing, there is no value to read.
            if (ivB64 == null || ctB64 == null) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits; doFinal checks the tag, so altered data or data
            // from another key throws and reaches the catch.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(ivB64, Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(ctB64, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Data that cannot be decrypted is deleted, so later reads return null at once.
            clear(field);
            return null;
        }
    }

    private void clear(String field) {
        prefs.edit().remove(field + ".iv").remove(field + ".ct").apply();
    }

    // -- Tokens ---------------------------------------------------------------

    public void saveTokens(Tokens t) {
        try {
            JSONObject o = new JSONObject();
            o.put("access", t.accessToken);
            // Nulls are stored as explicit JSON null, which loadTokens maps back to null through
            // isNull.
            o.put("refresh", t.refreshToken == null ? JSONObject.NULL : t.refreshToken);
            o.put("id", t.idToken == null ? JSONObject.NULL : t.idToken);
            o.put("exp", t.expiresAtMs);
            putEncrypted("tokens", o.toString());
        } catch (Exception e) {
            clear("tokens");
        }
    }

    public Tokens loadTokens() {
        String json = getEncrypted("tokens");
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            Tokens t = new Tokens();
            // getString throws when "access" is absent, so such data is cleared and read as no
            // tokens.
            t.accessToken = o.getString("access");
            t.refreshToken = o.isNull("refresh") ? null : o.getString("refresh");
            t.idToken = o.isNull("id") ? null : o.getString("id");
            t.expiresAtMs = o.getLong("exp");
            return t;
        } catch (Exception e) {
            clear("tokens");
            return null;
        }
    }

    public void clearTokens() {
        clear("tokens");
    }

    // -- In-flight PKCE state -------------------------------------------------

    public void savePending(String verifier, String state, String nonce) {
        // Keeps the PKCE verifier, state and nonce of a sign-in in progress under the short keys
        // v, s and n.
        try {
            JSONObject o = new JSONObject()
                .put("v", verifier).put("s", state).put("n", nonce);
            putEncrypted("pending", o.toString());
        } catch (Exception e) {
            clear("pending");
        }
    }

    /**
     * Returns the raw JSON with keys v, s and n, or null when nothing is saved or it cannot be
     * read.
     */
    public JSONObject loadPending() {
        String json = getEncrypted("pending");
        if (json == null) return null;
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            clear("pending");
            return null;
        }
    }

    public void clearPending() {
        clear("pending");
    }
}
