/*
 * Stand-in for the phone's Android Keystore, which Robolectric lacks: a provider named
 * "AndroidKeyStore" whose AES KeyGenerator, initialised with a KeyGenParameterSpec, makes a real AES
 * key from the JDK and keeps it under the spec's alias, and whose KeyStore loads, gives and deletes
 * those keys. The host's side (the test setup) registers it with Security.addProvider; the app never does.
 */
package fr.si.mobile.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public class AndroidKeyStoreStub extends Provider {
    // Clés du « matériel », par alias.
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
        put("KeyGenerator.AES", Gen.class.getName());
        put("KeyStore.AndroidKeyStore", Store.class.getName());
    }

    public static class Gen extends KeyGeneratorSpi {
        String alias;
        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) {
            alias = ((KeyGenParameterSpec) p).getKeystoreAlias();
        }
        @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int size, SecureRandom r) { throw new UnsupportedOperationException(); }
        @Override protected SecretKey engineGenerateKey() {
            try {
                // The key is always a 256-bit software AES key, whatever size, purposes or
                // user-authentication rule the spec sets, so it can be used without any
                // authentication, unlike an Android Keystore key, which follows the spec and is
                // refused until the user authenticates. Its getEncoded also returns the key bytes,
                // where a Keystore key gives null.
                KeyGenerator g = KeyGenerator.getInstance("AES", "SunJCE"); g.init(256);
                SecretKey k = g.generateKey(); KEYS.put(alias, k); return k;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] pw) { }
        @Override public Key engineGetKey(String alias, char[] pw) { return KEYS.get(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        // Le reste n'est pas appelé par l'application.
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        @Override public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key k, char[] pw, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
        @Override public boolean engineContainsAlias(String alias) { throw new UnsupportedOperationException(); }
        @Override public int engineSize() { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream out, char[] pw) { throw new UnsupportedOperationException(); }
    }
}
