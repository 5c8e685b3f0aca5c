/*
 * Encrypts and decrypts strings with one AES-GCM key held in the Android keystore, creating the
 * key the first time it is needed. encrypt stores the IV the cipher generates, then a colon, then
 * the ciphertext with its tag, both in Base64, and decrypt splits that layout and reverses it with
 * the same key.
 */
package ru.bratator.zfilm;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Encrypts account session data with an AES-GCM key kept in the Android keystore. */
final class AccountSecrets {
  private static final String ALIAS = "zfilm-account-session-v1";

  /**
   * The method is synchronized so two threads that both find the alias missing cannot each
   * generate a key and replace the other's.
   */
  private static synchronized SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // An AndroidKeyStore instance must be loaded, here with no parameters, before aliases can be
    // queried.
    store.load(null);
    if (!store.containsAlias(ALIAS)) {
      var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      // The key is limited to GCM mode without padding, so both cipher transformations below must
      // stay "AES/GCM/NoPadding" or init will fail.
      generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey(ALIAS, null);
  }

  static String encrypt(String value) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied, so the provider makes a fresh one on each call, and getIV must be saved
    // with the output because decryption cannot work without it.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
        + ":"
        + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
  }

  static String decrypt(String value) throws Exception {
    // Base64 never contains a colon, so a limit of 2 splits exactly at the separator, and input
    // without one gives an empty string instead of throwing.
    String[] parts = value.split(":", 2);
    if (parts.length != 2) return "";
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit tag is checked in doFinal, so altered data or a different key throws instead of
    // returning wrong text.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
    return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }
}
