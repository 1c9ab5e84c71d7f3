package com.obvavik.base.oauth.jwt;

import org.jspecify.annotations.Nullable;

/**
 * The algorithm used to sign a JWT.
 *
 */
public enum JWTAlgorithm {
  /**
   * The first argument is the JCA name passed to Mac.getInstance; the second marks whether
   * JWTSigner can produce it, and only the HMAC entries and none are true.
   */
  HS256("HmacSHA256",true),
  HS384("HmacSHA384",true),
  HS512("HmacSHA512",true),
  RS256("SHA256withRSA",false),
  RS384("SHA384withRSA",false),
  RS512("SHA512withRSA",false),
  ES256("SHA256withECDSA",false),
  ES384("SHA384withECDSA",false),
  ES512("SHA512withECDSA",false),
  PS256("SHA256withRSAandMGF1",false),
  PS384("SHA384withRSAandMGF1",false),
  PS512("SHA512withRSAandMGF1",false),
  /**
   * The constant name is written as the "alg" header value, so it stays lowercase; it has no JCA
   * name and signs to an empty byte array.
   */
  none(null, true);

  private final @Nullable String algorithm;
  private final boolean supported;

  JWTAlgorithm(@Nullable String algorithm, boolean supported) {
    this.algorithm = algorithm;
    this.supported = supported;
  }

  /**
   * @return The name of the algorithm as used when signing a JWT.
   */
  public @Nullable String getJCAAlgorithm() {
    return this.algorithm;
  }

  /**
   * @return Whether this algorithm is supported for signing
   */
  public boolean isSupported() {
    return this.supported;
  }

}
