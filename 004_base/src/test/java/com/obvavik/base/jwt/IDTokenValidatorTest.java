package com.obvavik.base.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvavik.testing.TestSettings;

import io.jsonwebtoken.Jwts;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.openid.OpenIdStandIn;

/**
 * The rules of ID-token validation, with the keys of an identity provider stand-in.
 */
class IDTokenValidatorTest {

  private static final OpenIdStandIn IDP = new OpenIdStandIn(Path.of("target/openid-localhost.p12"));
  private static KeyPair rsa;
  private static KeyPair ec;
  private static String issuer;

  @BeforeAll
  static void start() throws Exception {
    rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    ec = generator.generateKeyPair();
    IDP.addKey("rsa-1", rsa.getPublic());
    IDP.addKey("ec-1", ec.getPublic());
    issuer = IDP.start(0);
    HttpsURLConnection.setDefaultSSLSocketFactory(IDP.clientContext().getSocketFactory());
    // two providers with one issuer: the domain alpha.test may only use "alpha" (audience "app-a")
    TestSettings.set("identityProviders", "alpha,beta", "identityProvider.alpha.issuer", issuer,
        "identityProvider.alpha.audience", "app-a", "identityProvider.beta.issuer", issuer,
        "identityProvider.beta.audience", "app-b", "identityDomain.alpha.test", "alpha",
        "identityDomain.both.test", "alpha,beta");
  }

  @AfterAll
  static void stop() {
    IDP.close();
  }

  private static String token(String kid, PrivateKey key, String iss, String aud, String email, long expiresInSeconds) {
    return Jwts.builder().header().keyId(kid).and().issuer(iss).audience().add(aud).and().claim("email", email)
        .expiration(new Date(System.currentTimeMillis() + expiresInSeconds * 1000)).signWith(key).compact();
  }

  @Test
  void acceptsTokensSignedByProviderKeysWithinThreeMinutesOfExpiry() {
    IDTokenValidator validator = new IDTokenValidator();
    assertEquals("eve@alpha.test", validator.validate(token("ec-1", ec.getPrivate(), issuer, "app-a", "eve@alpha.test", 60)).get("email"));
    assertNotNull(validator.validate(token("rsa-1", rsa.getPrivate(), issuer, "app-b", "eve@both.test", -120)));
    assertNull(validator.validate(token("rsa-1", rsa.getPrivate(), issuer, "app-b", "eve@both.test", -240)), "expired");
  }

  @Test
  void refusesTokensOfOtherIssuersAudiencesDomainsOrKeys() throws Exception {
    IDTokenValidator validator = new IDTokenValidator();
    assertNull(validator.validate(token("rsa-1", rsa.getPrivate(), "https://localhost:1", "app-a", "eve@alpha.test", 60)), "issuer");
    assertNull(validator.validate(token("rsa-1", rsa.getPrivate(), issuer, "app-c", "eve@alpha.test", 60)), "audience");
    assertNull(validator.validate(token("rsa-1", rsa.getPrivate(), issuer, "app-a", "eve@example.org", 60)), "password domain");
    assertNull(validator.validate(token("rsa-1", rsa.getPrivate(), issuer, "app-b", "eve@alpha.test", 60)), "provider of domain");
    PrivateKey other = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
    assertNull(validator.validate(token("rsa-1", other, issuer, "app-a", "eve@alpha.test", 60)), "signature");
    assertNull(validator.validate(token("rsa-2", rsa.getPrivate(), issuer, "app-a", "eve@alpha.test", 60)), "key ID");
  }

}
