package com.obvavik.base.oauth.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.db.Database;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.testing.Browser;
import com.obvavik.testing.FakeHttp;
import com.obvavik.testing.TestSettings;
import com.obvavik.testing.TestWebApp;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * OAuth codes and access tokens, issued, used once, reused, revoked and purged.
 */
class TokenManagersTest {

  private static final String CLIENT = "oauth33-client";
  private static final String REDIRECT = "https://app.oauth33.example/cb";
  private static long member;

  @BeforeAll
  static void client() throws Exception {
    member = TestWebApp.member("oauth33", "secret-oauth33");
    try (Database db = Database.open()) {
      db.execute("INSERT INTO oauth_client (identifier, name, redirect_uri, client_uri, scope) VALUES (?, 'Test', ?, ?, 'all')",
          CLIENT, REDIRECT, "https://app.oauth33.example");
    }
  }

  @Test
  void codeLogsInOnceThroughTheLogInServlet() throws Exception {
    // Codes stand in for an identity provider's log-in: the member's domain must allow one
    TestSettings.set("identityProviders", "oauth33", "identityProvider.oauth33.issuer", "https://id.oauth33.example",
        "identityDomain.oauth33.example", "oauth33");
    try (Database db = Database.open()) {
      db.execute("UPDATE member SET email = 'member@oauth33.example' WHERE id = ?", member);
    }
    String code = CodeManager.singleton().issue(CLIENT, REDIRECT, member, null);
    Browser browser = new Browser();
    // An unregistered client leaves the code in place
    String failed = browser.send("POST", Browser.AUTHENTICATE, "action", "login", "auth_code", code, "client_id", "other").body();
    assertTrue(failed.contains("status=\"failed\""), failed);
    String success = browser.send("POST", Browser.AUTHENTICATE, "action", "login", "auth_code", code, "client_id", CLIENT).body();
    assertTrue(success.contains("status=\"success\""), success);
    failed = new Browser().send("POST", Browser.AUTHENTICATE, "action", "login", "auth_code", code, "client_id", CLIENT).body();
    assertTrue(failed.contains("status=\"failed\""), failed);
  }

  @Test
  void accessTokenAuthenticatesUntilRevoked() throws Exception {
    AccessTokenManager tokens = AccessTokenManager.singleton();
    Client client;
    try (Database db = Database.open()) {
      client = OAuthQuery.getClientByIdentifier(db, CLIENT);
      AccessToken token = tokens.issue(client, member, "all", true);
      assertEquals(32, token.token().length());
      assertEquals(3600, token.maxAge(TimeUnit.SECONDS));
      assertSame(token, tokens.getReusable(client, member, "all"));
      assertNull(tokens.getReusable(client, member, "admin"));
      assertEquals(member, bearer(db, token.token()));
      String masked = token.token().substring(0, 4) + "****" + token.token().substring(28);
      assertNull(tokens.revoke(masked, "other-client", member));
      assertSame(token, tokens.revoke(masked, CLIENT, member));
      assertNull(bearer(db, token.token()));
      assertNull(tokens.getReusable(client, member, "all"));
      AccessToken internal = tokens.issueInternal(CLIENT, member, 1);
      assertEquals("all", internal.scope());
      assertTrue(tokens.revokeForMember(member) >= 1);
      assertNull(tokens.get(internal.token()));
    }
  }

  /** @return the member that a request with this bearer token is run as */
  private static Long bearer(Database db, String token) {
    FakeHttp http = new FakeHttp();
    http.headers.put("Authorization", "Bearer " + token);
    Permissions perm = new Permissions();
    PermissionManager.check(http.request(), http.response(), db, perm, new ViewGroupCheck(null), false);
    return perm.getMemberId();
  }

  @Test
  void codeMatchesItsClientAndRedirectOnce() throws Exception {
    CodeManager codes = CodeManager.singleton();
    String code = codes.issue(CLIENT, REDIRECT, member, "all");
    assertEquals(32, code.length());
    assertNull(codes.consumeIfMatch(code, CLIENT, REDIRECT + "/other"));
    assertNull(codes.consumeIfMatch(code, "other", REDIRECT));
    AuthorizationCode found = codes.consumeIfMatch(code, CLIENT, REDIRECT);
    assertNotNull(found);
    assertEquals(member, found.getMemberId());
    assertNull(codes.consumeIfMatch(code, CLIENT, REDIRECT));
    codes.issue(CLIENT, REDIRECT, member, "all");
    assertTrue(codes.revokeForClient(CLIENT) >= 1);
  }

  @Test
  void storageKeepsItsLimitAndPurgesExpiredTokens() throws Exception {
    MemoryTokenStorage<AccessToken> storage = new MemoryTokenStorage<>(3, 1, TimeUnit.HOURS);
    try {
      OffsetDateTime now = OffsetDateTime.now();
      AccessToken expired = new AccessToken("expired-token-1", now.minusHours(2), now.minusHours(1), "c", 7, "all");
      AccessToken valid = new AccessToken("valid-token-abcd", now, now.plusHours(1), "c", 7, "all");
      AccessToken other = new AccessToken("other-token-abcd", now, now.plusHours(1), "d", 8, "all");
      storage.store(expired);
      storage.store(valid);
      storage.store(other);
      OAuthException full = assertThrows(OAuthException.class,
          () -> storage.store(new AccessToken("one-too-many", now, now.plusHours(1), "c", 7, "all")));
      assertEquals(OAuthErrorType.temporarily_unavailable, full.getErrorType());
      assertEquals(List.of(valid, other), storage.tokens(1, 5));
      assertNull(storage.remove("vali", "abcd", "d", 7));
      assertEquals(1, storage.purge());
      assertNull(storage.get("expired-token-1"));
      assertSame(valid, storage.remove("vali", "abcd", "c", 7));
      assertEquals(List.of(other), List.copyOf(storage.tokens()));
    } finally {
      storage.destroy();
    }
  }

}
