// Stands in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks: an in-memory
// KeyStore of secret keys and an AES KeyGenerator driven by KeyGenParameterSpec.
package com.mirirex.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** Shared by every KeyStore instance, as the device keystore is. */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory AndroidKeyStore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Adds this provider unless this same class already is; replaces one from another class loader. */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == AndroidKeyStoreProvider.class) return;
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new UnsupportedOperationException("load takes no stream");
        }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }
        @Override public void engineSetEntry(String alias, KeyStore.Entry entry,
                KeyStore.ProtectionParameter p) throws KeyStoreException {
            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                throw new KeyStoreException("secret keys only");
            }
            KEYS.put(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey());
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("secret keys only");
            KEYS.put(alias, (SecretKey) key);
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
        }
        @Override public int engineSize() { return KEYS.size(); }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw unsupported();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw unsupported(); }
        @Override public Certificate engineGetCertificate(String alias) { throw unsupported(); }
        @Override public Date engineGetCreationDate(String alias) { throw unsupported(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw unsupported();
        }
        /**
         * These throw for every alias, where Android's keystore answers, for example reporting an
         * existing key alias as a key entry.
         */
        @Override public boolean engineIsKeyEntry(String alias) { throw unsupported(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw unsupported(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw unsupported(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw unsupported(); }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits;
        private SecureRandom random;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            // Only the alias and key size are read. Purposes, block modes and padding in the spec
            // are ignored, whereas Android's keystore enforces them when the key is used.
            alias = spec.getKeystoreAlias();
            bits = spec.getKeySize() > 0 ? spec.getKeySize() : 128;  // Android's AES default
            this.random = random != null ? random : new SecureRandom();
        }
        @Override protected void engineInit(SecureRandom random) { throw unsupported(); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw unsupported(); }

        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialized");
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            // A SecretKeySpec returns its raw bytes from getEncoded. Keys in Android's keystore
            // stay inside it and give null there.
            SecretKey key = new SecretKeySpec(raw, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not supported by the AndroidKeyStore stand-in");
    }
}
