package com.obvavik.base.jwt;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A JSON Web Key (RFC 7517) as found in the key set of an identity provider.
 */
public final class JSONWebKey {

  private @Nullable String keyType;
  private @Nullable String keyId;
  private @Nullable String n;
  private @Nullable String e;
  private @Nullable String x;
  private @Nullable String y;
  private @Nullable String curve;

  public void setKeyType(String keyType) {
    this.keyType = keyType;
  }

  public void setKeyId(String keyId) {
    this.keyId = keyId;
  }

  // The key is built from "n" and "e" or "x" and "y" alone: "use" and the X.509 members are not kept.

  public void setUse(String use) {
  }

  public void setX509Uri(String x509Uri) {
  }

  public void setX509Thumbnail(String x509Thumbnail) {
  }

  public void setX509CertificateChain(List<String> chain) {
  }

  public void setN(String n) {
    this.n = n;
  }

  public void setE(String e) {
    this.e = e;
  }

  public void setX(String x) {
    this.x = x;
  }

  public void setY(String y) {
    this.y = y;
  }

  public void setCurve(String curve) {
    this.curve = curve;
  }

  /**
   * @return the key ID ("kid"), or an empty string if the key has none
   */
  public String getKeyId() {
    // Never null, so callers can compare it with the "kid" of a token without a null check.
    return this.keyId != null ? this.keyId : "";
  }

  /**
   * Builds the public key: RSA from "n" and "e", or EC from "crv", "x" and "y".
   *
   * @return the public key
   * @throws JWTException if the key type is not supported or its values are invalid
   */
  public Key toPublicKey() throws JWTException {
    try {
      // An RSA key missing "n" or "e" is not an error here; it ends in the unsupported key type
      // exception below.
      if ("RSA".equals(this.keyType) && this.n != null && this.e != null) {
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(toInteger(this.n), toInteger(this.e)));
      }
      if ("EC".equals(this.keyType) && this.x != null && this.y != null && this.curve != null) {
        // The curve names of JSON Web Keys are mapped to their standard Java names; any other
        // curve is refused.
        String name = switch (this.curve) {
          case "P-256" -> "secp256r1";
          case "P-384" -> "secp384r1";
          case "P-521" -> "secp521r1";
          default -> throw new JWTException("Unsupported curve " + this.curve);
        };
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec(name));
        ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
        return KeyFactory.getInstance("EC").generatePublic(
            new ECPublicKeySpec(new ECPoint(toInteger(this.x), toInteger(this.y)), spec));
      }
    } catch (GeneralSecurityException | IllegalArgumentException ex) {
      throw new JWTException("Invalid key " + this.keyId, ex);
    }
    throw new JWTException("Unsupported key type " + this.keyType + " for key " + this.keyId);
  }

  private static BigInteger toInteger(String base64url) {
    // Signum 1 reads the bytes as unsigned: a single byte 0x80 gives 128, not -128.
    return new BigInteger(1, Base64.getUrlDecoder().decode(base64url));
  }

}
