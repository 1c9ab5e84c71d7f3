package com.obvavik.base.jwt;

import com.obvavik.base.security.IdentityConfig;
import com.obvavik.base.security.SecurityUtils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.LocatorAdapter;

import java.security.Key;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locates a key based on the localisation of the key property of the token.
 *
 */
final class KeyLocator extends LocatorAdapter<Key> {

  private static final Logger LOGGER = LoggerFactory.getLogger(KeyLocator.class);

  /**
   * JWKS loaded for each authority URL.
   */
  private static final Map<String, JWKS> CACHE = new ConcurrentHashMap<>();

  /**
   * The claims object is needed to obtain the authority information.
   */
  private final Claims claims;


  /**
   * Constructor
   */
  public KeyLocator(Claims claims) {
    this.claims = claims;
  }

  /**
   *
   * @param header The header.
   * @return The key.
   */
  @Override
  public @Nullable Key locate(JwsHeader header) {
     String keyId = header.getKeyId();
    // only load keys for configured identity providers
    String issuer = this.claims.getIssuer();
    IdentityConfig identityConfig = SecurityUtils.getIdentityConfig();
    // Checks issuer and audience before any network fetch, so unknown issuers never trigger a key
    // download.
    if (issuer == null || identityConfig.filterExternalProviders(issuer, this.claims.getAudience()).isEmpty()) {
      LOGGER.warn("Unsupported `iss` ({}) or `aud` ({}) claim in token", issuer, this.claims.getAudience());
      return null;
    }
    // get the authority for that keyId
    String authorityUrl = toAuthorityUrl(this.claims);
    try {
      JWKS jwks = CACHE.get(authorityUrl);
      // Caches one key set per authority and reloads it when it expires.
      if (jwks == null || jwks.hasExpired()) {
        final OpenIdConfiguration config;
        // This authority needs the token's aid claim passed as appid to find its configuration.
        if (authorityUrl.startsWith("https://login.microsoftonline.com")) {
          String appid = this.claims.get("aid", String.class);
          config = OpenIdConfiguration.loadMicrosoft(authorityUrl, appid);
        } else {
          config = OpenIdConfiguration.load(authorityUrl);
        }
        String uri = config.getJwksUri();
        // A configuration without jwks_uri passes null here.
        jwks = JWKS.load(uri);
        // Two concurrent threads may both load; the last one stored wins, which is harmless.
        CACHE.put(authorityUrl, jwks);
      }
      JSONWebKey jwk = jwks.getKey(keyId);
      if (jwk == null) {
        throw new JWTException("Unable to find "+keyId);
      }
      return jwk.toPublicKey();
    } catch (JWTException ex) {
      LOGGER.warn(ex.getMessage(), ex);
      // Returning null lets the parser reject the token as unverifiable.
      return null;
    }
  }

  /**
   * Construct the authority URL from claim issuer
   *
   * @param claims The token claims.
   *
   * @return The URL for this authority.
   */
  private static String toAuthorityUrl(Claims claims) {
    String issuer = claims.getIssuer();
    // Issuers without a scheme are treated as https hosts.
    return issuer.startsWith("https://") ? issuer : "https://" + issuer;
  }

}
