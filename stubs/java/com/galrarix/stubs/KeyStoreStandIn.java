/*
 * STAND-IN for the device's "AndroidKeyStore" (hardware-backed key storage): Robolectric has no such JCA
 * provider. A provider of the same name with a KeyStore that lists its keys and a KeyGenerator for AES
 * that takes a KeyGenParameterSpec and keeps the key under the spec's alias, all in memory for this
 * process. The keys are plain AES keys, so the platform's Cipher (AES/GCM) uses them. Runs and tests
 * register it under Robolectric with KeyStoreStandIn.install().
 */
package com.galrarix.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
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

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreStandIn extends Provider {
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    /** Registers the provider (again, for this Robolectric sandbox); keys made before stay. */
    public static synchronized void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStoreStandIn());
    }

    KeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Store(); } });
        putService(new Service(this, "KeyGenerator", "AES", Gen.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Gen(); } });
    }

    public static class Gen extends KeyGeneratorSpi {
        String alias; int bits = 256; SecureRandom rnd = new SecureRandom();
        @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(int bits, SecureRandom r) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) {
            KeyGenParameterSpec s = (KeyGenParameterSpec) p;
            alias = s.getKeystoreAlias(); if (s.getKeySize() > 0) bits = s.getKeySize();
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[bits / 8]; rnd.nextBytes(b);
            SecretKey k = new SecretKeySpec(b, "AES"); KEYS.put(alias, k); return k;
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String a, char[] pw) { return KEYS.get(a); }
        @Override public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) {
            SecretKey k = KEYS.get(a); return k == null ? null : new KeyStore.SecretKeyEntry(k); }
        @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
        @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public Date engineGetCreationDate(String a) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] pw, Certificate[] ch) { KEYS.put(a, (SecretKey) k); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] ch) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream o, char[] pw) {}
        @Override public void engineLoad(InputStream i, char[] pw) {}
    }
}
