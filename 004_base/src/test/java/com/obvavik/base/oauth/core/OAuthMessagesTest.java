package com.obvavik.base.oauth.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.db.oauth.Scope;
import com.obvavik.testing.FakeHttp;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * OAuth requests read and responses written.
 */
class OAuthMessagesTest {

  /** A response with the parameters given, in pairs. */
  private static OAuthResponse response(int status, String realm, String... nameValues) {
    OAuthResponse res = new OAuthResponse(status) {
    };
    res.realm = realm;
    for (int i = 0; i + 1 < nameValues.length; i += 2) res.setParameter(OAuthParameter.valueOf(nameValues[i]), nameValues[i + 1]);
    return res;
  }

  @Test
  void tokenResponseInEachFormat() throws Exception {
    String[] token = { "scope", "all read", "expires_in", "3600", "token_type", "Bearer", "access_token", "a/b=c", "state", "" };
    FakeHttp json = new FakeHttp();
    response(200, "", token).toJSONMessage(json.response());
    assertEquals("{\"access_token\":\"a/b=c\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"scope\":\"all read\"}", json.body.toString());
    assertEquals("no-store", json.responseHeaders.get("Cache-Control"));
    assertEquals("application/json; charset=utf-8", json.contentType);
    FakeHttp body = new FakeHttp();
    response(200, "", token).toBodyMessage(body.response());
    assertEquals("access_token=a%2Fb%3Dc&token_type=Bearer&expires_in=3600&scope=all+read", body.body.toString());
    FakeHttp xml = new FakeHttp();
    response(200, "", token).toXMLMessage(xml.response());
    assertEquals("<oauth access_token=\"a/b=c\" token_type=\"Bearer\" expires_in=\"3600\" scope=\"all read\"/>", xml.body.toString());
    assertEquals(Map.of("Cache-Control", "no-store"), xml.responseHeaders);
  }

  @Test
  void redirectsCarryParametersInQueryOrFragment() throws Exception {
    FakeHttp error = new FakeHttp();
    response(302, "", "error", "access_denied", "state", "s 1").location("https://app.example/cb?x=1").toQueryMessage(error.response());
    assertEquals("https://app.example/cb?x=1&state=s+1&error=access_denied", error.redirect);
    FakeHttp code = new FakeHttp();
    response(302, "", "code", "abc").location("https://app.example/cb").toQueryMessage(code.response());
    assertEquals("https://app.example/cb?code=abc", code.redirect);
    FakeHttp implicit = new FakeHttp();
    response(302, "", "access_token", "t", "refresh_token", "r").location("https://app.example/cb").toQueryMessage(implicit.response());
    assertEquals("https://app.example/cb#access_token=t", implicit.redirect);
  }

  @Test
  void unauthorizedResponsesChallengeTheClient() throws Exception {
    FakeHttp http = new FakeHttp();
    response(401, "obvavik", "error", "invalid_token", "error_description", "Token\r\nexpired").toJSONMessage(http.response());
    assertEquals(401, http.status);
    assertEquals("Bearer realm=\"obvavik\",error=\"invalid_token\",error_description=\"Token  expired\"",
        http.responseHeaders.get("WWW-Authenticate"));
    assertEquals("Bearer", OAuthResponse.encodeWWWAuthenticateHeader("", Map.of()));
  }

  @Test
  void requestTakesClientCredentialsFromBasicFirst() {
    FakeHttp http = new FakeHttp();
    http.parameters.putAll(Map.of("client_id", "param-id", "client_secret", "param-secret", "scope", "all,admin",
        "redirect_uri", "https://app.example/cb"));
    OAuthRequest params = new OAuthRequest(http.request()) {
    };
    assertEquals("param-id", params.getClientId());
    assertEquals("param-secret", params.getClientSecret());
    assertEquals(Set.of(Scope.ALL, Scope.ADMIN), params.getScopes());
    assertEquals("https://app.example/cb", params.getRedirectURI());
    http.headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString("id:se:cret".getBytes(StandardCharsets.UTF_8)));
    OAuthRequest basic = new OAuthRequest(http.request()) {
    };
    assertEquals("id", basic.getClientId());
    assertEquals("se:cret", basic.getClientSecret());
    assertEquals("Basic", basic.getAuthScheme());
    http.headers.put("Authorization", "Basic not-base64!");
    assertEquals("param-id", new OAuthRequest(http.request()) {
    }.getClientId());
    assertTrue(new OAuthRequest(new FakeHttp().request()) {
    }.getScopes().isEmpty());
  }

}
