/*
 * Tests WebAuthn as a second factor with a software P-256 key. @BeforeAll makes the member and key
 * and inserts a verified authenticator holding the key's COSE bytes, a fixed credential id and a
 * transports parameter. It also inserts an unverified row, which lookups by username must leave
 * out. assertion builds the JSON a browser would post for the challenge options, signed with the
 * key it is given. The tests then run the JSON log-in flow, the PSCredentialRepository lookups and
 * WebAuthn's relying party, origin and parse helpers.
 */
package com.obvavik.base.mfa.webauthn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.testing.Browser;
import com.obvavik.testing.TestWebApp;
import com.yubico.webauthn.RegisteredCredential;
import com.yubico.webauthn.data.AuthenticatorTransport;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * WebAuthn as a second factor, with a software authenticator (an EC key) in place of a
 * device.
 */
class WebAuthnTest {

  private static final ObjectMapper JSON = new ObjectMapper();
  /**
   * Used as the stored credential_id, as the id that allowCredentials is expected to list, and as
   * id and rawId in each assertion.
   */
  private static final byte[] CREDENTIAL = "credential-38-id".getBytes(StandardCharsets.UTF_8);
  private static long member;
  private static KeyPair key;

  @BeforeAll
  static void authenticator() throws Exception {
    member = TestWebApp.member("webauthn38", "secret-webauthn38");
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    key = generator.generateKeyPair();
    try (Database db = Database.open()) {
      String insert = "INSERT INTO authenticator (member_id, public_id, type, name, credential_id, public_key, verified, parameters, created)"
          + " VALUES (?, ?, 'webauthn', 'Key', ?, ?, ?, 'transports=usb,,nfc', CURRENT_TIMESTAMP)";
      db.execute(insert, member, "webauthn38-key", CREDENTIAL, cose((ECPublicKey) key.getPublic()), true);
      // The unverified row has a one-byte public key and must not appear among the member's
      // credential ids.
      db.execute(insert, member, "webauthn38-pending", "pending-38".getBytes(StandardCharsets.UTF_8), new byte[] { 1 }, false);
    }
  }

  /** @return the COSE form (CBOR) of an ES256 public key */
  private static byte[] cose(ECPublicKey pub) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // x and y are each written as exactly 32 bytes, after fixed header bytes.
    out.writeBytes(new byte[] { (byte) 0xA5, 0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21, 0x58, 0x20 });
    out.writeBytes(unsigned32(pub.getW().getAffineX()));
    out.writeBytes(new byte[] { 0x22, 0x58, 0x20 });
    out.writeBytes(unsigned32(pub.getW().getAffineY()));
    return out.toByteArray();
  }

  private static byte[] unsigned32(BigInteger n) {
    // toByteArray can give 33 bytes (a leading zero sign byte) or fewer than 32 bytes. The value
    // is right-aligned into 32 bytes: with 33 bytes the first byte is dropped, and with 31 bytes
    // out[0] stays 0 and the rest fill out[1..31].
    byte[] b = n.toByteArray();
    byte[] out = new byte[32];
    int len = Math.min(b.length, 32);
    System.arraycopy(b, b.length - len, out, 32 - len, len);
    return out;
  }

  private static String b64(byte[] bytes) {
    // URL-safe Base64 without padding, the form used for every binary field in the assertion JSON.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /** @return the assertion of the options by the key, as the browser sends it */
  private static String assertion(JsonNode options, KeyPair signer) throws Exception {
    // The challenge is copied from the options, and the origin is the first one WebAuthn accepts.
    byte[] clientData = JSON.writeValueAsBytes(JSON.createObjectNode().put("type", "webauthn.get")
        .put("challenge", options.get("challenge").asText()).put("origin", WebAuthn.getOrigins().iterator().next())
        .put("crossOrigin", false));
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    // 37 bytes: the 32-byte SHA-256 of the rpId, one byte 0x05 and the 4-byte int 1.
    byte[] authData = ByteBuffer.allocate(37).put(sha.digest(options.get("rpId").asText().getBytes(StandardCharsets.UTF_8)))
        .put((byte) 0x05).putInt(1).array();
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initSign(signer.getPrivate());
    // The signature covers the authenticator data followed by the SHA-256 of the client data JSON.
    // digest resets the MessageDigest, so reusing sha here is correct.
    signature.update(authData);
    signature.update(sha.digest(clientData));
    ObjectNode response = JSON.createObjectNode().put("authenticatorData", b64(authData))
        .put("clientDataJSON", b64(clientData)).put("signature", b64(signature.sign()))
        .put("userHandle", WebAuthn.toHandle(member).getBase64Url());
    ObjectNode credential = JSON.createObjectNode().put("type", "public-key").put("id", b64(CREDENTIAL))
        .put("rawId", b64(CREDENTIAL)).putPOJO("clientExtensionResults", Map.of());
    return JSON.writeValueAsString(credential.set("response", response));
  }

  @Test
  void assertionCompletesTheLogIn() throws Exception {
    Browser browser = new Browser();
    // Asks for JSON so every reply below can be parsed with the ObjectMapper.
    browser.headers.put("Accept", "application/json");
    JsonNode login = JSON.readTree(browser.send("POST", Browser.AUTHENTICATE, "action", "login", "login-username", "webauthn38",
        "login-password", "secret-webauthn38", "authenticator", "webauthn38-key").body());
    assertEquals("challenge", login.get("status").asText(), login.toString());
    String id = login.at("/challenge/id").asText();
    // The options arrive as a JSON string inside the JSON reply, so they are parsed a second time
    // before publicKey is taken.
    JsonNode options = JSON.readTree(login.at("/challenge/webauthn/options").asText()).get("publicKey");
    assertEquals(b64(CREDENTIAL), options.at("/allowCredentials/0/id").asText(), options.toString());
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    // Signed with a fresh key unrelated to the stored one, so the signature check must fail. The
    // real key then succeeds, and posting the same assertion again fails.
    String forged = assertion(options, generator.generateKeyPair());
    JsonNode failed = JSON.readTree(browser.send("POST", Browser.AUTHENTICATE, "action", "challenge", "challenge", id, "code", forged).body());
    assertEquals("failed", failed.get("status").asText());
    String signed = assertion(options, key);
    JsonNode done = JSON.readTree(browser.send("POST", Browser.AUTHENTICATE, "action", "challenge", "challenge", id, "code", signed).body());
    assertEquals("success", done.get("status").asText(), done.toString());
    JsonNode again = JSON.readTree(browser.send("POST", Browser.AUTHENTICATE, "action", "challenge", "challenge", id, "code", signed).body());
    assertEquals("failed", again.get("status").asText());
  }

  @Test
  void userHandlesAndCredentialsMapToMembers() throws Exception {
    try (Database db = Database.open()) {
      PSCredentialRepository repository = new PSCredentialRepository(db);
      ByteArray handle = repository.getUserHandleForUsername("webauthn38").orElseThrow();
      // A handle is 16 bytes and toMemberId turns it back into the member id. Flipping one bit
      // gives no username, and an 8-byte all-zero handle gives -1.
      assertEquals(16, handle.size());
      assertEquals(member, WebAuthn.toMemberId(handle));
      assertEquals(Optional.of("webauthn38"), repository.getUsernameForUserHandle(handle));
      byte[] altered = handle.getBytes();
      altered[0] ^= 1;
      assertEquals(Optional.empty(), repository.getUsernameForUserHandle(new ByteArray(altered)));
      assertEquals(-1, WebAuthn.toMemberId(new ByteArray(new byte[8])));
      assertEquals(Optional.empty(), repository.getUserHandleForUsername("nobody38"));
      Set<PublicKeyCredentialDescriptor> ids = repository.getCredentialIdsForUsername("webauthn38");
      assertEquals(1, ids.size(), "verified WebAuthn keys only");
      PublicKeyCredentialDescriptor only = ids.iterator().next();
      assertEquals(new ByteArray(CREDENTIAL), only.getId());
      assertEquals(Optional.of(Set.of(AuthenticatorTransport.USB, AuthenticatorTransport.NFC)), only.getTransports());
      RegisteredCredential found = repository.lookup(new ByteArray(CREDENTIAL), handle).orElseThrow();
      assertEquals(new ByteArray(cose((ECPublicKey) key.getPublic())), found.getPublicKeyCose());
      // The credential is bound to its member: the same id with another member's handle finds
      // nothing.
      assertEquals(Optional.empty(), repository.lookup(new ByteArray(CREDENTIAL), WebAuthn.toHandle(member + 1)));
      assertEquals(handle, repository.lookupAll(new ByteArray(CREDENTIAL)).iterator().next().getUserHandle());
    }
  }

  @Test
  void relyingPartyAndBadCredentialJson() {
    // The relying party is named ObvaVik with the website address as its id, and the base URL is
    // the only accepted origin.
    assertEquals("ObvaVik", WebAuthn.getRelyingPartyIdentity().getName());
    assertEquals(GlobalSettings.getWebsiteAddress(), WebAuthn.getRelyingPartyIdentity().getId());
    assertEquals(Set.of(GlobalSettings.getBaseUrl()), WebAuthn.getOrigins());
    // An empty object, text that is not JSON, and an object holding only the type each throw
    // InvalidPKCResponseException.
    assertThrows(InvalidPKCResponseException.class, () -> WebAuthn.parseRegistrationResponseJson("{}"));
    assertThrows(InvalidPKCResponseException.class, () -> WebAuthn.parseAssertionResponseJson("not json"));
    assertThrows(InvalidPKCResponseException.class, () -> WebAuthn.parseAssertionResponseJson("{\"type\":\"public-key\"}"));
  }

}
