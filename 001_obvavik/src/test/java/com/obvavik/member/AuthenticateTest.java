package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.testing.TestWebApp;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Job 5: log in and log out through the running program.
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

}
