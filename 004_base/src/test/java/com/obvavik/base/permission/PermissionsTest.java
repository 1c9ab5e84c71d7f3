/*
 * Runs permission checks through PermissionManager for three members of one group, each with a
 * different role, and for one member outside it. The first test drives the request path, where a
 * member logs in from Basic credentials or from parameters and the check records who they are. The
 * other test compares each check class across all four members. members() creates the members and
 * the group once, and later code finds the group again by name in new databases.
 */
package com.obvavik.base.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.testing.FakeHttp;
import com.obvavik.testing.TestWebApp;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Permission checks, allowed and refused.
 */
class PermissionsTest {

  /**
   * Member ids set once by members() and shared by every test; verdicts() writes its letters in
   * the order reviewer, contributor, manager, outsider.
   */
  private static long reviewer;
  private static long contributor;
  private static long manager;
  private static long outsider;

  @BeforeAll
  static void members() {
    long group = TestWebApp.group("perm31-team");
    reviewer = TestWebApp.member("perm31-rev", "secret-rev-31");
    contributor = TestWebApp.member("perm31-con", "secret-con-31");
    manager = TestWebApp.member("perm31-man", "secret-man-31");
    outsider = TestWebApp.member("perm31-out", "secret-out-31");
    // The roles are null, empty and "e" for the reviewer, contributor and manager. Only the
    // manager passes EditGroupCheck, and the reviewer alone fails EditURICheck.
    TestWebApp.join(reviewer, group, null);
    TestWebApp.join(contributor, group, "");
    TestWebApp.join(manager, group, "e");
  }

  /** Checks a request as the generators' adaptor does. */
  private static boolean check(FakeHttp http, Permissions perm, PermissionCheck check) throws Exception {
    try (Database db = Database.open()) {
      return PermissionManager.check(http.request(), http.response(), db, perm, check, false);
    }
  }

  @Test
  void requestLogsInWithBasicOrParameters() throws Exception {
    Group team = group();
    FakeHttp basic = new FakeHttp();
    basic.headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString("perm31-rev:secret-rev-31".getBytes(StandardCharsets.UTF_8)));
    Permissions perm = new Permissions();
    ViewGroupCheck view = new ViewGroupCheck(team);
    // Allowed by the check itself, refused by the licence check that follows it
    assertFalse(check(basic, perm, view));
    assertTrue(view.access);
    assertEquals(reviewer, perm.getMemberId());
    assertEquals(reviewer, basic.attributes.get("ps-memberid"));
    assertEquals(reviewer, SecurityUtils.getSessionMemberId(basic.request().getSession()));
    // username and password parameters, when there is no Authorization header
    FakeHttp params = new FakeHttp();
    params.parameters.put("username", "perm31-out");
    params.parameters.put("password", "secret-out-31");
    view = new ViewGroupCheck(team);
    perm = new Permissions();
    // The outsider logs in but is not in the group, so the check itself denies access.
    assertFalse(check(params, perm, view));
    assertFalse(view.access);
    assertEquals(outsider, perm.getMemberId());
    // Ignored beside another Authorization header; a wrong password leaves the request anonymous
    FakeHttp bearer = new FakeHttp();
    bearer.parameters.putAll(params.parameters);
    // With the same parameters and a Bearer token the server does not know, no member is logged
    // in.
    bearer.headers.put("Authorization", "Bearer unknown-token");
    perm = new Permissions();
    check(bearer, perm, new ViewGroupCheck(team));
    assertNull(perm.getMemberId());
    FakeHttp wrong = new FakeHttp();
    wrong.headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString("perm31-man:wrong".getBytes(StandardCharsets.UTF_8)));
    perm = new Permissions();
    check(wrong, perm, new ViewGroupCheck(team));
    assertNull(perm.getMemberId());
  }

  /** @return, for the reviewer, contributor, manager and outsider, whether the check passes */
  private static String verdicts(Function<Group, PermissionCheck> check) throws Exception {
    StringBuilder s = new StringBuilder();
    try (Database db = Database.open()) {
      for (long id : new long[] { reviewer, contributor, manager, outsider }) {
        Group team = DatabaseQuery.getGroupByName(db, "perm31-team");
        // Each member is checked without a request, with a new Permissions object and the details
        // loaded for that id.
        boolean ok = PermissionManager.check(id, new UserDetailsManager().get(db, id, false), db, new Permissions(), check.apply(team));
        s.append(ok ? 'Y' : 'n');
      }
    }
    return s.toString();
  }

  @Test
  void rightsFollowTheRoleInTheGroup() throws Exception {
    String document = "http://" + TestWebApp.HOST + GlobalSettings.getSitePrefix() + "/perm31/team/doc.psml";
    // Read the strings by position: viewing the group passes for all three members, editing it
    // only for the manager, and editing the document URL for the contributor and the manager.
    assertEquals("YYYn", verdicts(ViewGroupCheck::new));
    assertEquals("nnYn", verdicts(EditGroupCheck::new));
    assertEquals("nYYn", verdicts(g -> new EditURICheck(g, document)));
    // AddXLinksCheck takes the URL and the group name, not the group row.
    assertEquals("YYYn", verdicts(g -> new AddXLinksCheck(document, "perm31-team")));
    Member rev;
    try (Database db = Database.open()) {
      rev = DatabaseQuery.getMemberById(db, reviewer);
    }
    // Only the member themself (or an administrator) sees through a member check
    assertEquals("Ynnn", verdicts(g -> new ViewMemberCheck(rev, new ViewGroupCheck(g))));
    // Only its author sees or archives an author-only XLink, loaded in another database than the check's
    try (Database db = Database.open()) {
      XLink note = XLink.create(db);
      note.setAuthorOnly(true);
      note.setMember(DatabaseQuery.getMemberById(db, reviewer));
      note.insert(db);
      // The note is inserted in this database while verdicts opens its own, so the check must hold
      // for a row bound to another database. Only the reviewer, its author, passes.
      assertEquals("Ynnn", verdicts(g -> new ViewXLinkCheck(note)));
      assertEquals("Ynnn", verdicts(g -> new ArchiveXLinkCheck(null, note)));
    }
  }

  private static Group group() throws Exception {
    // The returned row's database is closed on return; check() then runs it against a new one.
    try (Database db = Database.open()) {
      return DatabaseQuery.getGroupByName(db, "perm31-team");
    }
  }

}
