package com.obvavik.base.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.SigningKeyResolverAdapter;

import java.security.Key;

import org.jspecify.annotations.Nullable;

/**
 * Resolves the key that signed an ID token from the JWKS of its issuer.
 */
public final class SigningKeyResolver extends SigningKeyResolverAdapter {

  @Override
  public @Nullable Key resolveSigningKey(JwsHeader header, Claims claims) {
    // A new locator is made for each token from its claims; the key may be null.
    return new KeyLocator(claims).locate(header);
  }

}
