/*
 * Checks the per-member cache of group flags, the membership etag cache and the comments date kept
 * in a group's state. In the first test a real login and service request fill UserDetailsManager;
 * in the second it is read straight from the database. A cached entry keeps its flags until
 * remove(member) drops it, and the next get then reads current memberships. A member's flags start
 * with r for every group and add c when the stored flags are non-null, followed by the stored
 * letters.
 */
package com.obvavik.base.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.testing.TestWebApp;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The caches of a member's group flags, of membership etags and of a group's state.
 */
class UserDetailsManagerTest {

  @Test
  void flagsCachedWhenTheMemberMakesARequest() {
    long member = TestWebApp.member("udm47", "secret-udm47");
    TestWebApp.join(member, TestWebApp.group("udm47-team"), "e");
    TestWebApp.join(member, TestWebApp.group("udm47-peers"), null);
    UserDetailsManager manager = new UserDetailsManager();
    // Drops any earlier entry, so the details read below can only come from the requests.
    manager.remove(member);
    TestWebApp.logout();
    TestWebApp.request("POST", "/servlet/com.obvavik.member.Authenticate", "action", "login",
        "login-username", "udm47", "login-password", "secret-udm47");
    TestWebApp.request("GET", "/service/groups/udm47-team/loadingzone/start");
    UserDetails details = manager.get(member, false);
    assertNotNull(details);
    // Stored flags "e" give "rce" and null gives just "r", following the rule above.
    assertEquals(Map.of("udm47-team", "rce", "udm47-peers", "r"), details.flags());
    TestWebApp.logout();
  }

  @Test
  void cachedUntilRemoved() throws Exception {
    long member = TestWebApp.member("udm47b", "secret-udm47b");
    TestWebApp.join(member, TestWebApp.group("udm47-b"), "");
    UserDetailsManager manager = new UserDetailsManager();
    MembershipCache etags = new MembershipCache();
    try (Database db = Database.open()) {
      UserDetails details = manager.get(db, member, false);
      // Stored flags "" give "rc".
      assertEquals("rc", details.getFlags("udm47-b"));
      assertEquals(details.flags(), manager.get(db, member).flags());
      Long etag = etags.getETag(member);
      assertEquals(etag, etags.getETag(member));
      TestWebApp.join(member, TestWebApp.group("udm47-c"), "a");
      // The membership added after the first read is missing: the cached entry still holds the old
      // flags.
      assertNull(manager.get(db, member, false).getFlags("udm47-c"));
      manager.remove(member);
      // After remove, the fresh read shows the new group, with stored "a" giving "rcea".
      assertEquals("rcea", manager.get(db, member, false).getFlags("udm47-c"));
      // The member's etag differs from the one read before the new membership.
      assertNotEquals(etag, etags.getETag(member));
      // A null member gets an empty map of flags instead of an error.
      assertEquals(Map.of(), manager.get(db, null, false).flags());
    }
  }

  @Test
  void groupStateKeepsTheLatestCommentsDate() throws Exception {
    long id = TestWebApp.group("udm47-state");
    try (Database db = Database.open()) {
      Group group = DatabaseQuery.getGroupById(db, id);
      GroupStateManager states = GroupStateManager.singleton();
      assertNull(states.getCommentsModified(db, group));
      // Rounded down to whole seconds so the date read back can be equal: 1700000000123 ms becomes
      // 1700000000000.
      Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
      states.setCommentsModified(group, now);
      assertEquals(now, states.getCommentsModified(db, group));
      Group pub = DatabaseQuery.getGroupByName(db, "public");
      states.setCommentsModified(pub, now);
      // The group named public keeps no comments date, even after one is set.
      assertNull(states.getCommentsModified(db, pub));
    }
  }
}
