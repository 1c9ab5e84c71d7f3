package com.obvavik.base.mfa.webauthn;

import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.KeyStorage;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.yubico.webauthn.data.AuthenticatorAssertionResponse;
import com.yubico.webauthn.data.AuthenticatorAttachment;
import com.yubico.webauthn.data.AuthenticatorAttestationResponse;
import com.yubico.webauthn.data.AuthenticatorTransport;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.ClientAssertionExtensionOutputs;
import com.yubico.webauthn.data.ClientRegistrationExtensionOutputs;
import com.yubico.webauthn.data.PublicKeyCredential;
import com.yubico.webauthn.data.RelyingPartyIdentity;
import com.yubico.webauthn.data.UserIdentity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class with methods to communicate and parse data from/to JSON
 */
public final class WebAuthn {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebAuthn.class);

  /**
   * Name of the key to retrieve of the keystore
   */
  private static final String KEY_ALIAS = "webauthn-id";

  /**
   * Length of a handle
   */
  private static final int HANDLE_LENGTH = 16;

  /**
   * Cached IV. Used by the AES cipher to generate the handle.
   */
  private static @Nullable IvParameterSpec cachedIv = null;

  private WebAuthn() { }

  /**
   * Returns the relying party identity. For the purpose of the default
   * ObvaVik implementation, the ID will be based on the website
   * address and the name ObvaVik.
   *
   * @return The RP identity for ObvaVik
   */
  public static RelyingPartyIdentity getRelyingPartyIdentity() {
    // The RP ID is the website address, while getOrigins uses the base URL. Both come from
    // GlobalSettings and change with it.
    return RelyingPartyIdentity.builder()
                               .id(GlobalSettings.getWebsiteAddress())
                               .name("ObvaVik")
                               .build();
  }

  /**
   * Returns the set of origin URL associated to ObvaVik.
   *
   * @return the allowed origins.
   */
  public static Set<String> getOrigins() {
    return Set.of(GlobalSettings.getBaseUrl());
  }

  /**
   * Converts the specified member to a user identity. The user's handle is unique and different
   * from its member ID.
   *
   * @param member A member
   * @return the user identity
   * @throws UnavailableCryptoException If we cannot generate a handle for the member
   */
  public static UserIdentity toUserIdentity(Member member) throws UnavailableCryptoException {
    return UserIdentity.builder()
                       .name(member.getUsername())
                       .displayName(MemberRule.getFullName(member))
                       .id(toHandle(member.getId()))
                       .build();
  }

  /**
   * Parses the http response by the authenticator in result of registration to transform it
   * to the library object.
   *
   * @param credentialJson The credential JSON
   * @return the public key credential
   * @throws InvalidPKCResponseException If the JSON is not compatible PublicKeyCredential
   */
  public static PublicKeyCredential<AuthenticatorAttestationResponse, ClientRegistrationExtensionOutputs> parseRegistrationResponseJson(
      String credentialJson) throws InvalidPKCResponseException {
    try {
      return PublicKeyCredential.parseRegistrationResponseJson(credentialJson);
    } catch (IOException ex) {
      // The parse cause is only logged; the thrown exception carries the message alone.
      LOGGER.error("Unable to parse JSON for PublicKeyCredential registration", ex);
      throw new InvalidPKCResponseException("Unable to parse JSON for PublicKeyCredential registration");
    }
  }

  /**
   * Parses the http response of a credential previously registered transforming it to the library object.
   *
   * @param credentialJson The credential JSON
   * @return the assertion response
   * @throws InvalidPKCResponseException If the JSON is not compatible with PublicKeyCredential
   */
  public static PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs> parseAssertionResponseJson(
      String credentialJson) throws InvalidPKCResponseException {

    try {
      return PublicKeyCredential.parseAssertionResponseJson(credentialJson);
    } catch (IOException ex) {
      LOGGER.error("Unable to parse JSON for PublicKeyCredential assertion", ex);
      throw new InvalidPKCResponseException("Unable to parse JSON for PublicKeyCredential assertion");
    }
  }

  /**
   * Retrieve the credential ID of the specified authenticator (main identifier of the library).
   *
   * @param authenticator A non-null authenticator
   * @return a byte array for the credential
   */
  public static ByteArray getCredentialId(Authenticator authenticator) {
    // A missing credential ID becomes an empty ByteArray, so callers never get null.
    return new ByteArray(authenticator.getCredentialId() != null ? authenticator.getCredentialId() : new byte[0]);
  }

  /**
   * Sets the credential ID of the specified authenticator (main identifier of the library).
   *
   * @param authenticator A non-null authenticator
   * @param credentialId The credential Id
   */
  public static void setCredentialId(Authenticator authenticator, ByteArray credentialId) {
    authenticator.setCredentialId(credentialId.getBytes());
  }

  /**
   * Returns the set of the authenticator transports stored as a parameter of the authenticator.
   * Otherwise, an empty set is returned.
   *
   * @param authenticator A non-null authenticator
   * @return the transports
   */
  public static Set<AuthenticatorTransport> getTransports(Authenticator authenticator) {
    String rawValue = authenticator.getParameter("transports");
    if (rawValue == null) return Collections.emptySet();
    // Empty segments, for example from "usb,,nfc" or a trailing comma, are dropped before
    // conversion.
    return Arrays.stream(Strings.split(rawValue, ','))
                 .filter(t -> !t.isEmpty())
                 .map(AuthenticatorTransport::of)
                 .collect(Collectors.toSet());
  }

  /**
   * Returns the list of hints associated to the authenticator object. Cannot be null.
   *
   * @param authenticator A non-null authenticator
   * @return the list of hints (as a String array).
   */
  public static String[] getHints(Authenticator authenticator) {
    final String hints = authenticator.getParameter("hints");
    // An empty or absent parameter gives an empty array, never null.
    if (hints == null || hints.isEmpty()) return new String[0];
    return hints.split(",");
  }

  /**
   * Returns the attachment (if specified) for the specified authenticator. If no attachment
   * was specified or it does not match a known attachment, this will return null.
   *
   * @param authenticator A non-null authenticator
   * @return the attachment or null if not specified
   */
  public static @Nullable AuthenticatorAttachment getAttachment(Authenticator authenticator) {
    String rawValue = authenticator.getParameter("attachment");
    if (rawValue == null) return null;
    // The stored value must match the attachment's value exactly, including case. Unknown values
    // give null.
    for (AuthenticatorAttachment attachment : AuthenticatorAttachment.values()) {
      if (attachment.getValue().equals(rawValue)) {
        return attachment;
      }
    }
    return null;
  }

  /**
   * Sets the transports for the specified authenticator to the provided set. If null, nothing happens.
   *
   * @param authenticator A non-null authenticator
   * @param transports A set of transports
   */
  public static void setTransports(Authenticator authenticator, @Nullable Set<AuthenticatorTransport> transports) {
    // A null set leaves any stored transports unchanged, whereas an empty set stores an empty
    // string.
    if (transports == null) return;
    final String value = transports.stream().map(AuthenticatorTransport::getId).collect(Collectors.joining(","));
    authenticator.putParameter("transports", value);
  }

  /**
   * Returns a default display name for the credential being created to help the member to easily
   * pick which to authenticator to use.
   *
   * @param credential The credential
   * @return the name
   */
  public static String toName(PublicKeyCredential<AuthenticatorAttestationResponse, ClientRegistrationExtensionOutputs> credential) {
    // The checks run in order of precedence, so a credential reporting both USB and NFC is named
    // as a USB key.
    Set<AuthenticatorTransport> transports = credential.getResponse().getTransports();
    if (transports == null) return "Webauthn authenticator";
    if (transports.contains(AuthenticatorTransport.USB))
      return "USB security key";
    if (transports.contains(AuthenticatorTransport.NFC))
      return "NFC-enabled security key";
    if (transports.contains(AuthenticatorTransport.BLE))
      return "Bluetooth-enabled authenticator";
    if (transports.contains(AuthenticatorTransport.INTERNAL)) {
      Optional<AuthenticatorAttachment> attachment = credential.getAuthenticatorAttachment();
      if (attachment.orElse(null) == AuthenticatorAttachment.PLATFORM)
        return "Built-in device authenticator";
      if (attachment.orElse(null) == AuthenticatorAttachment.CROSS_PLATFORM)
        return "External device authenticator";
      return "Internal device authenticator";
    }
    return "Unknown authenticator";
  }

  /**
   * Returns a unique identifier for the given user. The handle is generated by applying an AES
   * cipher to the member ID.
   *
   * @param memberId A member
   * @return a user identifier
   * @throws UnavailableCryptoException If the crypto operation failed or the keystore is not available
   */
  public static ByteArray toHandle(long memberId) throws UnavailableCryptoException {
    try {
      byte[] bytes = longToBytes(memberId);
      // The same member ID always yields the same handle because the key and IV are fixed. This
      // lets toMemberId reverse it without any stored mapping.
      byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE).doFinal(bytes);
      return new ByteArray(encrypted);
    } catch (GeneralSecurityException ex) {
      throw new UnavailableCryptoException("Unable to generate handle for member",  ex);
    }
  }

  /**
   * Retrieves a member ID from a handle which is a 16-bytes array generated
   * by the cipher. Returns -1 if the provided handle is invalid.
   *
   * @param handle The handle
   * @return the member ID
   * @throws UnavailableCryptoException If the crypto operation failed
   */
  public static long toMemberId(ByteArray handle) throws UnavailableCryptoException {
    // Only a single AES block can be a handle, so other lengths return -1 without touching the
    // keystore or cipher.
    if (handle.size() != HANDLE_LENGTH) return -1;
    try {
      Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
      byte[] decrypted = cipher.doFinal(handle.getBytes());
      return bytesToLong(decrypted);
    } catch (GeneralSecurityException ex) {
      throw new UnavailableCryptoException("Unable retrieve member ID from handle",  ex);
    }
  }

  /**
   * A new Cipher is created for each call, so no cipher instance is shared between threads.
   */
  private static Cipher getCipher(int opmode) throws GeneralSecurityException {
    // Changing the key under this alias, or the website address that derives the IV, changes every
    // handle. Handles already given to authenticators would then no longer decode to their
    // members.
    SecretKey key = KeyStorage.getInstance().getSecretKey(KEY_ALIAS, KeyStorage.KeyType.AES);
    IvParameterSpec iv = getCachedIv();
    // NoPadding requires the input to be a multiple of 16 bytes. longToBytes and the length check
    // in toMemberId guarantee this for both directions.
    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
    cipher.init(opmode, key, iv);
    return cipher;
  }

  /**
   * The unsynchronised lazy init can run generateIv more than once under concurrency. It is
   * harmless because each run derives the same value from the website address.
   */
  private static IvParameterSpec getCachedIv() throws NoSuchAlgorithmException {
    IvParameterSpec localIv = cachedIv;
    if (localIv == null) {
      localIv = generateIv();
      cachedIv = localIv;
    }
    return localIv;
  }

  /**
   * Derives the IV from the first 16 bytes of the SHA-256 digest of the website address.
   */
  private static IvParameterSpec generateIv() throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    byte[] text = GlobalSettings.getWebsiteAddress().getBytes(StandardCharsets.UTF_8);
    md.update(text, 0, text.length);
    byte[] keyBytes = md.digest();
    // SHA-256 gives 32 bytes and only the first 16 are used, as AES-CBC needs a 16-byte IV.
    return new IvParameterSpec(keyBytes, 0, 16);
  }

  /**
   * Writes the ID into the last 8 bytes after 8 zero bytes, giving exactly one AES block of 16
   * bytes, since the cipher uses NoPadding. For example, 42 becomes fifteen 0x00 bytes followed by
   * 0x2A.
   */
  static byte[] longToBytes(long value) {
    return ByteBuffer.allocate(16).putLong(0L).putLong(value).array();
  }

  /**
   * Inverse of longToBytes. Any input that is not 16 bytes long, or whose first 8 bytes are not
   * all zero, yields -1. A handle decrypted with the wrong key therefore almost always maps to -1
   * rather than to another member.
   */
  static long bytesToLong(byte[] bytes) {
    if (bytes.length != 16) return -1L;
    final long first = ByteBuffer.wrap(bytes, 0, 8).getLong();
    final long last = ByteBuffer.wrap(bytes, 8, 8).getLong();
    return first == 0L ? last : -1L;
  }

}
