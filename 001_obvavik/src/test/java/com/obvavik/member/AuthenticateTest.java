/*
 * Drives the Authenticate servlet through the running program, or directly with FakeHttp, and
 * checks the status it reports. The cases cover password log-in and log-out, the remember-me token
 * and cookie, the check of a request's Origin and CORS answers to registered clients, lock-out
 * after wrong passwords, refused requests and member states, OAuth codes bound to one client and
 * used once, and a code mailed for a second step. status reads the status attribute from the body,
 * and to and text read the mail left in TestWebApp.OUTBOX.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.db.Database;
import com.obvavik.testing.FakeHttp;
import com.obvavik.testing.TestWebApp;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

/**
 * Log in and log out through the running program.
 */
class AuthenticateTest {

  private static final String PATH = "/servlet/com.obvavik.member.Authenticate";

  @Test
  void logInWithPasswordThenLogOut() {
    TestWebApp.member("ann", "secret-ann-1");
    HttpResponse<String> login = TestWebApp.request("POST", PATH, "action", "login",
        "login-username", "ann", "login-password", "secret-ann-1");
    assertEquals(200, login.statusCode());
    assertTrue(login.body().contains("status=\"success\""), login.body());
    HttpResponse<String> logout = TestWebApp.request("GET", PATH, "action", "logout");
    assertTrue(logout.body().contains("status=\"logout\""), logout.body());
  }

  @Test
  void theSecurityLogForgetsTheMemberAfterTheRequest() {
    TestWebApp.member("auth-mdc", "secret-mdc-1");
    // FakeHttp runs doPost on this thread, and MDC values belong to a thread, so checking MDC
    // afterwards shows whether the servlet cleared the user it set.
    FakeHttp http = new FakeHttp();
    http.method = "POST";
    http.parameters.putAll(Map.of("action", "login", "login-username", "auth-mdc", "login-password", "secret-mdc-1"));
    new Authenticate().doPost(http.request(), http.response());
    assertTrue(http.body.toString().contains("status=\"success\""), http.body.toString());
    assertNull(MDC.get(SecurityLog.USER));
  }

  @Test
  void logOutForgetsTheRememberMeToken() throws Exception {
    // Logging out first makes this log-in create a new remember-me token, so the count below is
    // exactly 1.
    TestWebApp.logout();
    long id = TestWebApp.member("auth-remember", "secret-remember-1");
    HttpResponse<String> login = TestWebApp.request("POST", PATH, "action", "login",
        "login-username", "auth-remember", "login-password", "secret-remember-1", "remember", "true");
    assertEquals("success", status(login));
    assertEquals(1, rememberTokens(id));
    // The cookie is secure (HTTPS only): sent here by hand
    String cookie = login.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("ps-remember=")).findFirst().orElseThrow();
    assertTrue(cookie.contains("Secure"), cookie);
    // A new HttpClient carries no session cookie, so the remember-me cookie is the only thing
    // identifying the member.
    HttpResponse<String> logout = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestWebApp.url(PATH + "?action=logout")))
        .header("Cookie", cookie.substring(0, cookie.indexOf(';'))).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals("logout", status(logout));
    // Log-out deletes the token row and expires the cookie with Max-Age=0.
    assertEquals(0, rememberTokens(id));
    assertTrue(logout.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("ps-remember=") && c.contains("Max-Age=0")),
        logout.headers().toString());
  }

  @Test
  void checksTheOriginOfLoginsAndAnswersRegisteredClientsWithCORS() throws Exception {
    TestWebApp.member("auth-origin", "secret-origin-1");
    try (Database db = Database.open()) {
      db.execute("INSERT INTO oauth_client (identifier, name, client_uri) VALUES ('origin-client', 'App', 'https://app.example.org/home')");
    }
    // The base URL ends in '/', which an Origin header never does, so it is cut off before
    // comparing.
    String own = TestWebApp.url("").replaceAll("/$", "");
    for (String origin : List.of("http://evil.example.org", "https://app.example.org", own)) {
      HttpResponse<String> res = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestWebApp.url(PATH)))
          .header("Content-Type", "application/x-www-form-urlencoded").header("Origin", origin)
          .POST(HttpRequest.BodyPublishers.ofString("action=login&login-username=auth-origin&login-password=secret-origin-1")).build(),
          HttpResponse.BodyHandlers.ofString());
      // Only the program's own origin may log in; the registered client's origin is refused too,
      // but still gets a CORS header echoing its origin, while any other origin gets none.
      assertEquals(origin.equals(own) ? "success" : "failed", status(res), origin);
      assertEquals(origin.startsWith("https://app") ? origin : "", res.headers().firstValue("Access-Control-Allow-Origin").orElse(""), origin);
    }
  }

  @Test
  void refusesWrongPasswordsThenLocksTheAccount() {
    TestWebApp.logout();
    TestWebApp.member("auth-locked", "secret-locked-1");
    List<String> statuses = new ArrayList<>();
    // Up to 10 wrong passwords, stopping at the first "locked" status.
    for (int i = 0; i < 10 && !statuses.contains("locked"); i++) {
      statuses.add(status(TestWebApp.request("POST", PATH, "action", "login",
          "login-username", "auth-locked", "login-password", "wrong-" + i)));
    }
    // between 5 and 9 attempts, the last one locks
    assertTrue(statuses.size() >= 5 && statuses.getLast().equals("locked"), statuses.toString());
    // Every attempt before the last must be a plain "failed".
    assertFalse(statuses.subList(0, statuses.size() - 1).stream().anyMatch(s -> !s.equals("failed")), statuses.toString());
    // Once locked, even the right password is answered "locked".
    assertEquals("locked", status(TestWebApp.request("POST", PATH, "action", "login",
        "login-username", "auth-locked", "login-password", "secret-locked-1")));
  }

  @Test
  void refusesLoginsByGetUnknownActionsAndMembersNotActiveOrDisabled() throws Exception {
    TestWebApp.logout();
    long inactive = TestWebApp.member("auth-inactive", "secret-inactive-1");
    long disabled = TestWebApp.member("auth-disabled", "secret-disabled-1");
    // A log-in by GET gets 405, and an unknown action below gets 400.
    assertEquals(405, TestWebApp.request("GET", PATH, "action", "login",
        "login-username", "auth-inactive", "login-password", "secret-inactive-1").statusCode());
    assertEquals(400, TestWebApp.request("POST", PATH, "action", "dance").statusCode());
    try (Database db = Database.open()) {
      // submit_pref 'u' is expected to give activation_required and 'd' to give member_disabled.
      db.execute("UPDATE member SET submit_pref = 'u' WHERE id = ?", inactive);
      db.execute("UPDATE member SET submit_pref = 'd' WHERE id = ?", disabled);
    }
    HttpResponse<String> res = TestWebApp.request("POST", PATH, "action", "login",
        "login-username", "auth-inactive", "login-password", "secret-inactive-1");
    assertEquals("activation_required", status(res));
    // The activation answer names the member's email address.
    assertTrue(res.body().contains("auth-inactive@example.org"), res.body());
    assertEquals("member_disabled", status(TestWebApp.request("POST", PATH, "action", "login",
        "login-username", "auth-disabled", "login-password", "secret-disabled-1")));
  }

  @Test
  void authCodeIsBoundToItsClientAndUsedOnce() throws Exception {
    TestWebApp.logout();
    long id = TestWebApp.member("auth-code", "secret-code-1");
    try (Database db = Database.open()) {
      // Two clients, each with its own redirect URI, so a code of one can be offered by the other.
      for (String client : List.of("auth-client", "other-client")) {
        db.execute("INSERT INTO oauth_client (identifier, name, redirect_uri, scope) VALUES (?, ?, ?, 'openid')",
            client, client, "https://" + client + ".example.org/back");
      }
    }
    // Asking for a code by GET without being logged in fails.
    assertEquals("failed", status(TestWebApp.request("GET", PATH, "action", "code", "client_id", "auth-client")));
    // Issues a code directly for auth-client, without a log-in flow.
    String code = CodeManager.singleton().issue("auth-client", "https://auth-client.example.org/back", id, "openid");
    // A code is taken on GET; other clients can't use it, nor spend it
    for (String client : List.of("unknown-client", "other-client")) {
      // A code offered by an unknown or a different client fails and stays stored.
      assertEquals("failed", status(TestWebApp.request("GET", PATH, "action", "login", "auth_code", code, "client_id", client)));
      assertNotNull(CodeManager.singleton().get(code), client);
    }
    // Its client spends it, but no identity provider is set for the member's email: no log-in
    assertEquals("failed", status(TestWebApp.request("GET", PATH, "action", "login", "auth_code", code, "client_id", "auth-client")));
    // The code is gone once its own client offered it, even though the log-in failed.
    assertNull(CodeManager.singleton().get(code));
  }

  @Test
  void mailsACodeToMembersWithAnEmailAuthenticator() throws Exception {
    TestWebApp.logout();
    long id = TestWebApp.member("auth-mfa", "secret-mfa-1");
    try (Database db = Database.open()) {
      // A verified email authenticator makes the password log-in end in a challenge instead of
      // success.
      db.execute("INSERT INTO authenticator (member_id, public_id, type, name, verified, created)"
          + " VALUES (?, 'mfa-mail', 'email', 'Mail', TRUE, CURRENT_TIMESTAMP)", id);
    }
    HttpResponse<String> login = TestWebApp.request("POST", PATH, "action", "login",
        "login-username", "auth-mfa", "login-password", "secret-mfa-1");
    assertEquals("challenge", status(login));
    Matcher challenge = Pattern.compile("<challenge id=\"([^\"]+)\"").matcher(login.body());
    assertTrue(challenge.find(), login.body());
    // Picks the first outbox mail addressed to this member, which carries the code.
    MimeMessage mail = TestWebApp.OUTBOX.stream().filter(m -> to(m).equals("auth-mfa@example.org")).findFirst().orElseThrow();
    // The code is the first group of exactly six digits in the mail's text parts.
    Matcher code = Pattern.compile("\\b(\\d{6})\\b").matcher(text(mail));
    assertTrue(code.find(), text(mail));
    assertFalse(login.body().contains(code.group(1)), "the code is secret");
    // The wrong code is picked so it always differs from the real one.
    assertEquals("failed", status(TestWebApp.request("POST", PATH, "action", "challenge",
        "challenge", challenge.group(1), "code", "000000".equals(code.group(1)) ? "111111" : "000000")));
    assertEquals("success", status(TestWebApp.request("POST", PATH, "action", "challenge",
        "challenge", challenge.group(1), "code", code.group(1))));
  }

  /**
   * When the body has no status attribute, returns the status code and body so a failed assertion
   * shows what came back.
   */
  private static String status(HttpResponse<String> res) {
    Matcher m = Pattern.compile("<authenticate status=\"([a-z_]+)\"").matcher(res.body());
    return m.find() ? m.group(1) : res.statusCode() + " " + res.body();
  }

  private static long rememberTokens(long memberId) throws Exception {
    try (Database db = Database.open()) {
      return db.count("SELECT COUNT(*) FROM persistent_token WHERE member_id = ? AND purpose = 'REMEMBER_ME'", memberId);
    }
  }

  /**
   * Reads the first recipient's address; the checked exception becomes unchecked so the method
   * fits inside a stream filter.
   */
  private static String to(MimeMessage mail) {
    try {
      return ((jakarta.mail.internet.InternetAddress) mail.getAllRecipients()[0]).getAddress();
    } catch (jakarta.mail.MessagingException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static String text(Part part) {
    try {
      if (part.getContent() instanceof Multipart multi) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < multi.getCount(); i++) s.append(text(multi.getBodyPart(i)));
        return s.toString();
      }
      return part.isMimeType("text/*") ? part.getContent().toString() : "";
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

}
