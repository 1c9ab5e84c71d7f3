package com.obvavik.base.oauth.jwt;

import com.obvavik.base.jwt.JWTException;
import com.obvavik.common.util.BinaryFormat;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jspecify.annotations.Nullable;

/**
 * To sign a JWT claim set.
 *
 */
public final class JWTSigner {

  /**
   * The key to use to sign the message.
   */
  private final byte[] key;

  /**
   * Creates a new JWT signer for the specified key.
   * <p>
   * The key should be a secure value.
   * 
   * @param key The key used to sign the claim set.
   */
  public JWTSigner(byte[] key) {
    this.key = key;
  }

  /**
   * Signs a claim set.
   *
   * @param claims    The claim set to sign
   * @param algorithm The algorithm to use (HMAC, SHA)
   *
   * @return The claim set signed
   */
  public String sign(JWTClaimSet claims, JWTAlgorithm algorithm) {
    String first;
    String second;
    List<String> segments = new ArrayList<>();
    try {
      first = encodedHeader(algorithm);
      segments.add(first);

      second = encodedPayload(claims);
      segments.add(second);

      // The signing input is header and payload joined by a dot, before the signature is appended.
      segments.add(encodedSignature(String.join(".", segments), algorithm));

      return String.join(".", segments);
    } catch (Exception e) {
      // Runtime exceptions pass through unchanged; checked ones such as JWTException are wrapped.
      if (e instanceof RuntimeException)
        throw (RuntimeException)e;
      else
        throw new RuntimeException(e);
    }
  }

  /**
   * Returns the Base64 URL encoded JWS header.
   *
   * @param algorithm The HMAC algorithm to use
   *
   * @return the JWS header
   */
  private String encodedHeader(@Nullable JWTAlgorithm algorithm) {
    if (algorithm == null)
      algorithm = JWTAlgorithm.HS256;

    ByteArrayOutputStream out = new ByteArrayOutputStream(32);

    try (JsonGenerator json = Json.createGenerator(out)) {
      json.writeStartObject();
      // With none, the header carries only "alg", giving {"alg":"none"}.
      if (algorithm != JWTAlgorithm.none)
        json.write("typ", "JWT");
      json.write("alg", algorithm.name());
      json.writeEnd();
      json.flush();
    }

    byte[] jose = out.toByteArray();
    return BinaryFormat.BASE_64_URL.encode(jose);
  }

  /**
   * Returns the Base64 URL encoded JWS payload.
   *
   * @param claims The claim set to sign
   *
   * @return the JWS payload
   */
  private String encodedPayload(JWTClaimSet claims) {
    String payload = claims.toJSON();
    return BinaryFormat.BASE_64_URL.encode(payload, StandardCharsets.UTF_8);
  }

  /**
   * Returns the Base64 URL encoded JWS signature.
   *
   * @param signingInput The concatenated payload and claim set (Header . Payload)
   * @param algorithm The specified algorithm to use
   *
   * @return the JWS signature
   *
   * @throws JWTException If an error occurs during signing
   */
  private String encodedSignature(String signingInput, JWTAlgorithm algorithm) throws JWTException {
    byte[] signature = sign(algorithm, signingInput, this.key);
    return BinaryFormat.BASE_64_URL.encode(signature);
  }

  /**
   * Sign an input string.
   *
   * @param algorithm The algorithm to use
   * @param message   The message to be signed
   * @param key       The secret key
   *
   * @return the JWS signature
   * @throws JWTException If the algorithm is not supported or signing fails
   */
  static byte[] sign(JWTAlgorithm algorithm, String message, byte[] key) throws JWTException {
    return switch(algorithm) {
      case HS256, HS384, HS512 -> signWithHMAC(algorithm, message, key);
      case none -> new byte[0];
      // The RSA, ECDSA and PSS algorithms all end here, since only HMAC is implemented.
      default -> throw new JWTException("Unsupported signing method");
    };
  }

  /**
   * Sign an input string using an HMAC algorithm
   *
   * @param algorithm The algorithm to use
   * @param message   The message to be signed
   * @param key       The secret key
   *
   * @return the signature
   * @throws JWTException If the algorithm is unavailable or the key is invalid
   */
  private static byte[] signWithHMAC(JWTAlgorithm algorithm, String message, byte[] key) throws JWTException {
    try {
      Mac mac = Mac.getInstance(algorithm.getJCAAlgorithm());
      mac.init(new SecretKeySpec(key, algorithm.getJCAAlgorithm()));
      // getBytes uses the platform charset; since the input is Base64 URL text joined by a dot, it
      // is plain ASCII in practice.
      return mac.doFinal(message.getBytes());
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      throw new JWTException("Unable to sign JWT", e);
    }
  }

}
