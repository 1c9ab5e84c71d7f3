/*
 * Checks the CSRF and CORS rules by logging in through a Browser with chosen headers, by calling
 * CORS directly and by building requests with FakeHttp. setUp registers one member and two OAuth
 * clients whose client URIs supply the accepted origins. All the tests share that data.
 */
package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.db.Database;
import com.obvavik.testing.Browser;
import com.obvavik.testing.FakeHttp;
import com.obvavik.testing.TestWebApp;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CSRF checks (Origin or Referer of a known host, a token bound to the session) and the
 * CORS origins (registered OAuth clients and added origins).
 */
class CSRFTest {

  @BeforeAll
  static void setUp() throws Exception {
    TestWebApp.member("csrf43", "secret-csrf43");
    try (Database db = Database.open()) {
      // Client A runs on port 8443 and has a path; client B uses the default HTTPS port 443.
      db.execute("INSERT INTO oauth_client (identifier, name, client_uri) VALUES ('csrf43-a', 'A', 'https://app43.example:8443/path')");
      db.execute("INSERT INTO oauth_client (identifier, name, client_uri) VALUES ('csrf43-b', 'B', 'https://b43.example:443/')");
    }
  }

  @Test
  void logInChecksOriginAndAnswersKnownOrigins() {
    Browser foreign = new Browser();
    foreign.headers.put("Origin", "http://evil43.example");
    // A foreign Origin makes the log-in fail even with the right password.
    assertTrue(foreign.login("csrf43", "secret-csrf43").body().contains("status=\"failed\""));
    Browser referred = new Browser();
    // A Referer on the app's own host is enough for the log-in to succeed.
    referred.headers.put("Referer", "http://" + TestWebApp.HOST + "/login.html");
    assertTrue(referred.login("csrf43", "secret-csrf43").body().contains("status=\"success\""));
    Browser client = new Browser();
    client.headers.put("Origin", "https://app43.example:8443");
    HttpResponse<String> cors = client.send("GET", Browser.AUTHENTICATE, "action", "logout");
    // A client origin is echoed back, with credentials allowed.
    assertEquals("https://app43.example:8443", cors.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    assertEquals("true", cors.headers().firstValue("Access-Control-Allow-Credentials").orElse(null));
    HttpResponse<String> none = foreign.send("GET", Browser.AUTHENTICATE, "action", "logout");
    // A foreign origin gets no CORS header.
    assertTrue(none.headers().firstValue("Access-Control-Allow-Origin").isEmpty());
  }

  @Test
  void corsAcceptsClientOriginsOnly() throws Exception {
    try (Database db = Database.open()) {
      assertTrue(CORS.isAcceptableOrigin("https://app43.example:8443", db));
      // Port 443 may be left out of an https origin, but 8443 may not, and the http and ftp
      // schemes fail.
      assertTrue(CORS.isAcceptableOrigin("https://b43.example", db));
      assertFalse(CORS.isAcceptableOrigin("https://app43.example", db));
      assertFalse(CORS.isAcceptableOrigin("http://app43.example:8443", db));
      assertFalse(CORS.isAcceptableOrigin("ftp://app43.example:8443", db));
      assertFalse(CORS.isAcceptableOrigin("https://added43.example", db));
      // The path in the added URL does not matter: the bare origin is accepted afterwards.
      CORS.addOrigin("https://added43.example/any/path");
      assertTrue(CORS.isAcceptableOrigin("https://added43.example", db));
      CORS.removeOrigin("https://added43.example");
      assertFalse(CORS.isAcceptableOrigin("https://added43.example", db));
    }
  }

  @Test
  void tokenIsBoundToTheSession() throws Exception {
    FakeHttp http = new FakeHttp();
    http.method = "POST";
    try (Database db = Database.open()) {
      // A request with no session passes the token check.
      assertTrue(CSRF.validateAntiCSRFToken(http.request()), "no session");
      SecurityUtils.login(db, "csrf43", http.request());
      // After log-in there is a session, but the request carries no token yet.
      assertFalse(CSRF.validateAntiCSRFToken(http.request()), "no token");
      String token = CSRF.getAntiCSRFToken(http.request().getSession(false));
      // The token encodes the session id, which parse gives back.
      assertEquals(http.sessionId, AntiCSRFToken.parse(token).sessionId());
      // A well-formed token made for another session id is refused.
      http.headers.put("Anti-CSRF-Token", AntiCSRFToken.generateToken("another-session"));
      assertFalse(CSRF.validateAntiCSRFToken(http.request()), "another session's token");
      // Changing the last two characters breaks the token, and parse then returns null.
      http.headers.put("Anti-CSRF-Token", token.substring(0, token.length() - 2) + (token.endsWith("AA") ? "BB" : "AA"));
      assertFalse(CSRF.validateAntiCSRFToken(http.request()), "altered token");
      assertNull(AntiCSRFToken.parse(http.headers.get("Anti-CSRF-Token")));
      http.headers.remove("Anti-CSRF-Token");
      // The token is also accepted as a request parameter instead of a header.
      http.parameters.put("anti-csrf-token", token);
      assertTrue(CSRF.validateAntiCSRFToken(http.request()));
      http.parameters.clear();
      http.headers.put("User-Agent", "Bridge/2.1");
      assertTrue(CSRF.validateAntiCSRFToken(http.request()), "old bridges in partial mode");
      http.headers.clear();
      // A Referer on the app's host passes the origin check and makes the token unnecessary.
      http.headers.put("Referer", "http://" + TestWebApp.HOST + "/page.html");
      assertTrue(CSRF.validateOriginReferer(http.request(), db));
      assertTrue(CSRF.validateAntiCSRFToken(http.request()), "a known referer needs no token");
      FakeHttp bad = new FakeHttp();
      bad.method = "POST";
      // An Origin that is not a URL fails the origin check.
      bad.headers.put("Origin", "not a url");
      assertFalse(CSRF.validateOriginReferer(bad.request(), db));
    }
    // enforce-log parses as ENFORCE, and disable parses as DISABLE.
    assertEquals(CSRF.CSRFMode.ENFORCE, CSRF.CSRFMode.fromString("enforce-log"));
    assertEquals(CSRF.CSRFMode.DISABLE, CSRF.CSRFMode.fromString("disable"));
  }

}
