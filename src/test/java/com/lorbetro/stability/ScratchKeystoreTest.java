package com.lorbetro.stability;

import android.security.keystore.KeyGenParameterSpec;
import java.io.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import javax.crypto.*;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Before;

public class ScratchKeystoreTest extends CoreRulesTest {
    static final Map<String, Key> KEYS = new HashMap<>();
    public static class KS extends KeyStoreSpi {
        public Key engineGetKey(String a, char[] p) { return KEYS.get(a); }
        public Certificate[] engineGetCertificateChain(String a) { return null; }
        public Certificate engineGetCertificate(String a) { return null; }
        public Date engineGetCreationDate(String a) { return null; }
        public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) {}
        public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) {}
        public void engineSetCertificateEntry(String a, Certificate c) {}
        public void engineDeleteEntry(String a) { KEYS.remove(a); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
        public int engineSize() { return KEYS.size(); }
        public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
        public boolean engineIsCertificateEntry(String a) { return false; }
        public String engineGetCertificateAlias(Certificate c) { return null; }
        public void engineStore(OutputStream o, char[] p) {}
        public void engineLoad(InputStream i, char[] p) {}
        public void engineLoad(KeyStore.LoadStoreParameter p) {}
    }
    public static class KG extends KeyGeneratorSpi {
        String alias;
        protected void engineInit(SecureRandom r) {}
        protected void engineInit(AlgorithmParameterSpec s, SecureRandom r) { alias = ((KeyGenParameterSpec) s).getKeystoreAlias(); }
        protected void engineInit(int n, SecureRandom r) {}
        protected SecretKey engineGenerateKey() { byte[] b = new byte[32]; new SecureRandom().nextBytes(b); SecretKey k = new SecretKeySpec(b, "AES"); KEYS.put(alias, k); return k; }
    }
    @Before
    public void keystore() {
        if (Security.getProvider("AndroidKeyStore") != null) Security.removeProvider("AndroidKeyStore");
        Provider p = new Provider("AndroidKeyStore", "1.0", "scratch") {};
        p.put("KeyStore.AndroidKeyStore", KS.class.getName());
        p.put("KeyGenerator.AES", KG.class.getName());
        Security.addProvider(p);
    }
}
