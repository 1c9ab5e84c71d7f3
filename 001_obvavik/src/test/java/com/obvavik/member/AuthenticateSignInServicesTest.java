/*
 * Logs in through the Authenticate servlet with the two sign-in services. The first case runs an
 * OpenIdStandIn identity provider, maps an email domain to it, signs an ID token with a fresh RSA
 * key and checks that the token logs the member in while a password is refused. The second case
 * runs TwilioStandIn, gives a member a verified SMS authenticator, and answers the challenge
 * returned by a password log-in with a wrong code, then with the code TwilioStandIn received.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.db.Database;
import com.obvavik.db.util.Authenticators;
import com.obvavik.testing.TestSettings;
import com.obvavik.testing.TestWebApp;

import io.jsonwebtoken.Jwts;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.Test;

import standin.openid.OpenIdStandIn;
import standin.twilio.TwilioStandIn;

/**
 * Log-in with the sign-in services: with an ID token of an identity provider, and the second
 * step of a log-in by a code sent by SMS through Twilio Verify.
 */
class AuthenticateSignInServicesTest {

  private static final String PATH = "/servlet/com.obvavik.member.Authenticate";

  @Test
  void logInWithIdToken() throws Exception {
    TestWebApp.url("/");
    // The public half is registered with the provider under the key id "login-key", and the
    // private half signs the token whose header names that same key id.
    KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    try (OpenIdStandIn idp = new OpenIdStandIn(Path.of("target/openid-localhost.p12"))) {
      idp.addKey("login-key", key.getPublic());
      // Port 0 takes any free port; the returned issuer URL has to match both the setting and the
      // token's issuer claim.
      String issuer = idp.start(0);
      // This sets the default for every HttpsURLConnection opened afterwards in this JVM, so calls
      // to the provider trust its certificate.
      HttpsURLConnection.setDefaultSSLSocketFactory(idp.clientContext().getSocketFactory());
      // Binds provider "login" to its issuer and audience, and the email domain login.test to that
      // provider.
      TestSettings.set("identityProviders", "login", "identityProvider.login.issuer", issuer,
          "identityProvider.login.audience", "obvavik-login", "identityDomain.login.test", "login");
      long id = TestWebApp.member("idt-carl", "secret-carl-1");
      try (Database db = Database.open()) {
        // The login.test address is what links this member to provider "login".
        db.execute("UPDATE member SET email = 'carl@login.test' WHERE id = ?", id);
      }
      // Kid, issuer, audience and email must all match the settings and the member; the token
      // expires 300_000 ms, five minutes, after it is made.
      String token = Jwts.builder().header().keyId("login-key").and().issuer(issuer).audience().add("obvavik-login").and()
          .claim("email", "carl@login.test").expiration(new Date(System.currentTimeMillis() + 300_000))
          .signWith(key.getPrivate()).compact();
      // Logging out first makes the POST below start without a session.
      TestWebApp.logout();
      HttpResponse<String> login = TestWebApp.request("POST", PATH, "action", "login", "id_token", token);
      assertTrue(login.body().contains("status=\"success\""), login.body());
      // a password log-in is refused to the members of a domain that only signs in with the provider
      HttpResponse<String> password = TestWebApp.request("POST", PATH, "action", "login",
          "login-username", "idt-carl", "login-password", "secret-carl-1");
      assertTrue(password.body().contains("status=\"external_only\""), password.body());
      TestWebApp.logout();
    }
  }

  @Test
  void logInWithCodeSentBySms() throws Exception {
    try (TwilioStandIn twilio = new TwilioStandIn("AC-login", "login-secret")) {
      // The key and secret match those TwilioStandIn was built with; the Verify URL points at its
      // port.
      TestSettings.set("twilioApiKey", "AC-login", "twilioApiSecret", "login-secret", "twilioVerifyServiceId", "VA-login",
          "twilioVerifyUrl", "http://localhost:" + twilio.start(0));
      long id = TestWebApp.member("sms-dora", "secret-dora-1");
      try (Database db = Database.open()) {
        db.execute("INSERT INTO authenticator (member_id, public_id, type, name, verified, created)"
            + " VALUES (?, 'dora-phone', 'sms', 'Phone', TRUE, CURRENT_TIMESTAMP)", id);
        // Stores the phone number as the confidential data of the member's first verified
        // authenticator, the SMS one just inserted.
        ConfidentialData.setData(Authenticators.listVerifiedAuthenticatorsForMember(db, id).get(0), "+61 2 9999 0000");
      }
      TestWebApp.logout();
      HttpResponse<String> login = TestWebApp.request("POST", PATH, "action", "login",
          "login-username", "sms-dora", "login-password", "secret-dora-1");
      // The challenge id in the body is what the second step must send back.
      Matcher challenge = Pattern.compile("<challenge id=\"(\\w+)\"").matcher(login.body());
      assertTrue(login.body().contains("status=\"challenge\"") && challenge.find(), login.body());
      // The code is looked up under the number with its spaces removed, the form in which the
      // verification request reaches TwilioStandIn.
      String code = twilio.codeSentTo("+61299990000");
      assertNotNull(code);
      // The wrong code is picked so it always differs from the real one.
      String wrong = code.equals("000000") ? "111111" : "000000";
      HttpResponse<String> refused = TestWebApp.request("POST", PATH, "action", "challenge",
          "challenge", challenge.group(1), "code", wrong);
      assertTrue(refused.body().contains("status=\"failed\""), refused.body());
      HttpResponse<String> answer = TestWebApp.request("POST", PATH, "action", "challenge",
          "challenge", challenge.group(1), "code", code);
      assertEquals(200, answer.statusCode());
      assertTrue(answer.body().contains("status=\"success\""), answer.body());
      TestWebApp.logout();
    }
  }

}
