/*
 * Signs claim sets with JWTSigner and checks them with JWTVerifier, which must match the HMAC
 * signature, refuse expired tokens, and check the audience and issuer when they are given. Every
 * token is built from claims() and signed with KEY. It is then either verified unchanged,
 * expecting an equal claim set back, or altered one segment at a time through the base64url
 * helpers, expecting an exception of the type each assertion names.
 */
package com.obvavik.base.oauth.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.jwt.JWTException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * JWT signed with HMAC and verified with audience, issuer and expiry.
 */
class JWTTest {

  /**
   * The one key for both signing and verifying; a verifier built with any other key must refuse
   * the token.
   */
  private static final byte[] KEY = "a shared secret of thirty-two by".getBytes(StandardCharsets.UTF_8);

  /**
   * The expiry is in seconds since the epoch, so claims(60) lasts a minute and claims(0) expires
   * in the current second, which the verifier is expected to refuse.
   */
  private static JWTClaimSet claims(long expiresIn) {
    JWTClaimSet claims = new JWTClaimSet();
    claims.setIssuer("https://issuer.example/");
    claims.setAudience("client-35");
    claims.setSubject("member-35");
    claims.setIssuedAtToNow();
    claims.add(new JWTClaim(JWTClaim.Registered.exp, System.currentTimeMillis() / 1000 + expiresIn));
    // The escaped quotes check that strings survive the JSON round trip, since verify must return
    // a set equal to this one.
    claims.addClaim("name", "Ann \"Tester\"");
    claims.add(new JWTClaim("admin", false));
    return claims;
  }

  @Test
  void signedClaimsVerifyWithAudienceAndIssuer() throws Exception {
    JWTClaimSet claims = claims(60);
    for (JWTAlgorithm algorithm : new JWTAlgorithm[] { JWTAlgorithm.HS256, JWTAlgorithm.HS512 }) {
      String token = new JWTSigner(KEY).sign(claims, algorithm);
      // For each algorithm the header segment must decode to exactly this JSON, with typ before
      // alg.
      assertEquals("{\"typ\":\"JWT\",\"alg\":\"" + algorithm + "\"}", decode(token.split("\\.")[0]));
      assertEquals(claims, new JWTVerifier(KEY, "client-35", "https://issuer.example/").verify(token));
      // A verifier given only the key checks the signature and expiry but no audience or issuer,
      // so it accepts the same token.
      assertEquals(claims, new JWTVerifier(KEY).verify(token));
    }
    // The token format allows several audiences: the token is for each of them, and no other
    String json = "{\"iss\":\"https://issuer.example/\",\"aud\":[\"client-35\",\"client-36\"]}";
    JWTClaimSet several = JWTClaimSet.parseJSON(json);
    String token = new JWTSigner(KEY).sign(several, JWTAlgorithm.HS256);
    // The payload must decode to the parsed JSON unchanged, so parsing keeps the member order and
    // the audience array.
    assertEquals(json, decode(token.split("\\.")[1]));
    for (String audience : new String[] { "client-35", "client-36" }) {
      assertEquals(several, new JWTVerifier(KEY, audience, "https://issuer.example/").verify(token));
    }
    assertThrows(JWTException.class, () -> new JWTVerifier(KEY, "client-37").verify(token));
  }

  @Test
  void verificationRefusesWrongOrMissingClaims() {
    String token = new JWTSigner(KEY).sign(claims(60), JWTAlgorithm.HS256);
    assertThrows(JWTException.class, () -> new JWTVerifier(KEY, "other-client").verify(token));
    // A null audience skips the audience check, so only the issuer mismatch refuses this token.
    assertThrows(JWTException.class, () -> new JWTVerifier(KEY, null, "https://other.example/").verify(token));
    assertThrows(JWTException.class, () -> new JWTVerifier(KEY).verify(new JWTSigner(KEY).sign(claims(0), JWTAlgorithm.HS256)));
    JWTClaimSet anonymous = claims(60);
    anonymous.remove("aud");
    anonymous.remove("iss");
    String bare = new JWTSigner(KEY).sign(anonymous, JWTAlgorithm.HS256);
    // Once aud and iss are removed, a verifier that asks for either one refuses the token rather
    // than skipping the check.
    assertThrows(JWTException.class, () -> new JWTVerifier(KEY, "client-35").verify(bare));
    assertThrows(JWTException.class, () -> new JWTVerifier(KEY, null, "https://issuer.example/").verify(bare));
  }

  @Test
  void verificationRefusesTamperedTokens() {
    String token = new JWTSigner(KEY).sign(claims(60), JWTAlgorithm.HS256);
    String[] parts = token.split("\\.");
    JWTVerifier verifier = new JWTVerifier(KEY);
    assertThrows(JWTException.class, () -> new JWTVerifier("another key".getBytes(StandardCharsets.UTF_8)).verify(token));
    String payload = encode(decode(parts[1]).replace("member-35", "member-36"));
    assertThrows(JWTException.class, () -> verifier.verify(parts[0] + "." + payload + "." + parts[2]));
    String hs384 = encode("{\"typ\":\"JWT\",\"alg\":\"HS384\"}");
    // A header naming another HMAC algorithm is refused, even though its signature was made with
    // HS256.
    assertThrows(JWTException.class, () -> verifier.verify(hs384 + "." + parts[1] + "." + parts[2]));
    String none = new JWTSigner(KEY).sign(claims(60), JWTAlgorithm.none);
    // The none algorithm leaves the signature segment empty, and the verifier refuses such a
    // token.
    assertTrue(none.endsWith("."));
    assertThrows(JWTException.class, () -> verifier.verify(none));
    assertThrows(JWTException.class, () -> verifier.verify(encode("{\"alg\":\"RS256\"}") + "." + parts[1] + "." + parts[2]));
    assertThrows(JWTException.class, () -> verifier.verify(parts[0] + "." + parts[1] + "."));
    // Malformed tokens fail with other exception types: two segments give IllegalStateException,
    // and a header without alg gives IllegalArgumentException.
    assertThrows(IllegalStateException.class, () -> verifier.verify(parts[0] + "." + parts[1]));
    assertThrows(IllegalArgumentException.class, () -> verifier.verify(encode("{}") + "." + parts[1] + "." + parts[2]));
  }

  private static String decode(String part) {
    return new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
  }

  /**
   * Base64url without padding, the form JWT segments use, so forged parts splice into real tokens.
   */
  private static String encode(String json) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
  }

}
