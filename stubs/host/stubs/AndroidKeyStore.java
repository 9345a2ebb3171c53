/*
 * Stand-in for the phone's AndroidKeyStore JCA provider, which Robolectric's JVM lacks. Registered
 * under that name by the host part and the tests. It keeps real AES secret keys in memory under the
 * alias of the KeyGenParameterSpec they were generated with; only what DeviceSecrets calls works.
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

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  private AndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "Stand-in for the phone's key store");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new Store();
      }
    });
    putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new Generator();
      }
    });
  }

  /** Registers a fresh provider with an empty key store, replacing an earlier one. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    KEYS.clear();
    Security.addProvider(new AndroidKeyStore());
  }

  private static final class Generator extends KeyGeneratorSpi {
    private String alias;

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(int size, SecureRandom random) {
      throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      // Every key has 32 random bytes, whatever key size or other settings the KeyGenParameterSpec
      // carries.
      byte[] key = new byte[32];
      new SecureRandom().nextBytes(key);
      // The raw key is kept in memory and its bytes are readable through getEncoded, unlike a real
      // AndroidKeyStore key, whose material does not leave the store.
      SecretKey secret = new SecretKeySpec(key, "AES");
      KEYS.put(alias, secret);
      return secret;
    }
  }

  private static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      // The real AndroidKeyStore accepts imported keys through setEntry with KeyProtection, but
      // this stub refuses every import.
      throw new UnsupportedOperationException("keys are made by the KeyGenerator");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException("keys are made by the KeyGenerator");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificate) {
      throw new UnsupportedOperationException("no certificates");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("kept in memory");
    }
  }
}
