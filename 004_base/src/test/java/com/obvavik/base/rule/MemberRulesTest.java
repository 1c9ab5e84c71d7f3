/*
 * Exercises the member rules against the test web app and its database. Each database test first
 * creates members and groups through TestWebApp. It then opens a Database in try-with-resources
 * and reads the model objects back through DatabaseQuery before calling the rule under test. The
 * tests print a Membership as XML, merge subgroup links into one Membership, and check name and
 * flag rules on plain maps of group names to flags. The last test parses member-details
 * configurations from XML and from legacy properties files written into a JUnit temporary folder.
 */
package com.obvavik.base.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Role;
import com.obvavik.testing.TestWebApp;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Memberships (as notifications read them), subgroup roles and the member rules.
 */
class MemberRulesTest {

  /**
   * JUnit injects a fresh temporary directory into each test; only the member-details test writes
   * files into it.
   */
  @TempDir
  File dir;

  @Test
  void membershipAsNotificationsWriteIt() throws Exception {
    long member = TestWebApp.member("mem60", "secret-mem60-1");
    long group = TestWebApp.group("mem60");
    // The member joins with flags "e", and the XML below then expects role manager, so this test
    // ties "e" to the printed manager role.
    TestWebApp.join(member, group, "e");
    try (Database db = Database.open()) {
      Membership membership = MemberForGroupRule.getMembership(DatabaseQuery.getGroupById(db, group),
          DatabaseQuery.getMemberById(db, member), true, false, db);
      UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
      // The three true flags, null and MEMBER visibility decide what the printer writes; the
      // assertions below expect the membership attributes, a member element with its email and a
      // project element.
      out.writeMembership(membership, true, true, true, null, MemberDetailsConfig.Visibility.MEMBER, db);
      String xml = out.toString();
      // matches needs the whole string to fit, so the trailing .* lets the rest of the document
      // follow the opening tag; the attribute order in the pattern is fixed, so reordering
      // attributes in the printer fails here.
      assertTrue(xml.matches("<membership id=\"\\d+\" email-listed=\"true\" notification=\"immediate\""
          + " status=\"\\w+\" role=\"manager\".*"), xml);
      // The surname Tester comes from how TestWebApp.member names members, as the full-name check
      // in memberRules also shows.
      assertTrue(xml.contains("<member id=\"" + member + "\" firstname=\"mem60\" surname=\"Tester\""), xml);
      assertTrue(xml.contains("email=\"mem60@example.org\""), xml);
      assertTrue(xml.contains("<project id=\"" + group + "\" name=\"mem60\""), xml);
    }
  }

  @Test
  void subgroupMembershipTakesTheMostPermissiveValues() throws Exception {
    long member = TestWebApp.member("sub60", "secret-sub60-1");
    long main = TestWebApp.group("sub60");
    long team = TestWebApp.group("sub60-team");
    long crew = TestWebApp.group("sub60-crew");
    TestWebApp.join(member, team, "e");
    // The member is in both subgroups, with "e" in the team and "a" in the crew, but not in main
    // itself.
    TestWebApp.join(member, crew, "a");
    try (Database db = Database.open()) {
      // The team link sets only role flags "c" and leaves listed and notification at the table
      // defaults.
      db.execute("INSERT INTO group_for_group (group_id, member_group_id, role_flags) VALUES (?, ?, 'c')", main, team);
      // The crew link leaves the role flags at their default but sets listed to FALSE and the
      // notification to Daily.
      db.execute("INSERT INTO group_for_group (group_id, member_group_id, listed, notification) VALUES (?, ?, FALSE, 'Daily')", main, crew);
      Member m = DatabaseQuery.getMemberById(db, member);
      Membership membership = new Membership(DatabaseQuery.getGroupById(db, main), m);
      // Each subgroup link of main is merged with the member's own row in that subgroup, so
      // addSubGroup runs once per link.
      for (GroupForGroup gfg : db.select(GroupForGroup.TABLE, "SELECT * FROM group_for_group WHERE group_id = ?", main)) {
        MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, gfg.getMemberGroup().getId(), member);
        // The member's rows are given Weekly in the team and None in the crew before merging, so
        // the link values and the row values conflict.
        mfg.setNotification(gfg.getMemberGroup().getId() == team ? "Weekly" : "None");
        membership.addSubGroup(gfg, mfg);
      }
      assertTrue(membership.isSubGroupMember());
      // the link's role "c" overrides the manager role in the team; the crew's approver role wins
      assertEquals(Role.APPROVER, membership.getRole());
      // A subgroup decided the role, so it is not inherited; the same holds for notification and
      // listing below.
      assertFalse(membership.isInheritRole());
      // the crew link's daily notification beats the member's weekly one in the team
      assertEquals(Notification.DAILY, membership.getNotification());
      assertFalse(membership.isInheritNotification());
      // the crew link unlists the member, the team lists them
      assertTrue(membership.getListed());
      assertFalse(membership.isInheritListed());
      assertFalse(membership.isDeleted());
      // The subgroup string is comma-separated, so two parts means each of the two links was added
      // once.
      assertEquals(2, membership.getSubgroupsAsString().split(",").length);
    }
    // The moderator attribute maps to MANAGER and moderator_approve to APPROVER.
    assertSame(SubGroupRole.MANAGER, SubGroupRole.forAttribute(Role.MODERATOR.attribute()));
    assertSame(SubGroupRole.APPROVER, SubGroupRole.forAttribute("moderator_approve"));
    // The flags "ce" map to no single subgroup role, so the lookup returns null.
    assertNull(SubGroupRole.forGroupForGroupFlags("ce"));
    // GUEST ranks above null, and REVIEWER does not rank above CONTRIBUTOR.
    assertTrue(SubGroupRole.GUEST.isHigher(null) && !SubGroupRole.REVIEWER.isHigher(SubGroupRole.CONTRIBUTOR));
    assertSame(Notification.DAILY, Notification.forFlags("wi"));
    // Unrecognised flags such as "xyz" give IMMEDIATE.
    assertSame(Notification.IMMEDIATE, Notification.forFlags("xyz"));
    assertSame(Notification.ESSENTIAL, Notification.forType("essential"));
    // toString gives the lower-case form seen in the notification attribute of the XML test.
    assertEquals("none", Notification.NONE.toString());
  }

  @Test
  void memberRules() throws Exception {
    // The map stands for a user's groups and their flags; "abc-team" counts for project "abc",
    // while "abcd" merely shares the prefix.
    Map<String, String> details = Map.of("abc-team", "ce", "abcd", "e", "guests", "g", "plain", "", "open", "r");
    assertTrue(MemberRule.isManagerForProject(details, "abc"));
    // "abcd" with "e" alone does not make the user a manager of project "abc".
    assertFalse(MemberRule.isManagerForProject(Map.of("abcd", "e"), "abc"));
    // isProjectManager takes the project first and the map second, and it returns false for this
    // map.
    assertFalse(MemberRule.isProjectManager("abc", details));
    assertTrue(MemberRule.isContributorForGroupNameFlag(details, "abc-team", "c"));
    assertFalse(MemberRule.isContributorForGroupNameFlag(details, "abcd", "c"));
    // A user in the admin group counts as a contributor for "abcd", although that group is not in
    // the map.
    assertTrue(MemberRule.isContributorForGroupNameFlag(Map.of("admin", ""), "abcd", "c"));
    assertTrue(MemberRule.isReviewerForGroupName(details, "plain"));
    // Empty flags make a reviewer in the test above, while the "g" flag and a group absent from
    // the map do not.
    assertFalse(MemberRule.isReviewerForGroupName(details, "guests") || MemberRule.isReviewerForGroupName(details, "none"));
    // A name of 19 characters passes and one of 20 fails.
    assertTrue(MemberRule.isNameValid("x".repeat(19)) && !MemberRule.isNameValid("x".repeat(20)));
    try (Database db = Database.open()) {
      Group open = group(db, "open", "o");
      Group team = group(db, "abc-team", "o");
      Group anyone = group(db, "plain", "a");
      Group deleted = group(db, "abcd", "ad");
      // Of these five groups, only team ("o", user flags "ce") and anyone ("a", user flags empty)
      // must remain, in their input order.
      Group pub = group(db, "public", "a");
      // 'o' limits comments to contributors; 'a' opens them to all; 'd' and public groups never
      assertEquals(List.of(team, anyone), List.copyOf(MemberRule.removeNonCommentGroups(
          List.of(open, team, anyone, deleted, pub), details)));
      Member m = DatabaseQuery.getMemberById(db, TestWebApp.member("rule60", "secret-rule60-1"));
      assertEquals("rule60 Tester", MemberRule.getFullName(m));
      // Both the id as text and the username resolve to the very same Member instance.
      assertSame(m, MemberRule.getMember(db, m.getId().toString()));
      assertSame(m, MemberRule.getMember(db, "rule60"));
      // A member made by TestWebApp is expected to be activated, not disabled, and to have an
      // email.
      assertTrue(MemberRule.isMemberActivated(m) && !MemberRule.isMemberDisabled(m) && MemberRule.hasEmail(m));
    }
  }

  @Test
  void memberDetailsConfiguration() throws Exception {
    File xml = new File(dir, "details.xml");
    // Three fields: a valid one at position 2, one at position 16, and one at position 3 with a
    // space in its name and an unknown visibility.
    Files.writeString(xml.toPath(), "<member-details shared=\"true\">"
        + "<field position=\"2\" name=\"phone\" title=\"Phone\" editable=\"true\" visibility=\"Group\"/>"
        + "<field position=\"16\" name=\"x\" visibility=\"group\"/>"
        + "<field position=\"3\" name=\"bad name\" visibility=\"other\"/></member-details>");
    MemberDetailsConfig config = MemberDetailsConfig.parse(xml);
    assertTrue(config.isShared());
    assertEquals("phone", config.getFieldConfig(2).name());
    assertTrue(config.isEditable(2) && config.isVisibleTo(2, MemberDetailsConfig.Visibility.GROUP));
    // The invalid name is replaced by "field" plus the position, so position 3 gives field3.
    assertEquals("field3", config.getFieldConfig(3).name());
    // With the unknown visibility, field 3 is not editable and not visible to members, yet the
    // next line shows managers can see it.
    assertFalse(config.isEditable(3) || config.isVisibleTo(3, MemberDetailsConfig.Visibility.MEMBER));
    assertTrue(config.isVisibleTo(3, MemberDetailsConfig.Visibility.MANAGER));
    // Positions 1 and 15 were never declared, so both report undefined.
    assertFalse(config.isDefined(1) || config.isDefined(15));
    File legacy = new File(dir, "details.properties");
    // Each key holds a count, and positions fill in the order listed, writable, readonly, hidden.
    // With one of each, positions 1 to 4 get one kind each and position 5 stays undefined, as the
    // assertions below trace.
    Files.writeString(legacy.toPath(), "listed=1\nwritable=1\nreadonly=1\nhidden=1\n");
    MemberDetailsConfig old = MemberDetailsConfig.loadProperties(legacy);
    assertFalse(old.isShared());
    assertTrue(old.isEditable(1) && old.isVisibleTo(1, MemberDetailsConfig.Visibility.GROUP));
    assertTrue(old.isEditable(2) && !old.isVisibleTo(2, MemberDetailsConfig.Visibility.GROUP));
    assertTrue(!old.isEditable(3) && old.isVisibleTo(3, MemberDetailsConfig.Visibility.MEMBER));
    assertTrue(old.isDefined(4) && !old.isVisibleTo(4, MemberDetailsConfig.Visibility.MEMBER) && !old.isDefined(5));
  }

  /**
   * Builds a Group with only a name and flags, which is all removeNonCommentGroups reads in the
   * test above; no insert is called.
   */
  private static Group group(Database db, String name, String flags) {
    Group g = Group.create(db);
    g.setName(name);
    g.setFlags(flags);
    return g;
  }

}
