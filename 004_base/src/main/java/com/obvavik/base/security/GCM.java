package com.obvavik.base.security;

import com.obvavik.common.util.BinaryFormat;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Authenticated encryption of short strings with AES-GCM, using a key of the {@link KeyStorage}.
 *
 * <p>A token is the 12-byte IV followed by the cipher text and its 128-bit tag.
 */
public final class GCM {

  /**
   * 12 bytes is the usual GCM IV size. A fresh random IV is needed for each token, because reusing
   * an IV with the same key breaks GCM.
   */
  private static final int IV_LENGTH = 12;

  private static final int TAG_BITS = 128;

  private static final SecureRandom RANDOM = new SecureRandom();

  private GCM() {
  }

  /**
   * Encrypts the text.
   *
   * @param keyAlias the alias of the AES key in the key storage
   * @param plain    the text to encrypt
   * @param format   how to encode the token
   * @return the token
   * @throws IllegalStateException if the key or the cipher is unavailable
   */
  public static String encryptSilently(String keyAlias, String plain, BinaryFormat format) {
    try {
      byte[] iv = new byte[IV_LENGTH];
      RANDOM.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, KeyStorage.getInstance().getSecretKey(keyAlias, KeyStorage.KeyType.AES),
          new GCMParameterSpec(TAG_BITS, iv));
      byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
      // The token layout is IV, then cipher text with the tag. A 5-byte UTF-8 text gives 12 + 5 +
      // 16 = 33 bytes before encoding.
      return format.encode(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
    } catch (GeneralSecurityException ex) {
      // Encryption failures throw; decryption failures return null.
      throw new IllegalStateException("Unable to encrypt with key " + keyAlias, ex);
    }
  }

  /**
   * Decrypts a token made by {@link #encryptSilently(String, String, BinaryFormat)}.
   *
   * @return the text, or <code>null</code> if the token is malformed, altered or made with another key
   */
  public static @Nullable String decryptSilently(String keyAlias, String token, BinaryFormat format) {
    try {
      byte[] data = format.decode(token);
      // At least 12 + 16 = 28 bytes are needed to hold the IV and the tag. Anything shorter is
      // rejected before the cipher is used.
      if (data.length < IV_LENGTH + TAG_BITS / 8) return null;
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, KeyStorage.getInstance().getSecretKey(keyAlias, KeyStorage.KeyType.AES),
          new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
      // doFinal checks the tag. An altered token or a different key raises a
      // GeneralSecurityException, which gives null.
      return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException ex) {
      LoggerFactory.getLogger(GCM.class).debug("Unable to decrypt token: {}", ex.getMessage());
      return null;
    }
  }

}
