/*
 * Tests the mail module end to end: each send goes through Emails or EmailSender against a real
 * database, and each check reads the result back from TestWebApp.OUTBOX through received. received
 * polls because some sends finish on a NotificationSenderThread rather than in the caller. threads
 * lists those threads through ProcessManager, so a test can wait until the background work has
 * ended. smtpAsyncSendsInTheBackground rewrites global.properties and must restore it and call
 * reloadSettings in its finally block, or later tests would run with its settings. The remaining
 * tests cover template lookup, address checks, copies of senders and the order of the bounce log.
 */
package com.obvavik.base.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.thread.ProcessManager;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.testing.TestWebApp;

import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Mail from the notification templates, sent now or by the notification thread.
 */
class EmailsTest {

  @Test
  void systemAlertFromItsTemplates() throws Exception {
    // The alert is looked for at this member's address, so the test relies on the member being
    // joined to the admin group before the alert is sent.
    long admin = TestWebApp.member("alert63", "secret-alert63-1");
    try (Database db = Database.open()) {
      TestWebApp.join(admin, DatabaseQuery.getAdminGroup(db).getId(), "e");
      // The body holds angle brackets so the two parts can be told apart: the plain text part
      // keeps them as they are and the HTML part must escape them.
      Emails.sendSystemAlert(db, SystemAlert.of("Disk full", "The disk <is> full"));
    }
    // The member name is unique to this test, so the first matching mail is the alert.
    MimeMessage mail = received("alert63@example.org").get(0);
    assertEquals("SYSTEM ALERT: Disk full", mail.getSubject());
    assertTrue(mail.getFrom()[0].toString().contains("ObvaVik"), mail.getFrom()[0].toString());
    // A multipart/alternative with exactly two parts, plain text first and HTML second; the
    // indexes below depend on that order.
    MimeMultipart alternative = (MimeMultipart) mail.getContent();
    assertEquals(2, alternative.getCount());
    BodyPart text = alternative.getBodyPart(0);
    assertTrue(text.isMimeType("text/plain"));
    assertTrue(text.getContent().toString().contains("The disk <is> full"), text.getContent().toString());
    BodyPart html = alternative.getBodyPart(1);
    assertTrue(html.isMimeType("text/html"));
    // The expected escaping turns < into &lt; and > into &gt;, inside a paragraph element.
    assertTrue(html.getContent().toString().contains("<p>The disk &lt;is&gt; full</p>"), html.getContent().toString());
  }

  @Test
  void sentByTheNotificationThread() throws Exception {
    // The returned folder is not used; the call is made only for the setup it performs before the
    // database is opened.
    TestWebApp.folder();
    try (Database db = Database.open()) {
      // The subject starts with "ObvaVik error " followed by the fifth argument ("load") and a
      // bar. The body is the bare message, so the content is a plain string and is compared after
      // trimming.
      Emails.sendErrorReport(db, "report64@example.org", null, "Something failed", "load", Boolean.TRUE);
      MimeMessage report = received("report64@example.org").get(0);
      assertTrue(report.getSubject().startsWith("ObvaVik error load |"), report.getSubject());
      assertEquals("Something failed", report.getContent().toString().trim());
      // more recipients than a thread sends at once go to the background
      EmailSender sender = new EmailSender(null);
      sender.setFromObvaVik();
      sender.setContent("Hello all", "Many");
      // Each address is distinct, so received can find every one of the 21 mails separately.
      for (int i = 0; i < 21; i++) sender.addRecipient("many64-" + i + "@example.org", "Reader " + i, null);
      // For this many recipients the call is expected to return false, yet every mail still
      // arrives. That is why each mail is waited for by received rather than read at once.
      assertFalse(Emails.sendEmail(sender, "tester", null, db, Boolean.FALSE));
      for (int i = 0; i < 21; i++) assertEquals("Many", received("many64-" + i + "@example.org").get(0).getSubject());
    }
    // Waits up to 50 × 100 ms = 5 s for the notification threads to end, then requires that none
    // are left, so no background send runs on into later tests.
    for (int i = 0; i < 50 && !threads().isEmpty(); i++) Thread.sleep(100);
    assertEquals(List.of(), threads());
  }

  @Test
  void smtpAsyncSendsInTheBackground() throws Exception {
    // The file is kept exactly as it was read, so the finally block can write it back unchanged.
    File global = new File(TestWebApp.folder(), "WEB-INF/config/global.properties");
    String settings = Files.readString(global.toPath());
    try (Database db = Database.open()) {
      // a sender without content fails: in the caller when sent now, in the thread otherwise
      EmailSender empty = new EmailSender(null);
      empty.setFromObvaVik();
      empty.addRecipient("async64@example.org", null, null);
      // With the default settings the send happens in the caller, so the missing content throws
      // here.
      assertThrows(IllegalStateException.class, () -> empty.send(db, null, null));
      // The leading newline keeps the new key off the file's last line when that line has no line
      // break.
      Files.writeString(global.toPath(), settings + "\nsmtpAsync=true\n");
      reloadSettings();
      // With smtpAsync on, the same empty sender must not throw in the caller. The error report
      // sent next still has to arrive, which shows that the background path keeps working after
      // that failure.
      empty.send(db, null, null);
      Emails.sendErrorReport(db, "async64@example.org", null, "In the background", null, null);
      assertEquals("In the background", received("async64@example.org").get(0).getContent().toString().trim());
    } finally {
      // Restoring and reloading even when an assertion fails keeps smtpAsync off for every later
      // test.
      Files.writeString(global.toPath(), settings);
      reloadSettings();
    }
  }

  /**
   * Reinitialises the settings from the servlet context; if that throws IllegalStateException, it
   * falls back to initialising them from the test folder.
   */
  private static void reloadSettings() {
    try {
      Settings.init(Settings.getServletContext(), true);
    } catch (IllegalStateException ex) {
      Settings.init(TestWebApp.folder());
    }
  }

  @Test
  void templatesAndAddresses() {
    // Templates are found by their hyphenated lower-case file name; the enum constant's name gives
    // null.
    assertSame(EmailTemplate.CHANGE_EMAIL_CONFIRM, EmailTemplate.forFilename("change-email-confirm"));
    assertNull(EmailTemplate.forFilename("CHANGE_EMAIL_CONFIRM"));
    // Only some templates carry an unsubscribe token: NEW_COMMENT does and SYSTEM_ALERT does not.
    assertTrue(EmailTemplate.NEW_COMMENT.hasUnsubscribeToken() && !EmailTemplate.SYSTEM_ALERT.hasUnsubscribeToken());
    assertTrue(Emails.isAddress("ann@example.org"));
    // Neither an empty string nor null throws; both are rejected like an address without an @.
    assertFalse(Emails.isAddress("ann.example.org") || Emails.isAddress("") || Emails.isAddress(null));
    EmailSender sender = new EmailSender(EmailTemplate.NEW_URI);
    // The same address is added twice, the second time with a name. Both entries are kept, which
    // is why the count checked below is 2, not 1.
    sender.addRecipient("ann@example.org", null, null);
    sender.addRecipient("ann@example.org", "Ann", null);
    sender.setNotificationAttributes(Map.of("a", "b"));
    // The copy has its own recipient list: clearing it leaves the original's two entries in place.
    EmailSender copy = sender.copy();
    copy.clearAllRecipients();
    assertEquals(2, sender.getRecipientTos().size());
    assertTrue(copy.getRecipientTos().isEmpty());
  }

  /** The mails of the templates added last, each with its subject and a value of its input once in both bodies (in a digest, once in each item). */
  @Test
  void mailsFromTheMissingTemplates() throws Exception {
    // The moderator joins with "e" and is the address that the registration request row expects
    // its mail at.
    long gid = TestWebApp.group("mails15");
    long mod = TestWebApp.member("mod15", "secret-mod15-1");
    TestWebApp.join(mod, gid, "e");
    try (Database db = Database.open()) {
      Group group = DatabaseQuery.getGroupById(db, gid);
      Member moderator = DatabaseQuery.getMemberById(db, mod);
      XLink comment = comment(db, moderator, "Title 15");
      long cid = comment.getId();
      // a second comment with the same author and text, which the digest shows in full too
      XLink second = comment(db, moderator, "Title 15b");
      long cid2 = second.getId();
      // member, recipient, subject, value in the body, purpose of the code in the body, the send as a caller makes it
      Object[][] mails = {
        {"pass15", "pass15", "OBVAVIK: Password updated", "pass15 Tester", null,
          (Send) (m, mfg) -> Emails.sendPasswordChangeEmail(db, m, null, false)},
        {"mail15", "old15", "OBVAVIK: Email updated", "New email: mail15@example.org", null,
          (Send) (m, mfg) -> Emails.sendEmailChangeEmail(db, m, "old15@example.org", null, false)},
        {"conf15", "new15", "ObvaVik email change confirmation", "New email: new15@example.org", PersistentToken.Purpose.CHANGE_EMAIL,
          (Send) (m, mfg) -> Emails.sendChangeEmail(db, null, m, "new15@example.org", false)},
        {"reset15", "reset15", "OBVAVIK: Password reset", "Reason: member", PersistentToken.Purpose.RESET_PASSWORD,
          (Send) (m, mfg) -> Emails.sendResetPasswordEmail(db, null, m, Emails.ResetReason.MEMBER, null, false)},
        {"welcome15", "welcome15", "Welcome to ObvaVik", "Invited by: mod15 Tester", PersistentToken.Purpose.ACTIVATE_MEMBER,
          (Send) (m, mfg) -> Emails.sendNewMember(db, m, group, moderator, false)},
        {"added15", "added15", "Welcome to ObvaVik", "Group: mails15", PersistentToken.Purpose.ACTIVATE_MEMBER,
          (Send) (m, mfg) -> Emails.sendNewMembershipMember(db, mfg, null, false)},
        {"req15", "mod15", "[mails15] Project registration request", "req15 Tester (req15@example.org)", null,
          (Send) (m, mfg) -> Emails.sendMembershipAccept(db, mfg, false)},
        {"inv15", "inv15", "[mails15] Project invitation", "Invited by: mod15 Tester", null,
          (Send) (m, mfg) -> Emails.sendMembershipConfirm(db, mfg, moderator, false)},
        {"done15", "done15", "[mails15] Project registration", "Group: mails15", null,
          (Send) (m, mfg) -> Emails.sendMembershipComplete(db, mfg, null, false)},
        {"digest15", "digest15", "[mails15] Daily digest", "Title 15b\nmod15 Tester\nDigest text 15", null,
          (Send) (m, mfg) -> Emails.sendCommentDigest(db, group, "daily", List.of(comment, second), List.of(m))},
        {"remind15", "remind15", "ObvaVik reminders", "Title 15b\nmod15 Tester", null,
          (Send) (m, mfg) -> Emails.sendReminderDigest(db, group, new ArrayList<>(List.of(new Emails.ReminderTask(cid, gid), new Emails.ReminderTask(cid2, gid))), m)},
      };
      // For each row a fresh member is made and joined to the group. Its send is then called with
      // that member and its membership, and the mail is looked up at the row's recipient, which
      // can differ from the member. For example, the "mail15" row expects its mail at the old
      // address "old15".
      for (Object[] mail : mails) {
        long id = TestWebApp.member((String) mail[0], "secret-mail15-1");
        TestWebApp.join(id, gid, "");
        ((Send) mail[5]).to(DatabaseQuery.getMemberById(db, id), DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, gid, id));
        MimeMessage sent = received(mail[1] + "@example.org").get(0);
        assertEquals(mail[2], sent.getSubject());
        MimeMultipart alternative = (MimeMultipart) sent.getContent();
        for (int i = 0; i < 2; i++) {
          // Tags become line breaks and whitespace around each break collapses to a single
          // newline, so the HTML and plain text bodies can be checked against the same string. For
          // example, "<p>Title 15b</p><p>mod15 Tester</p>" becomes "\nTitle 15b\nmod15 Tester\n".
          String body = alternative.getBodyPart(i).getContent().toString().replaceAll("<[^>]+>", "\n").replaceAll("\\s*\n\\s*", "\n");
          // indexOf equal to lastIndexOf means the value occurs exactly once. In the digest row
          // the value starts with "Title 15b", so it matches only the second item, even though
          // both comments share their author and text.
          assertTrue(body.contains((String) mail[3]) && body.indexOf((String) mail[3]) == body.lastIndexOf((String) mail[3]), body);
          // The code is read from the plain text part only, as the run of non-space characters
          // after "code: ". If there is no such text, replaceAll leaves the whole body, find is
          // given that, and the assertion fails with the body shown.
          if (i == 0 && mail[4] != null)
            assertNotNull(PersistentToken.find(db, (PersistentToken.Purpose) mail[4], body.replaceAll("(?s).*code: (\\S+).*", "$1")), body);
        }
      }
    }
  }

  /** @return an accepted comment of that author and title, with the text "Digest text 15", inserted */
  private static XLink comment(Database db, Member author, String title) throws Exception {
    XLink comment = XLink.create(db);
    comment.setContentRole("Comment");
    comment.setContentTitle(title);
    comment.setMember(author);
    comment.setDate(new Date());
    comment.setAccepted(Boolean.TRUE);
    Content content = Content.create(db);
    content.setType("text/plain");
    content.setData("Digest text 15");
    comment.addContents(content);
    return comment.insert(db);
  }

  /**
   * Lets each table row hold its send as a lambda that may throw. Every row gets the new member
   * and its membership, and each uses whichever of the two it needs.
   */
  private interface Send {
    void to(Member member, MemberForGroup membership) throws Exception;
  }

  @Test
  void bouncesMostFirst() throws Exception {
    // With an empty first argument this bounce must not appear in the log at all, as checked at
    // the end.
    MailLogger.bounce("", "nobody63@example.org");
    // Three bounces of one address and one of another, all under the same first argument. The
    // first argument is expected with a count of 4 and the addresses with 3 and 1.
    for (int i = 0; i < 3; i++) MailLogger.bounce("list63@example.org", "three63@example.org");
    MailLogger.bounce("list63@example.org", "one63@example.org");
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    MailLogger.logBounces(xml);
    String log = xml.toString();
    // The larger count must be logged first: the address with 3 comes before the address with 1.
    assertTrue(log.indexOf("address=\"three63@example.org\" count=\"3\"") < log.indexOf("address=\"one63@example.org\" count=\"1\""), log);
    assertTrue(log.contains("address=\"list63@example.org\" count=\"4\"") && !log.contains("nobody63"), log);
  }

  /**
   * Collects the ids of threads whose class is exactly NotificationSenderThread, so subclasses are
   * not counted. getThread may give null for a listed id, and such ids are skipped.
   */
  private static List<String> threads() {
    List<String> names = new ArrayList<>();
    for (String id : ProcessManager.getInstance().getThreadIDs()) {
      var t = ProcessManager.getInstance().getThread(id);
      if (t != null && t.getClass() == NotificationSenderThread.class) names.add(id);
    }
    return names;
  }

  /** @return the mail sent to that address, waiting for it. */
  private static List<MimeMessage> received(String email) throws Exception {
    // Up to 100 tries, 100 ms apart, so about 10 s before failing. The outbox is scanned afresh on
    // each try.
    for (int i = 0; i < 100; i++) {
      List<MimeMessage> found = new ArrayList<>();
      for (MimeMessage m : TestWebApp.OUTBOX) {
        // Recipients are matched by substring, so forms like "Name <address>" match too. A message
        // with several matching recipients is added once per match.
        for (Address to : m.getAllRecipients()) if (to.toString().contains(email)) found.add(m);
      }
      if (!found.isEmpty()) return found;
      Thread.sleep(100);
    }
    throw new AssertionError("No mail to " + email);
  }

}
