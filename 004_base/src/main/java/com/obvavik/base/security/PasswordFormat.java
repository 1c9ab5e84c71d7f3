package com.obvavik.base.security;

import com.obvavik.common.util.BinaryFormat;

import java.security.SecureRandom;

/**
 * Base for the formats of stored passwords, which take the form "code$salt$hash".
 */
public abstract class PasswordFormat {

  /**
   * One shared generator for all salts. SecureRandom is thread-safe.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private final int saltLength;

  private final BinaryFormat encoding;

  /**
   * @param saltLength the number of random bytes in a new salt
   * @param base64     whether salt and hash are written in Base64 (URL-safe) rather than hex
   */
  protected PasswordFormat(int saltLength, boolean base64) {
    this.saltLength = saltLength;
    // Salt and hash in the stored form use this same encoding. generateHash(String, String)
    // decodes the salt with it, so it must match how existing passwords were written.
    this.encoding = base64 ? BinaryFormat.BASE_64_URL : BinaryFormat.HEX;
  }

  /**
   * @param entered the password entered by the user
   * @param stored  the stored form "code$salt$hash"
   * @return whether the password matches
   */
  public abstract boolean check(String entered, String stored);

  /**
   * @return the raw hash of the password with the given salt
   */
  public abstract byte[] generateHash(String password, byte[] salt);

  /**
   * @return the stored form "code$salt$hash"
   */
  abstract String format(byte[] salt, byte[] hash);

  /**
   * @param password    the password
   * @param encodedSalt the salt as written in the stored form
   * @return the hash as written in the stored form
   */
  public String generateHash(String password, String encodedSalt) {
    return asString(generateHash(password, this.encoding.decode(encodedSalt)));
  }

  /**
   * @return the stored form of the password, with a new random salt
   */
  public String hash(String password) {
    // For example saltLength 16 gives 16 random bytes. A fresh salt on every call means the same
    // password never gives the same stored form twice.
    byte[] salt = new byte[this.saltLength];
    RANDOM.nextBytes(salt);
    return format(salt, generateHash(password, salt));
  }

  /**
   * @return the bytes as written in the stored form
   */
  protected String asString(byte[] bytes) {
    return this.encoding.encode(bytes);
  }

  /**
   * @return a readable name of the algorithm and its parameters
   */
  @Override
  public abstract String toString();

}
