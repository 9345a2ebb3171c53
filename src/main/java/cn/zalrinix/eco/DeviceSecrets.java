/*
 * Encrypts and decrypts short strings with an AES key held in the Android Keystore under the given
 * alias. seal creates the key on first use and returns the random IV and the GCM ciphertext as two
 * Base64 parts joined by a dot. open never creates a key, so a missing key raises an error instead
 * of quietly producing a new one that could not decrypt anything.
 */
package cn.zalrinix.eco;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM secrets protected by a non-exportable Android Keystore key. */
final class DeviceSecrets {
  private final String alias;

  DeviceSecrets(String alias) {
    this.alias = alias;
  }

  private static KeyStore store() throws Exception {
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    // The Keystore must be loaded before use, and this provider takes no stream.
    keys.load(null);
    return keys;
  }

  /**
   * Synchronized so two concurrent first seals cannot both generate a key and replace each
   * other's.
   */
  private synchronized SecretKey key(boolean create) throws Exception {
    SecretKey existing = (SecretKey) store().getKey(alias, null);
    if (existing != null) return existing;
    if (!create) throw new GeneralSecurityException("Missing device key");
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(alias,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
    return generator.generateKey();
  }

  /** @return iv + "." + ciphertext */
  String seal(String plain) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is given, so the cipher picks one; it is read back with getIV, and doFinal appends the
    // authentication tag to the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, key(true));
    return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + '.'
        + Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)),
            Base64.NO_WRAP);
  }

  String open(String sealed) throws Exception {
    // A limit of -1 keeps trailing empty parts, so "abc." still splits into two, while any extra
    // dot produces more than two parts and is rejected.
    String[] parts = sealed.split("\\.", -1);
    if (parts.length != 2) throw new GeneralSecurityException("Invalid device record");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(false),
        new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
    // doFinal throws if the tag does not verify, so altered or mismatched records fail instead of
    // returning garbage.
    return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }

  /** Deletes the hardware key, making any surviving sealed device record useless. */
  synchronized void deleteKey() throws Exception {
    store().deleteEntry(alias);
  }
}
