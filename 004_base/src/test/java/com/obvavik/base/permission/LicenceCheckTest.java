package com.obvavik.base.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.rule.AdminRule;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.testing.Browser;
import com.obvavik.testing.FakeHttp;
import com.obvavik.testing.TestWebApp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The licence check refuses, with the settings as shipped; nothing here makes it pass.
 */
class LicenceCheckTest {

  private static long admin;

  @BeforeAll
  static void administrator() {
    admin = TestWebApp.member("lic32-admin", "secret-lic32");
    TestWebApp.join(admin, TestWebApp.group("admin"), "e");
  }

  @Test
  void adminRequestIsRefused() {
    Browser browser = new Browser();
    assertTrue(browser.login("lic32-admin", "secret-lic32").body().contains("status=\"success\""));
    assertEquals(403, browser.send("GET", "/service/admin/publish/status", "ps-processId", "x").statusCode());
    assertEquals(403, new Browser().send("GET", "/service/admin/publish/status", "ps-processId", "x").statusCode());
  }

  @Test
  void noShippedSettingPassesIt() throws Exception {
    for (String name : new String[] { "", TestWebApp.HOST, "127.0.0.1", GlobalSettings.getWebsiteAddress() }) {
      assertFalse(AdminRule.checkAllowed(name), name);
    }
    assertFalse(PermissionManager.checkAllowed());
    FakeHttp http = new FakeHttp();
    http.parameters.put("username", "lic32-admin");
    http.parameters.put("password", "secret-lic32");
    try (Database db = Database.open()) {
      assertFalse(AdminRule.checkRestrictions(db));
      Permissions perm = new Permissions();
      AdminSystemCheck check = new AdminSystemCheck(http.request());
      assertFalse(PermissionManager.check(http.request(), db, perm, check));
      assertEquals(admin, perm.getMemberId());
      assertTrue(perm.getAdminSystem(), "an administrator");
      assertFalse(check.access, "refused by the licence, not by the rights");
      assertNotNull(perm.getStatusMessage());
      assertFalse(AdminRule.checkLicense(db, perm, http.request()));
      assertFalse(PermissionManager.check(http.request(), db, new Permissions(), new CreateProjectCheck(http.request())));
      // Checks that leave the licence to the request-based check are refused there
      assertFalse(PermissionManager.check(http.request(), db, new Permissions(), new AdminSystemCheck()));
    }
  }

}
