package com.obvavik.base.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.FoundationException;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.testing.TestWebApp;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Creating a group or project (refused without a licence) and editing one.
 */
class GroupMediatorTest {

  @Test
  void createIsRefusedWithoutLicence() throws Exception {
    // the group limit is a licence setting, unset: creation stops at it
    TestWebApp.group("gm59");
    try (Database db = Database.open()) {
      GroupMediator project = new GroupMediator(db, null, "gm59new", "A new project", TestWebApp.HOST, null);
      project.setOwner("Tester");
      project.setProject(true);
      // The refusal shows up as NumberFormatException, not FoundationException. The checks after
      // both attempts prove that neither a group row nor a folder was left behind.
      assertThrows(NumberFormatException.class, () -> project.create(true, false));
      GroupMediator group = new GroupMediator(db, "gm59", "crew", "A new group", null, null);
      assertThrows(NumberFormatException.class, () -> group.create(false, true));
      assertNull(DatabaseQuery.getGroupByName(db, "gm59new"));
      // A subgroup is stored as parent, hyphen, name: parent "gm59" with name "crew" becomes
      // "gm59-crew", in folder gm59/crew.
      assertNull(DatabaseQuery.getGroupByName(db, "gm59-crew"));
      assertFalse(new File(TestWebApp.folder(), "gm59/crew").exists());
    }
  }

  @Test
  void namesAndValuesAreChecked() throws Exception {
    TestWebApp.group("gm59");
    TestWebApp.group("gm59-team");
    try (Database db = Database.open()) {
      String host = TestWebApp.HOST;
      assertThrows(FoundationException.class, () -> new GroupMediator(db, "gm59nothere", "x", "d", null, null));
      // A parent that is itself a subgroup is refused. So is a parent that does not exist.
      assertThrows(FoundationException.class, () -> new GroupMediator(db, "gm59-team", "x", "d", null, null));
      assertThrows(FoundationException.class, () -> new GroupMediator(db, null, "gm59x", "d", null, null));
      // A top-level group needs a host, and the host must be known.
      assertThrows(FoundationException.class, () -> new GroupMediator(db, null, "gm59x", "d", "nohost.example", null));
      assertThrows(FoundationException.class, () -> new GroupMediator(db, null, "Bad Name", "d", host, null));
      // "team" under "gm59" would be "gm59-team", which already exists.
      assertThrows(FoundationException.class, () -> new GroupMediator(db, "gm59", "team", "d", null, null));
      assertThrows(FoundationException.class, () -> new GroupMediator(db, "gm59", "t".repeat(56), "d", null, null));
      // The subgroup name limit is 55 characters: 55 passes, 56 fails.
      new GroupMediator(db, "gm59", "t".repeat(55), "d", null, null);
      // Descriptions allow up to 250 characters.
      assertThrows(FoundationException.class, () -> new GroupMediator(db, null, "gm59x", "d".repeat(251), host, null));
      GroupMediator m = new GroupMediator(db);
      m.setTitle("t".repeat(100));
      // Titles allow up to 100 characters.
      assertThrows(FoundationException.class, () -> m.setTitle("t".repeat(101)));
      assertThrows(FoundationException.class, () -> m.setOwner("o".repeat(101)));
      m.setVisibility("public");
      // "member-" followed by a name is an accepted visibility.
      m.setVisibility("member-abc");
      assertThrows(FoundationException.class, () -> m.setVisibility("Not valid"));
      assertThrows(FoundationException.class, () -> m.setTemplate("member" + "x".repeat(60)));
      assertThrows(FoundationException.class, () -> m.setDetailstype("d".repeat(151)));
      assertThrows(FoundationException.class, () -> m.setRelatedurl("u".repeat(251)));
      assertThrows(FoundationException.class, () -> m.setAccess("everyone"));
      assertThrows(FoundationException.class, () -> m.setCommenting("all"));
      assertThrows(FoundationException.class, () -> m.setModeration("public"));
      assertThrows(FoundationException.class, () -> m.setRegistration("open"));
      assertThrows(FoundationException.class, () -> m.setDefaultrole("manager"));
      assertThrows(FoundationException.class, () -> m.setDefaultnotify("hourly"));
    }
  }

  @Test
  void editSetsOnlyWhatWasGiven() throws Exception {
    long id = TestWebApp.group("gm59edit");
    try (Database db = Database.open()) {
      Group grp = DatabaseQuery.getGroupById(db, id);
      GroupMediator m = new GroupMediator(db);
      m.setTitle("Edited");
      m.setOwner("Someone");
      m.setVisibility("public");
      m.setAccess("public");
      m.setCommenting("contributor");
      m.setModeration("all");
      m.setRegistration("moderated");
      m.setDefaultrole("contributor");
      m.setDefaultnotify("weekly");
      m.setCommon(true);
      m.setEditURLs(true);
      assertTrue(m.edit(grp, true, false, false));
      assertEquals("Edited", grp.getTitle());
      assertEquals("Someone", grp.getOwner());
      assertEquals("public", grp.getControlGroupName());
      UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
      out.writeGroup(grp, true, true, false, true);
      // Attribute order is fixed, and the template defaults to the group name.
      assertEquals("<project id=\"" + id + "\" name=\"gm59edit\" title=\"Edited\" description=\"Test group gm59edit\""
          + " owner=\"Someone\" access=\"public\" common=\"true\" visibility=\"public\" template=\"gm59edit\""
          + " editurls=\"true\" commenting=\"contributor\" moderation=\"all\" registration=\"moderated\""
          + " defaultrole=\"contributor\" defaultnotify=\"weekly\"/>", out.toString());
      // Giving the same values again returns false, so the result of edit tells whether anything
      // changed.
      assertFalse(m.edit(grp, true, false, false));
      // others than admins leave owner, visibility and access; moderation by email drops 'e' and 'g'
      GroupMediator other = new GroupMediator(db);
      other.setOwner("Nobody");
      other.setAccess("member");
      other.setModeration("email");
      other.setRegistration("normal");
      other.setDefaultnotify("immediate");
      assertTrue(other.edit(grp, false, true, false));
      assertEquals("Someone", grp.getOwner());
      assertTrue(grp.getFlags().contains("p") && grp.getFlags().contains("f"));
      // The admin-only fields are untouched, but this edit still clears every one of the flags e,
      // g, r, c and w.
      for (char c : "egrcw".toCharArray()) assertFalse(grp.getFlags().indexOf(c) >= 0, grp.getFlags());
    }
  }

}
