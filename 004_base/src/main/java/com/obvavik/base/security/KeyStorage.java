package com.obvavik.base.security;

import com.obvavik.common.properties.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.LoggerFactory;

/**
 * Named secret keys, kept in the private state folder of the web application
 * ({@code WEB-INF/state/keys/<alias>.<type>.key}) and created on first use.
 */
public final class KeyStorage {

  /**
   * The kinds of secret key.
   */
  public enum KeyType {
    /**
     * 256 bits give 32 raw bytes, stored as 44 Base64 characters.
     */
    AES("AES", 256);

    private final String algorithm;
    private final int bits;

    KeyType(String algorithm, int bits) {
      this.algorithm = algorithm;
      this.bits = bits;
    }
  }

  private static final KeyStorage INSTANCE = new KeyStorage();

  private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

  private KeyStorage() {
  }

  public static KeyStorage getInstance() {
    return INSTANCE;
  }

  /**
   * Returns the secret key with this alias, generating and storing it if it does not exist yet.
   *
   * @param alias the name of the key (letters, digits and dashes)
   * @param type  the type of key
   * @return the key
   * @throws GeneralSecurityException if the alias is invalid or the key cannot be read or written
   */
  public SecretKey getSecretKey(String alias, KeyType type) throws GeneralSecurityException {
    // Only letters, digits and dashes, at least one, so the alias can hold no slash or dot and the
    // file name always stays inside the keys folder.
    if (!alias.matches("[a-zA-Z0-9-]+")) throw new KeyStoreException("Invalid key alias: " + alias);
    // For example alias "unsubscribe-gcm" with AES gives the file "unsubscribe-gcm.aes.key".
    String name = alias + "." + type.name().toLowerCase() + ".key";
    // Lock-free fast path for keys already cached.
    SecretKey key = this.keys.get(name);
    if (key != null) return key;
    synchronized (this) {
      // Checked again under the lock so that two threads asking for a new key do not both generate
      // one and write its file.
      key = this.keys.get(name);
      if (key != null) return key;
      Path file = folder().resolve(name);
      try {
        byte[] raw;
        if (Files.exists(file)) {
          // Trimming drops a trailing newline. Invalid Base64 throws IllegalArgumentException,
          // which is reported below as a KeyStoreException.
          raw = Base64.getDecoder().decode(Files.readString(file, StandardCharsets.US_ASCII).trim());
        } else {
          KeyGenerator generator = KeyGenerator.getInstance(type.algorithm);
          generator.init(type.bits);
          raw = generator.generateKey().getEncoded();
          // The file is written before the key is cached. If writing fails, nothing is cached and
          // the next call tries again.
          writePrivate(file, Base64.getEncoder().encodeToString(raw));
          LoggerFactory.getLogger(KeyStorage.class).info("Created secret key {}", file);
        }
        key = new SecretKeySpec(raw, type.algorithm);
      } catch (IOException | IllegalArgumentException ex) {
        throw new KeyStoreException("Unable to load key " + name, ex);
      }
      this.keys.put(name, key);
      return key;
    }
  }

  /**
   * @return the folder holding the keys
   */
  static Path folder() {
    return Path.of(Settings.getContextPath(), "WEB-INF", "state", "keys");
  }

  /**
   * Writes a file readable by its owner only, where the file system allows it.
   */
  static void writePrivate(Path file, String content) throws IOException {
    Files.createDirectories(file.getParent());
    // The content goes to a temporary file in the same folder and is moved into place, so a reader
    // never sees a half-written key.
    Path tmp = Files.createTempFile(file.getParent(), "key", ".tmp");
    try {
      // Permissions are narrowed before any content is written.
      Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"));
    } catch (UnsupportedOperationException ex) {
      // not a POSIX file system
    }
    Files.writeString(tmp, content, StandardCharsets.US_ASCII);
    // Without REPLACE_EXISTING this throws if the key file already exists, so an existing key is
    // never overwritten.
    Files.move(tmp, file);
  }

}
