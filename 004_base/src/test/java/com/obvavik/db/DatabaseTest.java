/*
 * Each test runs against its own in-memory H2 database, and restore() reinitialises the default
 * one afterwards. The tests cover Transaction begin, abort and commit, with close rolling back
 * open work. They also cover setters that write through without a save while one open Database
 * hands out one instance per row. Children and links attached to an XLink before its insert must
 * be stored and deleted with it, and open() must refuse after disable().
 */
package com.obvavik.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.XLinks;
import com.obvavik.testing.TestWebApp;

/**
 * The rules the jobs rest on: transactions, write-through, one instance per row, the insert of
 * attached objects, and a disabled database.
 */
class DatabaseTest {

  /**
   * A new number for each test gives it a separate in-memory database, so no rows carry over
   * between tests.
   */
  private static final AtomicInteger COUNT = new AtomicInteger();

  @BeforeEach
  void init() {
    Database.init("jdbc:h2:mem:dbtest" + COUNT.incrementAndGet());
  }

  @AfterEach
  void restore() {
    // Back to the database of the test web application, which the other tests share
    TestWebApp.folder();
    Database.init();
  }

  @Test
  void commitRollbackAndClose() throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      newGroup(db, "aborted");
      tr.abort();
      tr.begin();
      newGroup(db, "committed");
      tr.commit();
      tr.abort(); // after a commit: nothing to undo
      // Commit work done on a database that another transaction began, as Permissions does
      tr.begin();
      newGroup(db, "handed-over");
      // A second Transaction on the same database commits what tr began, then starts another
      // transaction that nothing commits.
      new Transaction(db).commitAndStart();
      newGroup(db, "left-open");
    } // close rolls back the open transaction
    try (Database db = Database.open()) {
      // Only the two committed groups survive.
      assertNull(DatabaseQuery.getGroupByName(db, "aborted"));
      assertNotNull(DatabaseQuery.getGroupByName(db, "committed"));
      assertNotNull(DatabaseQuery.getGroupByName(db, "handed-over"));
      assertNull(DatabaseQuery.getGroupByName(db, "left-open"));
    }
  }

  @Test
  void settersWriteThroughAndRowsAreShared() throws Exception {
    Long memberId;
    try (Database db = Database.open()) {
      db.execute("INSERT INTO member (username, email) VALUES ('jo', 'jo@example.org')");
      Member jo = DatabaseQuery.getMemberByUsername(db, "jo");
      memberId = jo.getId();
      Group group = DatabaseQuery.getGroupByName(db, "public");
      // Two queries for one row return the same instance, and the email lookup ignores case.
      assertSame(group, DatabaseQuery.getGroupsByPrefix(db, "public").get(0));
      assertSame(jo, DatabaseQuery.getMemberByEmail(db, "JO@example.org"));
      group.setTitle("Everyone"); // no save call
      XLink xl = XLink.create(db);
      xl.setMember(jo);
      // insert returns the stored row, which the test keeps; from here on, setters write through.
      xl = xl.insert(db);
      xl.setStatus("Documentation-Old");
      // Loading the XLink by id resolves its member to the instance already held.
      assertSame(jo, DatabaseQuery.getXLinkById(db, xl.getId()).getMember());
    }
    try (Database db = Database.open()) {
      // A new connection sees both setter values, written without any save call.
      assertEquals("Everyone", DatabaseQuery.getGroupByName(db, "public").getTitle());
      XLink xl = db.first(XLink.TABLE, "SELECT * FROM xlink WHERE member_id = ?", memberId);
      assertEquals("Documentation-Old", xl.getStatus());
      assertSame(xl.getMember(), DatabaseQuery.getMemberById(db, memberId));
    }
  }

  @Test
  void attachedObjectsFollowTheirParent() throws Exception {
    Long versionId;
    Long rootId;
    try (Database db = Database.open()) {
      Group admin = DatabaseQuery.getAdminGroup(db);
      XLink root = XLink.create(db).insert(db);
      rootId = root.getId();
      // As XLinkRule.createVersionXLink: a new XLink gets its group link inserted, content added,
      // a reply link and a thread end before it is inserted itself
      XLink xl = new XLink();
      xl.setContentRole("Documentation-Version");
      GroupForXLink gfx = GroupForXLink.create(db);
      gfx.setGroup(admin);
      xl.addGroupsForXLink(gfx);
      // gfx is inserted while xl is still unsaved, yet it must be found among xl's group links
      // once xl is stored.
      gfx = gfx.insert(db);
      GroupForXLink dropped = GroupForXLink.create(db);
      dropped.setGroup(admin);
      xl.addGroupsForXLink(dropped);
      // Removed before xl's insert, so it is expected never to get an id.
      xl.removeGroupsForXLink(dropped);
      Content cont = Content.create(db);
      cont.setData("v1");
      xl.addContents(cont);
      root.addReplies(xl);
      xl.addReplyTos(root);
      xl.setThreadEnd(xl);
      // Both thread ends point at xl before it has an id, and both must read back as xl.
      root.setThreadEnd(xl);
      assertNull(xl.getId());
      xl = xl.insert(db);
      versionId = xl.getId();
      assertNull(dropped.getId(), "a group link removed before the insert is not stored");
      XLinkForAttachedXLink att = new XLinkForAttachedXLink();
      att.setXLink(xl);
      att.setAttachedXLink(root);
      att.insert(db);
      // The join row is inserted first and added afterwards, the reverse of gfx above.
      xl.addAttached(att);
      // As LocatorRule.addXLinkToLocator: the link is never inserted, and is added from both sides
      Locator loc = Locator.create(db).insert(db);
      LocatorForXLink lfx = LocatorForXLink.create(db);
      lfx.setRole("xref-source");
      lfx.setXLink(xl);
      loc.addXLinksForLocator(lfx);
      xl.addLocatorsForXLink(lfx);
      // This self-reply is expected not to appear in xl's replies.
      xl.addReplies(xl);
    }
    try (Database db = Database.open()) {
      // A new database checks what was stored, not the instances of the first one.
      XLink xl = DatabaseQuery.getXLinkById(db, versionId);
      XLink root = DatabaseQuery.getXLinkById(db, rootId);
      assertEquals("admin", xl.getGroupsForXLinkCol().iterator().next().getGroup().getName());
      assertEquals("v1", xl.getContents().next().getData());
      assertEquals(List.of(xl), List.copyOf(root.getRepliesCol()));
      assertTrue(xl.getRepliesCol().isEmpty(), "a thread root does not list itself");
      assertSame(root, XLinks.getThreadRoot(xl));
      assertSame(xl, xl.getThreadEnd());
      assertSame(xl, root.getThreadEnd());
      assertSame(root, xl.getAttached().iterator().next().getAttachedXLink());
      assertEquals(1, xl.getLocatorsForXLinkCol().size());
      // Adding lfx from both sides stores exactly one row, though it is never inserted directly.
      assertEquals(1, db.count("SELECT COUNT(*) FROM locator_for_xlink"));
      // The role filter matches because the stored role xref-source contains source.
      LocatorForXLink lfx = xl.getLocatorsForXLink(Predicates.predicateXLinkForLocatorRoleContains(db, "source")).next();
      assertNotNull(lfx.getLocator());
      // Deleting the XLink removes what hangs on it
      xl.delete(db);
      assertEquals(0, db.count("SELECT COUNT(*) FROM content"));
      assertTrue(root.getRepliesCol().isEmpty());
    }
  }

  @Test
  void disabledDatabaseRefusesToOpen() {
    Database.disable("Failed to initialize ObvaVik: test");
    // After disable(), open throws with the given message; restore() reinitialises so later tests
    // can open again.
    OpenDatabaseException ex = assertThrows(OpenDatabaseException.class, Database::open);
    assertEquals("Failed to initialize ObvaVik: test", ex.getMessage());
  }

  private static Group newGroup(Database db, String name) throws DatabaseException {
    // Inserts a group with the given name and returns the row that insert gives back.
    Group g = Group.create(db);
    g.setName(name);
    return g.insert(db);
  }
}
