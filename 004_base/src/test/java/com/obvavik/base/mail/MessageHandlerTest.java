/*
 * Tests MessageHandler on incoming mail. mail builds a multipart/mixed message aimed at the app's
 * incoming SMTP port: one text body, then one text attachment per name and content pair. Some
 * tests send that message with Transport to the running server and check which files end up under
 * the document path. Others hand a message built in memory straight to handleMessage and check the
 * text and XHTML it returns, or that it throws. The malware test sets the scanner settings and
 * clears them in its finally block, so later tests run without a scanner.
 */
package com.obvavik.base.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.testing.TestSettings;
import com.obvavik.testing.TestWebApp;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.time.YearMonth;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Incoming mail parsed into text, XHTML and saved attachments, scanned by clamd (started by
 * {@code .ci/run}; the scans are skipped where it isn't running).
 */
class MessageHandlerTest {

  /**
   * namesAndContents is read in pairs of file name then content. Because the loop needs i + 1
   * below the length, an odd trailing name is ignored; for example, ("notes.txt", "Clean notes")
   * gives exactly one attachment.
   */
  private static MimeMessage mail(String from, String to, String text, String... namesAndContents) throws MessagingException {
    Properties props = new Properties();
    props.put("mail.smtp.host", "localhost");
    // The session points at the test app's incoming mail port, so Transport.send delivers straight
    // to the app's handler.
    props.put("mail.smtp.port", String.valueOf(TestWebApp.incomingMailPort()));
    MimeMessage message = new MimeMessage(Session.getInstance(props));
    message.setFrom(new InternetAddress(from));
    message.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(to));
    message.setSubject("Files");
    MimeMultipart mixed = new MimeMultipart("mixed");
    MimeBodyPart body = new MimeBodyPart();
    body.setText(text);
    mixed.addBodyPart(body);
    for (int i = 0; i + 1 < namesAndContents.length; i += 2) {
      MimeBodyPart file = new MimeBodyPart();
      file.setText(namesAndContents[i + 1]);
      file.setFileName(namesAndContents[i]);
      mixed.addBodyPart(file);
    }
    message.setContent(mixed);
    // saveChanges updates the message headers from its content before the message is sent or
    // parsed.
    message.saveChanges();
    return message;
  }

  /** Adds the group's general discussion, as the program's group creation does (TestWebApp.group doesn't). */
  private static void generalDiscussion(long groupId) throws Exception {
    // All work happens in one transaction. The URI is added only when the group has no general
    // discussion yet, so calling this twice adds nothing more.
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group grp = DatabaseQuery.getGroupById(db, groupId);
      Group pub = GroupRule.getPublicGroup(db);
      if (DatabaseQuery.getGeneralDiscussionGroupURI(db, grp) == null) GroupURIRule.addGroupURIForSchemeHostPortPath(db, pub,
          pub.getGroupURIsCol(), grp, grp.getGroupURIsCol(), "http", TestWebApp.HOST, 80,
          GlobalSettings.getServletPrefix() + "/com.obvavik.general/" + groupId + "/*", true, false);
      tr.commit();
    }
  }

  @Test
  void mailToGroupKeepsCleanAttachmentsAndRefusesMalware() throws Exception {
    // The whole test is skipped, not failed, when clamd cannot be reached.
    assumeTrue(TestSettings.clamdRunning(), "clamd is not running on " + TestSettings.CLAMD);
    TestWebApp.url("/");
    long member = TestWebApp.member("mail-ivy", "secret-ivy-1");
    long group = TestWebApp.group("malw-team");
    TestWebApp.join(member, group, "");
    generalDiscussion(group);
    // Allows two scanning threads; the finally block clears only the scanner setting.
    TestSettings.set("malwareScanner", TestSettings.CLAMD, "malwareMaxEmailThreads", "2");
    try {
      YearMonth now = YearMonth.now();
      // Attachments of the group "malw-team" are expected under malw/team/attachments/ with the
      // current year and two-digit month, e.g. 2024/03.
      File dir = new File(Settings.getDocumentPath(), String.format("malw/team/attachments/%d/%02d", now.getYear(), now.getMonthValue()));
      Transport.send(mail("mail-ivy@example.org", "malw-team@localhost", "See the notes.", "notes.txt", "Clean notes"));
      assertTrue(new File(dir, "notes.txt").isFile());
      // The second mail has a clean file first and an infected one second. The refusal must name
      // the infected file, and neither file may remain.
      MessagingException refused = assertThrows(MessagingException.class, () -> Transport.send(mail("mail-ivy@example.org",
          "malw-team@localhost", "Two files.", "plan.txt", "A plan", "tool.txt", "x " + TestSettings.MALWARE + " x")));
      assertTrue(String.valueOf(refused.getMessage()).contains("Malware Obvavik.Test.Malware.UNOFFICIAL found in file tool.txt"),
          refused.getMessage());
      assertFalse(new File(dir, "tool.txt").exists());
      assertFalse(new File(dir, "plan.txt").exists(), "the attachments scanned before are deleted too");
    } finally {
      // Runs even when an assertion fails, so no later test scans with clamd.
      TestSettings.set("malwareScanner", "");
    }
  }

  @Test
  void alternativePartsGiveTextAndXhtmlAndRepliesLoseTheirFooter() throws Exception {
    TestWebApp.folder();
    // A message with no session is parsed in place and never sent.
    MimeMessage message = new MimeMessage((Session) null);
    MimeMultipart alternative = new MimeMultipart("alternative");
    MimeBodyPart text = new MimeBodyPart();
    text.setText("Agreed.\n\nSent by the group: footer");
    MimeBodyPart html = new MimeBodyPart();
    html.setContent("<html><body><p>Agreed.</p><div>Sent by the group: <b>footer</b></div></body></html>", "text/html; charset=UTF-8");
    alternative.addBodyPart(text);
    alternative.addBodyPart(html);
    message.setContent(alternative);
    message.saveChanges();
    MessageHandler handler = new MessageHandler(null, false, true, false, 20000, 100000000);
    // The footer text is searched for in the reply and everything from it on is dropped. The text
    // part then ends with a note pointing to the website: "Agreed.\n\nSent by the group: footer"
    // becomes "Agreed.\n\n> Go to the website to view the rest of this discussion.".
    handler.setFooterDetails(true, "Sent by the group");
    MessageReceived received = handler.handleMessage(message, "");
    assertEquals("Agreed.\n\n> Go to the website to view the rest of this discussion.", received.getTextMailPart());
    assertTrue(received.getXHTMLMailPart().contains("Agreed.") && !received.getXHTMLMailPart().contains("footer"),
        received.getXHTMLMailPart());
  }

  @Test
  void anHtmlOnlyMailGivesItsTextInItsOwnCharset() throws Exception {
    TestWebApp.folder();
    MimeMessage message = new MimeMessage((Session) null);
    // The HTML is declared as ISO-8859-1, so the é must come back as U+00E9 in both results.
    // Reading it in another charset would give different characters.
    message.setContent("<html><body><p>Caf\u00e9 at noon.</p></body></html>", "text/html; charset=ISO-8859-1");
    message.saveChanges();
    MessageReceived received = new MessageHandler(null, false, false, false, 20000, 100000000).handleMessage(message, "");
    // String.valueOf turns a null text part into "null", so the assertion fails with a readable
    // value instead of throwing.
    assertEquals("Caf\u00e9 at noon.", String.valueOf(received.getTextMailPart()).trim());
    assertTrue(String.valueOf(received.getXHTMLMailPart()).contains("Caf\u00e9 at noon."), received.getXHTMLMailPart());
  }

  @Test
  void psmlAndExecutableAttachmentsRefuseTheMail() throws Exception {
    TestWebApp.folder();
    try (Database db = Database.open()) {
      // Each name gets a fresh handler writing under malw/files/. The mail must be refused and the
      // file must not be left in that folder.
      for (String name : new String[] {"run.exe", "page.psml"}) {
        MessageHandler handler = new MessageHandler("malw/files/", false, false, false, 20000, 100000000);
        handler.setURIDetails("http", TestWebApp.HOST, 80, db);
        MimeMessage message = mail("a@example.org", "b@localhost", "Files", name, "data");
        assertThrows(MessagingException.class, () -> handler.handleMessage(message, ""), name);
        assertFalse(new File(Settings.getDocumentPath(), "malw/files/" + name).exists(), name);
      }
    }
  }

}
