/*
 * Stand-in for the device keystore: an in-memory "AndroidKeyStore" JCA provider. Its AES key
 * generator reads the alias from KeyGenParameterSpec and hands the key work to the JDK.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Keys sit in one static map that every Store and Generator shares, so a key stays for later tests
 * until it is deleted.
 */
public final class KeyStoreStandIn extends Provider {
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeyStoreStandIn());
    }

    public KeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * This stub gives null, while AndroidKeyStore gives the entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private final KeyGenerator aes;

        public Generator() throws Exception { aes = KeyGenerator.getInstance("AES", "SunJCE"); }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the alias is read from the spec. The key is always 256 bits, and the spec's
            // purposes, block modes and paddings are not enforced. The key is a plain JDK key
            // whose getEncoded returns its bytes, unlike an AndroidKeyStore key, which gives null.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            aes.init(256, random);
        }
        @Override protected void engineInit(SecureRandom random) { aes.init(256, random); }
        @Override protected void engineInit(int keySize, SecureRandom random) { aes.init(keySize, random); }
        @Override protected SecretKey engineGenerateKey() {
            SecretKey key = aes.generateKey();
            if (alias != null) KEYS.put(alias, key);
            return key;
        }
    }
}
