/*
 * Sends mail by SMTP to the program's incoming mail port and checks what the program stores for
 * it: xlink rows, their content, reply links and the notification mail left in TestWebApp.OUTBOX.
 * The helper member creates a member and a group and joins them once. send builds a MimeMessage
 * and delivers it to localhost on TestWebApp.incomingMailPort(), so a recipient the server refuses
 * surfaces as a MessagingException. comments counts the xlink rows with given titles, which shows
 * whether a mail was kept or dropped.
 */
package com.obvavik.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.db.Database;
import com.obvavik.testing.TestWebApp;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Mail sent to the program's incoming SMTP port becomes comments.
 */
class IncomingMailHandlerTest {

  @Test
  void mailToAGroupBecomesAComment() throws Exception {
    // The empty editor flags matter later: in the threading test, silent mail from this member is
    // kept while that of a member joined with null flags is dropped.
    long member = member("mail-user", "ml-team", "");
    send("mail-user@example.org", "ml-team@localhost", "Hello team", "First comment by mail");
    try (Database db = Database.open()) {
      // LEFT JOIN keeps the xlink row even when it has no content row, so the size check below
      // counts comments and not content rows.
      List<Object[]> rows = db.rows("SELECT x.member_id, x.content_role, c.data FROM xlink x LEFT JOIN content c ON c.xlink_id = x.id"
          + " WHERE x.content_title = 'Hello team'");
      assertEquals(1, rows.size());
      assertEquals(member, ((Number) rows.getFirst()[0]).longValue());
      assertEquals("Comment", rows.getFirst()[1]);
      assertTrue(String.valueOf(rows.getFirst()[2]).contains("First comment by mail"), String.valueOf(rows.getFirst()[2]));
    }
    // its notification shows the message once
    String text = null;
    // Polls the outbox up to 100 times with 50 ms pauses, about five seconds in all, until a
    // message with the list's subject appears, since it may arrive after send returns.
    for (int i = 0; i < 100 && text == null; i++) {
      for (MimeMessage m : TestWebApp.OUTBOX) {
        if ("[ml-team] Hello team".equals(m.getSubject())) text = ((MimeMultipart) m.getContent()).getBodyPart(0).getContent().toString();
      }
      Thread.sleep(50);
    }
    // split with limit -1 keeps trailing empty parts, so text holding the phrase once gives 2
    // parts and twice gives 3; a null text becomes "null" and gives 1.
    assertEquals(2, String.valueOf(text).split("First comment by mail", -1).length, text);
  }

  @Test
  void refusesUnknownRecipientsAndDropsIgnoredMail() throws Exception {
    member("mail-user", "ml-team", "");
    MessagingException ex = assertThrows(MessagingException.class,
        () -> send("mail-user@example.org", "no-such-group@localhost", "Lost", "Nobody"));
    // Accepts the refusal text either in the cause or in the exception itself, since which one
    // carries it can depend on how the SMTP client wraps the server reply.
    assertTrue(String.valueOf(ex.getCause()).contains("The recipient does not exist") || ex.toString().contains("does not exist"), ex.toString());
    // a name without a hyphen, with an option, is looked up too
    ex = assertThrows(MessagingException.class, () -> send("mail-user@example.org", "nosuchgroup--silent@localhost", "Lost", "Nobody"));
    // The refusal names "nosuchgroup", not "nosuchgroup--silent", so the --silent option is cut
    // off before the group is looked up.
    assertTrue(ex.toString().contains("The recipient does not exist: nosuchgroup"), ex.toString());
    // A known group at a domain other than localhost is refused as well.
    assertThrows(MessagingException.class, () -> send("mail-user@example.org", "ml-team@elsewhere.example", "Astray", "Elsewhere"));
    // Mail to error@localhost is accepted without an exception yet makes no comment, as the final
    // count shows.
    send("mail-user@example.org", "error@localhost", "Ignored", "Into the void");
    MimeMessage auto = message("mail-user@example.org", "ml-team@localhost", "Automatic reply", "I am away");
    // Mail marked Auto-Submitted with any value but "no" is dropped; the message marked "no" below
    // is kept, as the count of one shows.
    auto.setHeader("Auto-Submitted", "auto-replied");
    send(auto);
    MimeMessage manual = message("mail-user@example.org", "ml-team@localhost", "Typed by hand", "Not automatic");
    manual.setHeader("Auto-Submitted", "no");
    send(manual);
    assertEquals(1, comments("Typed by hand"));
    // This has no Auto-Submitted header, yet it is expected to be dropped too, judged by its
    // out-of-office subject.
    send("mail-user@example.org", "ml-team@localhost", "Out of office until Monday", "Away");
    assertEquals(0, comments("Lost", "Astray", "Ignored", "Automatic reply", "Out of office until Monday"));
  }

  @Test
  void repliesJoinTheThreadAndSilentMailNeedsAContributor() throws Exception {
    long member = member("mail-user", "ml-team", "");
    member("mail-reviewer", "ml-team", null);
    send("mail-user@example.org", "ml-team@localhost", "Thread start", "Start");
    long root;
    try (Database db = Database.open()) {
      root = ((Number) db.column("SELECT id FROM xlink WHERE content_title = 'Thread start'").getFirst()).longValue();
    }
    // The reply address is built from the root xlink id, for example id 42 gives
    // "42-reply@localhost", and the reply must be linked to that root in xlink_reply.
    send("mail-user@example.org", root + "-reply@localhost", "Re: Thread start", "A reply");
    try (Database db = Database.open()) {
      // MAX(id) of the member's xlinks is the reply just sent, the member's newest row.
      assertEquals(List.of(root), db.column("SELECT parent_id FROM xlink_reply WHERE reply_id ="
          + " (SELECT MAX(id) FROM xlink WHERE member_id = ?)", member).stream().map(o -> ((Number) o).longValue()).toList());
    }
    send("mail-reviewer@example.org", "ml-team--silent@localhost", "Quiet note", "Shh");
    send("mail-user@example.org", "ml-team--silent@localhost", "Quiet contribution", "Shh");
    assertEquals(0, comments("Quiet note"));
    assertEquals(1, comments("Quiet contribution"));
  }

  @Test
  void refusesMailWhileShuttingDown() throws Exception {
    member("mail-user", "ml-team", "");
    // The shutdown flag is static and shared; the finally block resets it so later tests can
    // deliver mail again.
    IncomingMailHandler.setShutdown(true);
    try {
      assertThrows(MessagingException.class, () -> send("mail-user@example.org", "ml-team@localhost", "Too late", "Bye"));
    } finally {
      IncomingMailHandler.setShutdown(false);
    }
    assertEquals(0, comments("Too late"));
  }

  /**
   * Returns the member id. The join happens only when no member_for_group row exists, so calling
   * this again in several tests adds no duplicate membership; any failure is rethrown unchecked.
   */
  private static long member(String username, String group, String editorFlags) {
    TestWebApp.url("/");
    long member = TestWebApp.member(username, "secret-" + username);
    long grp = TestWebApp.group(group);
    try (Database db = Database.open()) {
      if (db.count("SELECT COUNT(*) FROM member_for_group WHERE member_id = ? AND group_id = ?", member, grp) == 0)
        TestWebApp.join(member, grp, editorFlags);
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
    return member;
  }

  /**
   * Sums the counts over all titles, so 0 means that none of the mails became a comment.
   */
  private static long comments(String... titles) throws Exception {
    try (Database db = Database.open()) {
      long n = 0;
      for (String title : titles) n += db.count("SELECT COUNT(*) FROM xlink WHERE content_title = ?", title);
      return n;
    }
  }

  private static MimeMessage message(String from, String to, String subject, String text) throws MessagingException {
    // A session with empty properties suffices here: it only builds the message, while sending
    // uses its own session.
    MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
    mail.setFrom(from);
    mail.setRecipients(jakarta.mail.Message.RecipientType.TO, to);
    mail.setSubject(subject);
    mail.setText(text);
    return mail;
  }

  private static void send(String from, String to, String subject, String text) throws MessagingException {
    send(message(from, to, subject, text));
  }

  /** Sends the message to the program's incoming mail server. */
  private static void send(MimeMessage mail) throws MessagingException {
    Properties props = new Properties();
    props.put("mail.smtp.host", "localhost");
    props.put("mail.smtp.port", String.valueOf(TestWebApp.incomingMailPort()));
    Session session = Session.getInstance(props);
    try (Transport transport = session.getTransport("smtp")) {
      transport.connect();
      // saveChanges updates the message headers before the transport sends it.
      mail.saveChanges();
      // The server's refusal of a recipient or of a message during shutdown comes back from this
      // call as a MessagingException.
      transport.sendMessage(mail, mail.getAllRecipients());
    }
  }

}
