/*
 * Checks that failed log-ins, password-reset requests and authenticator attempts lock accounts,
 * and that unlocking clears the lock. The first test goes through a Browser to the test web app.
 * It then calls PermissionManager with the credentials as request parameters. The second test
 * calls AccountLockout directly, using fresh names.
 */
package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.db.Database;
import com.obvavik.testing.Browser;
import com.obvavik.testing.FakeHttp;
import com.obvavik.testing.TestWebApp;

import java.util.function.IntSupplier;

import org.junit.jupiter.api.Test;

/**
 * Failed log-ins lock the account for a while; the limits are drawn between the settings'
 * bounds (by default 5 to 10 attempts, 30 to 60 minutes).
 */
class AccountLockoutTest {

  /** @return the attempt that locked the account, 0 if none of ten did */
  private static int attemptThatLocks(IntSupplier attempt) {
    for (int i = 1; i <= 10; i++) {
      // Stops at the first attempt that reports a lock, so no further attempts are made.
      if (attempt.getAsInt() != 0) return i;
    }
    return 0;
  }

  @Test
  void wrongPasswordsLockTheAccount() throws Exception {
    TestWebApp.member("lock42", "secret-lock42");
    Browser browser = new Browser();
    // Each wrong log-in returns 1 once the response carries the locked status.
    int locking = attemptThatLocks(() -> browser.login("lock42", "wrong").body().contains("status=\"locked\"") ? 1 : 0);
    // The lock must come at attempt 5 to 9.
    assertTrue(locking >= 5 && locking < 10, "locked at attempt " + locking);
    // The right password is refused while the account is locked.
    String locked = browser.login("lock42", "secret-lock42").body();
    assertTrue(locked.contains("status=\"locked\""), locked);
    // Requests with the password are stopped too
    FakeHttp http = new FakeHttp();
    http.parameters.put("username", "lock42");
    http.parameters.put("password", "secret-lock42");
    Permissions perm = new Permissions();
    try (Database db = Database.open()) {
      // The permission check fails for the locked account even with the right password in the
      // request.
      assertFalse(PermissionManager.check(http.request(), db, perm, new ViewGroupCheck(null)));
    }
    assertEquals(Permissions.Status.OTHER, perm.getStatus());
    assertTrue(perm.getStatusMessage().contains("lock42 has been locked"), perm.getStatusMessage());
    AccountLockout.unlockLogin("lock42");
    String success = browser.login("lock42", "secret-lock42").body();
    assertTrue(success.contains("status=\"success\""), success);
  }

  @Test
  void limitsAndOtherLocks() {
    // Loading a page first sets up the program's caches.
    TestWebApp.url("/"); // the program's caches
    // Eight separate usernames, and each must lock within the bounds.
    for (int i = 0; i < 8; i++) {
      String username = "lock42-" + i;
      int locking = attemptThatLocks(() -> {
        AccountLockout.badLogin(username);
        return AccountLockout.isLoginLocked(username) ? 1 : 0;
      });
      assertTrue(locking >= 5 && locking < 10, username + " locked at attempt " + locking);
    }
    AccountLockout.lockResetPassword("lock42@example.org");
    assertTrue(AccountLockout.isResetPasswordLocked("lock42@example.org"));
    AccountLockout.unlockResetPassword("lock42@example.org");
    assertFalse(AccountLockout.isResetPasswordLocked("lock42@example.org"));
    AccountLockout.lockResetPassword("No Email");
    // A value that is not an email address is never put under lock.
    assertFalse(AccountLockout.isResetPasswordLocked("No Email"));
    // Authenticator failures lock at exactly the fifth attempt.
    assertEquals(5, attemptThatLocks(() -> {
      AccountLockout.badAuthenticator("lock42-key");
      return AccountLockout.isAuthenticatorLocked("lock42-key") ? 1 : 0;
    }));
    AccountLockout.unlockAuthenticator("lock42-key");
    assertFalse(AccountLockout.isAuthenticatorLocked("lock42-key"));
  }

}
