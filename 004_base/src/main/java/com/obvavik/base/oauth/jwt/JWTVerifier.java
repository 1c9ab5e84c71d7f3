package com.obvavik.base.oauth.jwt;

import com.obvavik.base.jwt.JWTException;
import com.obvavik.common.util.BinaryFormat;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Verifies a signed JWT and returns its claim set.
 * 
 */
public final class JWTVerifier {

  /**
   * The key to use to sign the message.
   * <p> The key should be a secure value.
   */
  private final byte[] key;

  /**
   * The client identifier intended to use this JWT.
   */
  private final @Nullable String audience;

  /**
   * An optional issuer identity with which to verify JWS claims.
   * <p> If specified, and the issuer does not match, the verification will fail.
   */
  private final @Nullable String issuer;

  /**
   * Create a new JWT verifier that verifies the specified audience and issuer, if specified.
   *
   * <p> The key should be a secure value.
   * 
   * @param key The shared secret with which to verify the JWT
   * @param audience The required audience or null if any are accepted.
   * @param issuer Optional. The client identifier for the issuer of the JWTs this verifier will verify.
   *               If specified, then any JWS with a different issuer will fail verification.
   *               If unspecified, then all issuers are allowed.
   */
  public JWTVerifier(byte [] key, @Nullable String audience, @Nullable String issuer) {
    this.key      = Objects.requireNonNull(key, "key cannot be null");
    if (key.length == 0)
      throw new IllegalArgumentException("key cannot be empty");
    this.audience = audience;
    this.issuer   = issuer;
  }

  /**
   * Create a new JWT verifier that verifies the specified audience, if specified.
   *
   * <p> The key should be a secure value.
   * 
   * @param key      The shared secret with which to verify the JWT
   * @param audience The recipients that the JWT is intended for.
   *                 If null, all audiences are allowed.
   */
  public JWTVerifier(byte [] key, String audience) {
    this(key, audience, null);
  }

  /**
   * Create a new JWT verifier that does not verify the audience or issuer.
   *
   * <p> The key should be a secure value.
   * 
   * @param key      The shared secret with which to verify the JWT
   */
  public JWTVerifier(byte [] key) {
    this(key, null, null);
  }

  /**
   * Parse the input string as a JWT claims set.
   * <p>If the parsing is successful, returns the claims set.
   *
   * @param token The JWT token to be parsed.
   *
   * @throws JWTException If the claims fail validation.
   */
  public JWTClaimSet verify(String token) throws JWTException {
    Objects.requireNonNull(token, "Token was not specified");

    // A limit of -1 keeps trailing empty segments, so "a.b." gives three segments with an empty
    // signature instead of two.
    String[] segments = token.split("\\.", -1);
    if (segments.length != 3)
      throw new IllegalStateException("Wrong number of segments: " + segments.length);

    JWTAlgorithm algorithm = getAlgorithm(segments[0]);
    // The payload is parsed before the signature is checked, so a malformed payload fails with
    // IllegalArgumentException even when the signature is bad.
    JWTClaimSet claims = getPayload(segments[1]);

    // The algorithm comes from the token's own header; none is refused, and RSA or EC names fail
    // in JWTSigner with an unsupported method error.
    verifySignature(segments, algorithm);

    if (claims.hasExpired())
      throw new JWTException("The claim set has expired");

    // With a required issuer, a missing iss fails here, because matchValue alone would treat a
    // missing claim as a match.
    if ((this.issuer != null && !claims.has(JWTClaim.Registered.iss))
        || !claims.matchValue(JWTClaim.Registered.iss, this.issuer))
      throw new JWTException("The claim set does not match the issuer.");

    if ((this.audience != null && !claims.has(JWTClaim.Registered.aud))
        || !claims.matchValue(JWTClaim.Registered.aud, this.audience))
      throw new JWTException("The claim set does not match the audience.");

    return claims;
  }

  /**
   * Verifies the signature of the token against the header and payload.
   */
  private void verifySignature(String[] segments, JWTAlgorithm algorithm) throws JWTException {
    // Unsigned tokens cannot be verified with a key
    if (algorithm == JWTAlgorithm.none)
      throw new JWTException("Signature verification failed");

    // The signed message is, segments[0] + "." + segments[1].
    String message = segments[0] + "." + segments[1];

    byte[] expected = BinaryFormat. BASE_64_URL.decode(segments[2]);
    byte[] signature = JWTSigner.sign(algorithm, message, this.key);
    // Both arrays are compared by MessageDigest.isEqual, which does not stop at the first
    // differing byte.
    boolean isEqual = MessageDigest.isEqual(signature, expected);

    if (!isEqual)
      throw new JWTException("Signature verification failed");
  }

  /**
   * Returns the decoded claims set based on the input string.
   *
   * @param message    The base64URL encoded claims set.
   *
   * @return the claims set
   *
   * @throws IllegalArgumentException If the JSON could not be parsed.
   */
  private static @Nullable JWTClaimSet getPayload(String message) {
    JWTClaimSet claims;

    try {
      String json  = BinaryFormat.BASE_64_URL.decode(message, StandardCharsets.UTF_8);
      claims = JWTClaimSet.parseJSON(json);
    } catch (Exception e) {
      throw new IllegalArgumentException("Illegal JWT payload:", e);
    }

    return claims;
  }

  /**
   * Parses algorithm from JWS header.
   *
   * @param header The base64 URL encoded header to be decoded.
   *
   * @throws IllegalArgumentException If the JSON could not be parsed.
   */
  private static JWTAlgorithm getAlgorithm(String header) {
    try {
      String json = BinaryFormat.BASE_64_URL.decode(header, StandardCharsets.UTF_8);
      try (JsonReader reader = Json.createReader(new StringReader(json))) {
        JsonObject object = reader.readObject();
        // getString throws when "alg" is absent or not a string, and valueOf throws for unknown
        // names; both are reported as an illegal header.
        String alg = object.getString("alg");
        return JWTAlgorithm.valueOf(alg);
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Illegal JWT header:", e);
    }
  }

}
