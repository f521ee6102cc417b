/*
 * Derives an AES key from password bytes and passes each whole byte array through a Cipher in a
 * single doFinal call. encrypt and decrypt both go through apply, so a value comes back only when
 * decrypt gets the key that getKey made from the same password bytes.
 */
package com.dordevo.sdk.unity;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the user lists that PersistentService keeps. The key is the SHA-256 digest of
 * the password, so any password length gives a valid key.
 */
public class Encryptor {
  private static final String ALGORITHM = "AES";

  public static Key getKey(byte[] password) throws GeneralSecurityException {
    // SHA-256 always gives 32 bytes, so the key is a 256-bit AES key for a password of any length.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(password);
    return new SecretKeySpec(digest, ALGORITHM);
  }

  public static byte[] encrypt(byte[] plain, Key key) throws GeneralSecurityException {
    return apply(Cipher.ENCRYPT_MODE, plain, key);
  }

  public static byte[] decrypt(byte[] cipherText, Key key) throws GeneralSecurityException {
    return apply(Cipher.DECRYPT_MODE, cipherText, key);
  }

  private static byte[] apply(int mode, byte[] input, Key key) throws GeneralSecurityException {
    // Only the algorithm name is given, so the provider's defaults fix the mode and padding.
    // UserListTest relies on the same text and key giving the same bytes every time.
    Cipher cipher = Cipher.getInstance(ALGORITHM);
    cipher.init(mode, key);
    return cipher.doFinal(input);
  }
}
