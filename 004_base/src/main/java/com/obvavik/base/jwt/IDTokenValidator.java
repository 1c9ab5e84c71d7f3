package com.obvavik.base.jwt;

import com.obvavik.base.security.IdentityConfig;
import com.obvavik.base.security.SecurityUtils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates ID tokens.
 *
 * <p>A valid ID token must pass the following rules:
 * <ul>
 *   <li>Issuer must match one of the configured identity providers</li>
 *   <li>Audience must match a valid identifier for an identity providers</li>
 *   <li>email domain must allow ID tokens</li>
 *   <li>The identity provider must be allowed for the email domain</li>
 *   <li>The token must not have expired</li>
 * </ul>
 *
 */
public final class IDTokenValidator {

  private static final Logger LOGGER = LoggerFactory.getLogger(IDTokenValidator.class);

  /**
   * Validates the specified JWT according to the expected claims.
   *
   * @param token The token to validate
   *
   * @return Return the claims if the JWT is valid.
   */
  public @Nullable Claims validate(String token) {
    LOGGER.debug("Validating token");
    Claims claims = verify(token);
    if (claims != null) {
      IdentityConfig config = SecurityUtils.getIdentityConfig();
      // Check issuer and audience
      String issuer = claims.getIssuer();
      // Returns the audiences accepted for this issuer; an empty set rejects the token.
      Set<String> audience = config.filterExternalProviders(issuer, claims.getAudience());
      if (audience.isEmpty()) {
        LOGGER.warn("Invalid `iss` ({}) or `aud` ({}) claim in ID token", issuer, claims.getAudience());
        return null;
      }
      // check email
      String email = claims.get("email", String.class);
      if (!config.allowsIDTokenForEmail(email)) {
        LOGGER.warn("Unsupported email domain: {}", email);
        return null;
      }
      // The provider check takes the filtered audiences, not the raw claim.
      if (!config.allowsProviderForEmail(email, issuer, audience)) {
        LOGGER.warn("Email domain {} cannot use specified provider {}", email, issuer);
        return null;
      }
      // check expiration
      Date _expiration = claims.getExpiration();
      // A token without an expiry claim is not rejected here.
      if (_expiration != null) {
        // 3 minutes tolerance
        long toleranceMinutes = 3L;
        // Allows for clock skew: a token that expired at 10:00 is still accepted until 10:03.
        Instant expires = _expiration.toInstant().plus(toleranceMinutes, ChronoUnit.MINUTES);
        if (expires.isBefore(Instant.now())) {
          LOGGER.warn("ID token has expired");
          return null;
        }
      }
    }
    // Null when signature verification failed or any check above rejected the token.
    return claims;
  }

  private @Nullable Claims verify(String token) {
    try {
      // verify the identity
      return Jwts.parser()
              .setSigningKeyResolver(new SigningKeyResolver())
              .clockSkewSeconds(180)
              .build()
              .parseSignedClaims(token)
              .getPayload();
    } catch (JwtException ex) {
      // Any parse or signature failure is logged and reported as null rather than thrown.
      LOGGER.error("Invalid ID token: {}", ex.getMessage(), ex);
      return null;
    }
  }

}
