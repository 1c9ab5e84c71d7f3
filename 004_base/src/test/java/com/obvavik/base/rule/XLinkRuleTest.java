/*
 * Drives workflow, version and comment XLinks through XLinkRule in the order a load adds them.
 * Each database test opens a Transaction on the Database and creates a URI under the group's
 * folder. It then adds XLinks and commits before checking the mail or the thread state.
 * Notification mail is found by polling TestWebApp.OUTBOX. The last test checks due-date parsing
 * and content validation without the database.
 */
package com.obvavik.base.rule;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.URIException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.testing.TestWebApp;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Workflows as a load adds them, with their notification, versions and content checks.
 */
class XLinkRuleTest {

  @Test
  void workflowAsLoadingAddsIt() throws Exception {
    long author = TestWebApp.member("wf58a", "secret-wf58a-1");
    long other = TestWebApp.member("wf58b", "secret-wf58b-1");
    TestWebApp.group("wf58");
    long gid = TestWebApp.group("wf58-team");
    TestWebApp.join(author, gid, "e");
    // The second member joins with empty flags, and the mails below are expected at that member's
    // address.
    TestWebApp.join(other, gid, "");
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group group = DatabaseQuery.getGroupById(db, gid);
      Member a = DatabaseQuery.getMemberById(db, author);
      Member b = DatabaseQuery.getMemberById(db, other);
      URI uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, "http", TestWebApp.HOST, 80,
          GlobalSettings.getSitePrefix() + "/wf58/team/plan.txt", null, null, "Plan", "text/plain", true);
      // A workflow with no status, priority, assignee, due date or content is rejected with
      // URIException.
      assertThrows(URIException.class, () -> XLinkRule.createWorkflowXLink(db, uri, a, new Date(), null, null, null,
          null, null, null, "", "text/plain", false, group, false));
      Date due = XLinkRule.parseDueDate("2030-01-31");
      // The first workflow sets status, priority, the assignee both as an id and as a Member, a
      // due date and two labels.
      XLink first = XLinkRule.createWorkflowXLink(db, uri, a, new Date(), "Initial", "High", other, b, due,
          new String[] {"draft", "q1"}, "Please check", "text/plain", false, group, false);
      // commitAndStart commits the workflow and opens a new transaction, which the notification
      // call then uses.
      tr.commitAndStart();
      XLinkRule.sendWorkflowNotification(db, tr, uri, first, Notify.NORMAL, false);
      tr.commit();
      // received polls the outbox, so the mail may arrive after the notification call has
      // returned.
      MimeMessage mail = received("wf58b@example.org", "Plan");
      assertTrue(mail.getSubject().contains("Plan"), mail.getSubject());
      String text = ((jakarta.mail.Multipart) mail.getContent()).getBodyPart(0).getContent().toString();
      // The message text must appear exactly once: its first and last index are equal.
      assertTrue(text.startsWith("Workflow change:") && text.indexOf("Please check") == text.lastIndexOf("Please check"), text);
      // the next workflow keeps what it does not change; the epoch clears the due date
      tr.begin();
      XLink next = XLinkRule.createWorkflowXLink(db, uri, b, new Date(), "Done", null, null, null, null,
          null, "", "text/plain", false, group, false);
      assertEquals("High", next.getPriority());
      assertEquals(due, next.getDueDate());
      assertSame(b, next.getAssignedTo());
      // The assigned date also stays the one from the first workflow.
      assertEquals(first.getAssignedDate(), next.getAssignedDate());
      // Assignee id 0 clears the assignment, while status and priority are passed as null.
      XLink cleared = XLinkRule.createWorkflowXLink(db, uri, b, new Date(), null, null, 0L, null, new Date(0),
          null, "", "text/plain", false, group, false);
      tr.commit();
      // Status stays Done because null was passed.
      assertEquals("Done", cleared.getStatus());
      assertNull(cleared.getDueDate());
      assertNull(cleared.getAssignedTo());
      // The thread end of the first workflow moves to the latest one, while the root workflow of
      // the URI stays the first.
      assertSame(cleared, first.getThreadEnd());
      assertSame(first, URIRule.getRootWorkflowForURI(db, uri));
      assertTrue(XLinkRule.isTask(next) && XLinkRule.isIndexable(first) && XLinkRule.belongsToGroup(first, group));
      assertEquals(new TreeSet<>(Arrays.asList("draft", "q1")), new TreeSet<>(Arrays.asList(Labels.getLabels(first))));
      // a version: notified, numbered versions sort by number
      tr.begin();
      // Version 1.10 with a description; the Notify.NORMAL argument mails the group.
      XLink version = XLinkRule.createVersionXLink(db, uri, "1.10", null, a, new Date(), null, "First release",
          group, Notify.NORMAL, false);
      tr.commit();
      assertEquals("Documentation-Version", version.getContentRole());
      // The subject carries the group name in brackets, then the title and version.
      assertTrue(received("wf58b@example.org", "Plan version 1.10").getSubject().startsWith("[wf58-team]"));
      // Parts are compared as numbers, so 1.10 is greater than 1.9 although text order says
      // otherwise.
      assertTrue(new XLinkRule.NumericalVersion("1.10").compareTo(new XLinkRule.NumericalVersion("1.9")) > 0);
      assertEquals(new XLinkRule.NumericalVersion("3"), new XLinkRule.NumericalVersion("3.0"));
      // Three parts fail with NumberFormatException.
      assertThrows(NumberFormatException.class, () -> new XLinkRule.NumericalVersion("1.2.3"));
    }
  }

  @Test
  void commentsMovedArchivedAndDeleted() throws Exception {
    long author = TestWebApp.member("wf58a", "secret-wf58a-1");
    TestWebApp.group("wf58");
    long gid = TestWebApp.group("wf58-team");
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member a = DatabaseQuery.getMemberById(db, author);
      URI uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, "http", TestWebApp.HOST, 80,
          GlobalSettings.getSitePrefix() + "/wf58/team/notes.txt", null, null, "Notes", "text/plain", true);
      // A root comment with two replies, all on the default fragment.
      XLink root = comment(db, a, uri, null);
      XLink first = comment(db, a, uri, root.getId());
      XLink second = comment(db, a, uri, root.getId());
      assertEquals(2, root.getRepliesCol().size());
      // deleting the root moves its replies to another fragment, under the first reply
      Long rootId = root.getId();
      // The part-2 locator is where the replies of the deleted root move to.
      XLinkRule.deleteXLink(db, tr, root, LocatorRule.getLocatorByURIFragment(db, uri, "part-2"));
      assertNull(DatabaseQuery.getXLinkById(db, rootId));
      assertEquals("part-2", LocatorRule.getLocatorByXLink(first).getFragment());
      assertEquals(java.util.List.of(second), java.util.List.copyOf(first.getRepliesCol()));
      assertSame(second, first.getThreadEnd());
      // archived and restored
      assertTrue(XLinkRule.archiveXLink(second));
      assertEquals("archive-Comment", second.getContentRole());
      assertFalse(XLinkRule.archiveXLink(second));
      // With its only reply archived, recomputing the thread end gives the first comment itself.
      XLinkRule.updateThreadEnd(first);
      assertSame(first, first.getThreadEnd());
      assertTrue(XLinkRule.unarchiveXLink(second));
      // Without a target locator, deleteXLink returns the ids it removed: the comment and its
      // reply.
      assertEquals(new TreeSet<>(java.util.List.of(first.getId(), second.getId())),
          new TreeSet<>(XLinkRule.deleteXLink(db, first)));
      tr.commit();
    }
  }

  /**
   * Inserts an accepted comment by the author dated now, then attaches it to the default fragment
   * of the URI, as a reply when replyTo is not null.
   */
  private static XLink comment(Database db, Member author, URI uri, Long replyTo) throws Exception {
    XLink xl = XLink.create(db);
    xl.setContentRole(XLinkRule.COMMENT_ROLE);
    xl.setAccepted(Boolean.TRUE);
    xl.setMember(author);
    xl.setDate(new Date());
    xl = xl.insert(db);
    XLinkRule.addXLink(db, xl, uri, "default", replyTo);
    return xl;
  }

  @Test
  void dueDatesAndContent() throws Exception {
    Date date = XLinkRule.parseDueDate("2030-01-31");
    // A date-only value is set to 18:00, which is 18 * 3600 * 1000 ms after the midnight that
    // ISO8601 parses.
    assertEquals(ISO8601.CALENDAR_DATE.parse("2030-01-31").getTime() + 18 * 3600 * 1000L, date.getTime());
    // A full date-time is taken as given.
    assertEquals(ISO8601.DATETIME.parse("2030-01-31T09:30:00Z"), XLinkRule.parseDueDate("2030-01-31T09:30:00Z"));
    assertThrows(java.text.ParseException.class, () -> XLinkRule.parseDueDate("31/01/2030"));
    assertEquals("<p>Hi</p>", XLinkRule.validateContent("application/xhtml+xml", "<p>Hi</p>"));
    // Script elements are removed from XHTML, and content that is only a script is rejected.
    assertFalse(XLinkRule.validateContent("application/xhtml+xml", "<p>Hi<script>x()</script></p>").contains("script"));
    assertThrows(FoundationException.class, () -> XLinkRule.validateContent("application/xhtml+xml", "<script>x()</script>"));
    // Malformed XML throws, plain text is passed through unchecked, and null gives null.
    assertThrows(FoundationException.class, () -> XLinkRule.validateContent("application/xml", "<a><b></a>"));
    assertEquals("<a><b></a>", XLinkRule.validateContent("text/plain", "<a><b></a>"));
    assertNull(XLinkRule.validateContent("application/xml", null));
  }

  /** @return the mail sent to that address with that in its subject. */
  private static MimeMessage received(String email, String subject) throws Exception {
    // Polls up to 100 times at 100 ms, about ten seconds in all, before the AssertionError.
    for (int i = 0; i < 100; i++) {
      for (MimeMessage m : TestWebApp.OUTBOX) {
        for (Address to : m.getAllRecipients()) {
          if (to.toString().contains(email) && m.getSubject().contains(subject)) return m;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("No mail to " + email);
  }

}
