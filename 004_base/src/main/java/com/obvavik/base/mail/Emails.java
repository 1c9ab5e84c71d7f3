/*
 * Builds and dispatches the platform's notification emails: welcomes, tokens for activation,
 * password reset and email change, membership steps, digests, alerts and notifications for
 * comments, URIs and versions. Most public send methods return at once when no SMTP server address
 * is configured. Otherwise they fill an EmailSender with a template, an XML data source written
 * through UniversalPrinter, optional attributes such as issued tokens, a From address, a subject
 * and recipients, then send it. Comment, URI and version notices copy one sender into two, so
 * members with the 't' submit preference can also receive file attachments. Those notices gather
 * recipients through addRecipients using one shared list of added addresses to avoid duplicates.
 * sendEmail moves sends with many recipients onto a background thread.
 */
package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.mfa.core.VerificationCode;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.HTMLSanitizer;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.XLinks;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.html.HTMLElement;
import org.obvavik.psml.md.MarkdownParser;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ObvaVik generated emails.
 *
 */
public final class Emails {

  private static final Logger LOGGER = LoggerFactory.getLogger(Emails.class);

  /** Maximum size for a single thread */
  private static final int DEFAULT_MAX_EMAIL_THREAD = 20;

  /** Maximum nb of reminder tasks for one user */
  public static final int MAX_REMINDER_TASKS = 25;

  /**
   * Characters allowed in one local-part atom, written as the inside of a regex character class;
   * the backslashes escape characters that are special in a class or in Java regex, such as '$',
   * '^', '{' and '|'.
   */
  private static final String DOT_ATOM = "a-z0-9!#\\$%&'*+/=?\\^_`\\{\\|}~-";

  /**
   * One or more atoms joined by single dots, so no leading, trailing or doubled dot can match:
   * "john.doe" passes, while "john..doe" and ".john" fail.
   */
  private static final String LOCAL_PART_PATTERN = '[' + DOT_ATOM + "]+(?:\\." + '[' + DOT_ATOM + "]+)*";

  /**
   * Each label starts and ends with a letter or digit and may have hyphens inside, and at least
   * two labels are required: "mail.example.org" matches, but "localhost" and "-x.com" do not.
   */
  private static final String DOMAIN_PATTERN = "(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";

  /**
   * CASE_INSENSITIVE lets upper-case letters through even though the character classes list only
   * lower-case ones; isAddress uses matches(), so the whole string must fit, not just a substring.
   */
  private static final Pattern EMAIL = Pattern.compile(LOCAL_PART_PATTERN + '@' + DOMAIN_PATTERN, Pattern.CASE_INSENSITIVE);

  /**
   * Files are attached only when smaller than this many bytes; findAttachments lets the
   * "maxAttachmentSize" global setting override it.
   */
  public static final int DEFAULT_MAX_ATTACHMENT_SIZE = 10_000_000;


  /**
   * Holds only static helpers, so instances are never created.
   */
  private Emails() {
  }

  /**
   * @return <code>true</code> if the SMTP server address is "" i.e. do not use, otherwise false.
   */
  public static boolean areDisabled() {
    // An unset setting also reads as "", so outgoing mail is off until an SMTP server address is
    // configured; most send methods below return early on this.
    return GlobalSettings.getString("smtpServerAddress", "").isEmpty();
  }

  /**
   * @param email The email address to check.
   *
   * @return whether the email address is valid.
   */
  public static boolean isAddress(@Nullable String email) {
    // Null and empty input are rejected before any regex work.
    if (email == null || email.isEmpty()) return false;
    // An address without '@' cannot match EMAIL, so this cheap test skips the regex for the most
    // common bad input.
    if (email.indexOf('@') < 0) return false;
    return EMAIL.matcher(email).matches();
  }

  public static boolean getNotifyAsyncParameter(GeneratorRequest req) {
    // The request's notify_async parameter wins; when it is absent the "smtpAsync" global setting
    // is used, and that defaults to false.
    return req.getParameter(StandardParameters.notify_async, GlobalSettings.getBoolean("smtpAsync", false));
  }

  /**
   * Forward an incoming mail to the specified emailAddress
   *
   * @param incoming      Message received.
   * @param to            Destination email address.
   * @param subjectPrefix The prefix to use for the subject.
   * @param error         Error message.
   *
   * @throws EmailException Email exception.
   */
  public static void sendIncomingMail(MimeMessage incoming, String to, @Nullable String subjectPrefix, @Nullable String error)
      throws EmailException {
    if (areDisabled()) return;
    // No template is given because the body comes from the incoming message itself through
    // setContent below.
    EmailSender sender = new EmailSender(null);
    sender.setFromObvaVik();
    sender.addRecipient(to, null, null);
    String subject;
    try {
      // getSubject can throw when the message cannot be read, and the forward still goes out with
      // a placeholder subject.
      subject = incoming.getSubject();
    } catch (MessagingException e) {
      subject = "Unknown incoming subject";
    }
    // A null prefix becomes "", so a subject "Hello" with prefix "[Bounce] " becomes "[Bounce]
    // Hello"; the error text is handed to the sender along with the copied message.
    sender.setContent(incoming, (subjectPrefix != null ? subjectPrefix : "") + subject, error);
    // Database, group and async are all null here, so the send is not linked to any group.
    sender.send(null, null, null);
  }

  /**
   * Mails an error report in plain text to one address; the subject names the error type, today's
   * date and the site host.
   */
  public static void sendErrorReport(Database db, String destination, @Nullable Group group, String textContent, @Nullable String type, Boolean async)
      throws EmailException {
    EmailSender sender = new EmailSender(null, false);
    String host = GlobalSettings.getWebsiteAddress();
    String today = LocalDate.now().toString();
    String t = type != null ? type + " " : "";
    // With type "SQL" the subject reads "ObvaVik error SQL | <ISO date> | <host>"; with a null
    // type the trailing space of t is missing and it reads "ObvaVik error | <ISO date> | <host>".
    String subject = String.format("ObvaVik error %s| %s | %s", t, today, host);
    if (group == null) {
      // Without a group the subject is set without a group name; with one, the group name is
      // passed as well.
      sender.setDefaultSubject(subject);
    } else {
      sender.setDefaultSubject(group.getName(), subject);
    }
    sender.setFromObvaVik();
    sender.addRecipient(destination, null, group);
    sender.setContent(textContent, subject);
    sender.send(db, group, async);
  }

  /**
   * Sends a SYSTEM_ALERT mail to every member of the admin group that has an email address, with
   * the alert written out as XML as the template data.
   */
  public static void sendSystemAlert(Database db, SystemAlert alert) throws DatabaseException, EmailException {
    if (areDisabled()) return;
    EmailSender sender = new EmailSender(EmailTemplate.SYSTEM_ALERT);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    // The alert serialises itself into the XML printer, and that text becomes the template source
    // at setXMLSource below.
    alert.print(out);
    sender.setDefaultSubject("SYSTEM ALERT: " + alert.title());
    sender.setXMLSource(out.toString());
    sender.setFromObvaVik();
    // Tracks whether at least one admin had an address, so no send is attempted with an empty
    // recipient list.
    boolean canSend = false;
    Group adminGroup = DatabaseQuery.getAdminGroup(db);
    Collection<MemberForGroup> admins = DatabaseQuery.getMemberForGroupsByGroupId(db, adminGroup.getId());
    for (MemberForGroup mfg : admins) {
      Member mem = mfg.getMember();
      if (MemberRule.hasEmail(mem)) {
        sender.addRecipient(mem, null);
        canSend = true;
      }
    }
    if (canSend) {
      sender.send(db, null, null);
    }
  }

  /**
   * Warns about a reached comment limit in two sends from one sender: first to the comment's
   * author, then to the admins.
   */
  public static void sendAutoResponder(Database db, XLink comment) throws DatabaseException, EmailException {
    if (areDisabled()) return;
    Group group = XLinkRule.getMainGroup(comment);
    EmailSender sender = new EmailSender(EmailTemplate.AUTO_RESPONDER);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    out.startObject("autoresponder");
    // The configured auto-responder limits go into the XML so the template can quote them; each
    // value falls back to its default (90, 25, 10 and 5) when unset.
    out.field("minutes", GlobalSettings.getInt("autoResponderMinutes", 90));
    out.field("limit", GlobalSettings.getInt("autoResponderLimit", 25));
    out.field("replylimit", GlobalSettings.getInt("autoResponderReplyLimit", 10));
    out.field("warnings", GlobalSettings.getInt("autoResponderWarnings", 5));
    out.endObject();
    // The comment is appended after the autoresponder object in the same XML document.
    writeComment(db, comment, null, out);
    if (group == null) {
      sender.setDefaultSubject("WARNING: Comment limit reached");
    } else {
      sender.setDefaultSubject(group.getName(), "WARNING: Comment limit reached");
    }
    sender.setXMLSource(out.toString());
    sender.setFromObvaVik();
    // The author may be a member or only a stored name and address; addAuthorEmail reports whether
    // either was usable.
    boolean canSend = addAuthorEmail(comment, group, sender);
    if (canSend) {
      sender.send(db, group, null);
    }
    // The same sender, with its content and subject, is reused for the admins, so the author's
    // address must be cleared first or the author would receive the mail twice.
    sender.clearAllRecipients();
    canSend = false;
    Group adminGroup = DatabaseQuery.getAdminGroup(db);
    Collection<MemberForGroup> admins = DatabaseQuery.getMemberForGroupsByGroupId(db, adminGroup.getId());
    for (MemberForGroup mfg : admins) {
      Member mem = mfg.getMember();
      if (MemberRule.hasEmail(mem)) {
        sender.addRecipient(mem, group);
        canSend = true;
      }
    }
    if (canSend) {
      sender.send(db, group, null);
    }
  }

  /**
   * Tells a comment's author that an out-of-office reply was detected (warning true) or that their
   * notification options were switched to vacation (warning false).
   */
  public static void sendOutOfOffice(Database db, @Nullable Group group, XLink comment, boolean warning) throws EmailException {
    if (areDisabled()) return;
    // The warning flag picks both the template and the matching subject line.
    EmailTemplate template = warning ? EmailTemplate.OUT_OF_OFFICE_WARNING : EmailTemplate.OUT_OF_OFFICE_CHANGE;
    String subject = warning ? "WARNING: Out Of Office detected" : "WARNING: Your notification options have been set to 'On Vacation'";
    EmailSender sender = new EmailSender(template);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    out.startObject("outofoffice");
    // The configured phrase and limit, defaulting to "out of the office" and 2, are exposed to the
    // template next to the comment.
    out.field("string", GlobalSettings.getString("outOfOfficeString", "out of the office"));
    out.field("limit", GlobalSettings.getInt("outOfOfficeLimit", 2));
    out.endObject();
    writeComment(db, comment, null, out);
    sender.setXMLSource(out.toString());
    sender.setFromObvaVik();
    if (group == null) {
      sender.setDefaultSubject(subject);
    } else {
      sender.setDefaultSubject(group.getName(), subject);
    }
    boolean canSend = addAuthorEmail(comment, group, sender);
    if (canSend) {
      sender.send(db, group, null);
    }
  }

  /**
   * Returns a rejected comment to its author, with "RETURNED: " before the comment title as the
   * subject.
   */
  public static void sendRejectMessage(Database db, XLink comment, @Nullable Group group) throws EmailException {
    if (areDisabled()) return;
    EmailSender sender = new EmailSender(EmailTemplate.REJECT_COMMENT);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    writeComment(db, comment, null, out);
    sender.setXMLSource(out.toString());
    sender.setFromObvaVik();
    if (group == null) {
      sender.setDefaultSubject("RETURNED: " + comment.getContentTitle());
    } else {
      sender.setDefaultSubject(group.getName(), "RETURNED: " + comment.getContentTitle());
    }
    boolean canSend = addAuthorEmail(comment, group, sender);
    if (canSend) {
      sender.send(db, group, null);
    }
  }

  /**
   * Welcomes a new member and includes a freshly issued activation token; members without an email
   * address are skipped.
   */
  public static void sendNewMember(Database db, Member member, @Nullable Group group, @Nullable Member from, @Nullable Boolean async)
      throws EmailException, DatabaseException {
    if (areDisabled()) return;
    if (!MemberRule.hasEmail(member)) return;
    EmailSender sender = new EmailSender(EmailTemplate.NEW_MEMBER);
    // Attributes for notification
    Map<String, String> attributes = new HashMap<>();
    // The token's lifetime comes from the organisation's security config for ACTIVATE_MEMBER. Only
    // getActualToken's value goes to the template, through the "token" attribute.
    PersistentToken token = PersistentToken.issuePSToken(db, member, PersistentToken.Purpose.ACTIVATE_MEMBER, null,
        OrganizationManager.instance().getSecurityConfig().getTokenExpiration(SecurityConfig.TokenType.ACTIVATE_MEMBER));
    attributes.put("token", token.getActualToken());
    sender.setNotificationAttributes(attributes);
    // output XML source for notification
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      // Writes the new member; when an inviter exists it is written as a second member element
      // named "inviter", which the template can tell apart.
      out.writeMember(member, true);
      if (from != null) {
        out.writeMember(from, false, "inviter", null);
      }
      sender.setXMLSource(out.toString());
    }
    if (from != null) {
      // An invitation from a member is sent from that member; otherwise it comes from the platform
      // address.
      sender.setFromMember(from);
    } else {
      sender.setFromObvaVik();
    }
    if (group == null) {
      sender.setDefaultSubject("Welcome to ObvaVik");
    } else {
      sender.setDefaultSubject(group.getName(), "Welcome to ObvaVik");
    }
    sender.addRecipient(member, group);
    sender.send(db, group, async);
  }

  /**
   * Like sendNewMember, but the XML is the full membership, filtered through the group's
   * member-details config, and mail without an inviter comes from the group rather than the
   * platform.
   */
  public static void sendNewMembershipMember(Database db, MemberForGroup membership, @Nullable Member from, @Nullable Boolean async)
      throws EmailException, DatabaseException {
    if (areDisabled()) return;
    if (!MemberRule.hasEmail(membership.getMember())) return;
    EmailSender sender = new EmailSender(EmailTemplate.MEMBERSHIP_NEW_MEMBER);
    // Attributes for notification
    Map<String, String> attributes = new HashMap<>();
    // The activation token is issued for the member inside the membership, with the same
    // ACTIVATE_MEMBER lifetime as in sendNewMember.
    PersistentToken token = PersistentToken.issuePSToken(db, membership.getMember(), PersistentToken.Purpose.ACTIVATE_MEMBER, null,
        OrganizationManager.instance().getSecurityConfig().getTokenExpiration(SecurityConfig.TokenType.ACTIVATE_MEMBER));
    attributes.put("token", token.getActualToken());
    sender.setNotificationAttributes(attributes);
    // output XML source for notification
    MemberDetailsConfig config = getMemberDetailsConfig(membership.getGroup());
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      // Written with MEMBER visibility, so the recipient sees the details a member may see about
      // themselves.
      out.writeMembership(new Membership(membership), true, true, true, config, MemberDetailsConfig.Visibility.MEMBER, db);
      if (from != null) {
        out.writeMember(from, false, "inviter", null);
      }
      sender.setXMLSource(out.toString());
    }
    if (from != null) {
      sender.setFromMember(from);
    } else {
      sender.setFromGroup();
    }
    if (membership.getGroup() == null) {
      sender.setDefaultSubject("Welcome to ObvaVik");
    } else {
      sender.setDefaultSubject(membership.getGroup().getName(), "Welcome to ObvaVik");
    }
    sender.addRecipient(membership.getMember(), membership.getGroup());
    sender.send(db, membership.getGroup(), async);
  }

  /**
   * Send a verification code email
   *
   * @param db    Database connection
   * @param group The group
   * @param member The member
   * @param code  The verification code email
   * @param async Whether to process the email asynchronously
   *
   * @throws FoundationException Error while checking email
   * @throws DatabaseException   Error while accessing database
   */
  public static void sendVerificationCodeEmail(Database db, @Nullable Group group, Member member, @Nullable String email,
                                               VerificationCode code, @Nullable Boolean async) throws FoundationException, DatabaseException {
    // Sends a multi-factor verification code; unlike most senders here it does not first check
    // that the member has an address, because an explicit email argument can supply one.
    if (areDisabled()) return;
    EmailSender sender = new EmailSender(EmailTemplate.VERIFICATION_CODE);
    Map<String, String> attributes = new HashMap<>();
    // Only the code string from VerificationCode goes to the template.
    attributes.put("code", code.code());
    sender.setNotificationAttributes(attributes);
    // output member XML source for notification
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      out.writeMember(member, true);
      sender.setXMLSource(out.toString());
    }
    sender.setFromObvaVik();
    if (group == null) {
      sender.setDefaultSubject("OBVAVIK: Verification code");
    } else {
      sender.setDefaultSubject(group.getName(), "OBVAVIK: Verification code");
    }
    // email may be different from member's main email address
    if (email == null || email.isEmpty())
      sender.addRecipient(member, group);
    else
      sender.addRecipient(email, MemberRule.getFullName(member), group);

    sender.send(db, group, async);
  }

  /**
   * Send a password change email
   *
   * @param db      Database connection
   * @param member  The member
   * @param group   The group
   * @param async   Whether to process the email asynchronously
   *
   * @throws EmailException Error while processing email
   */
  public static void sendPasswordChangeEmail(Database db, Member member, @Nullable Group group, @Nullable Boolean async)
      throws EmailException {
    // Confirms a password change to the member's current address; nothing is sent when the member
    // has no address.
    if (areDisabled()) return;
    if (!MemberRule.hasEmail(member)) return;
    EmailSender sender = new EmailSender(EmailTemplate.CHANGE_PASSWORD);
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      out.writeMember(member, true);
      sender.setXMLSource(out.toString());
    }
    sender.setFromObvaVik();
    if (group == null) {
      sender.setDefaultSubject("OBVAVIK: Password updated");
    } else {
      sender.setDefaultSubject(group.getName(), "OBVAVIK: Password updated");
    }
    sender.addRecipient(member, group);
    sender.send(db, group, async);
  }

  /**
   * Send an email change email
   *
   * @param db             Database connection
   * @param member         The member
   * @param previousEmail  The previous email address
   * @param group          The group
   * @param async          Whether to process the email asynchronously
   *
   * @throws EmailException Error while processing email
   */
  public static void sendEmailChangeEmail(Database db, Member member, String previousEmail, @Nullable Group group, @Nullable Boolean async)
      throws EmailException {
    // Confirms an address change to both the new and the previous address, so the old owner learns
    // of the change.
    if (areDisabled()) return;
    if (!MemberRule.hasEmail(member)) return;
    EmailSender sender = new EmailSender(EmailTemplate.CHANGE_EMAIL);
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      out.writeMember(member, true);
      sender.setXMLSource(out.toString());
    }
    sender.setFromObvaVik();
    if (group == null) {
      sender.setDefaultSubject("OBVAVIK: Email updated");
    } else {
      sender.setDefaultSubject(group.getName(), "OBVAVIK: Email updated");
    }
    // send change email notice to old email address
    if (!"No Email".equals(previousEmail))
      sender.addRecipient(previousEmail, MemberRule.getFullName(member), group);

    // getEmail on the member now returns the new address, so the two recipients differ.
    sender.addRecipient(member, group);
    sender.send(db, group, async);
  }

  /**
   * Issues a RESET_PASSWORD token and mails it, together with why the reset happened, to the
   * member's stored address.
   */
  public static void sendResetPasswordEmail(Database db, @Nullable Group group, Member member, ResetReason reason,
                                            @Nullable String useragent, @Nullable Boolean async)
      throws FoundationException, DatabaseException {
    if (areDisabled()) return;
    EmailSender sender = new EmailSender(EmailTemplate.RESET_PASSWORD_CONFIRM);
    // attributes for notification
    Map<String, String> attributes = new HashMap<>();
    // The enum name goes in lower case, so ResetReason.FORCED reaches the template as "forced".
    attributes.put("reason", reason.name().toLowerCase());
    // create a new token for that user
    PersistentToken token = PersistentToken.issuePSToken(db, member, PersistentToken.Purpose.RESET_PASSWORD, useragent,
        OrganizationManager.instance().getSecurityConfig().getTokenExpiration(SecurityConfig.TokenType.RESET_PASSWORD));
    attributes.put("token", token.getActualToken());
    sender.setNotificationAttributes(attributes);
    // output member XML source for notification
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      out.writeMember(member, true);
      sender.setXMLSource(out.toString());
    }
    sender.setFromObvaVik();
    if (group == null) {
      sender.setDefaultSubject("OBVAVIK: Password reset");
    } else {
      sender.setDefaultSubject(group.getName(), "OBVAVIK: Password reset");
    }
    sender.addRecipient(member, group);
    sender.send(db, group, async);

  }

  /**
   * Send an email change confirmation email to the new address
   *
   * @param db       Database connection
   * @param group    The group
   * @param member   The member
   * @param newEmail The new email address
   * @param async    Whether to process the email asynchronously
   *
   * @throws EmailException Error while processing email
   */
  public static void sendChangeEmail(Database db, @Nullable Group group, Member member, @Nullable String newEmail,
                                     @Nullable Boolean async) throws EmailException, DatabaseException {
    // Asks the member to confirm a new address by mailing a CHANGE_EMAIL token to that new
    // address, not the current one.
    if (areDisabled()) return;
    // The current address must exist even though this mail goes to the new one.
    if (!MemberRule.hasEmail(member)) return;
    EmailSender sender = new EmailSender(EmailTemplate.CHANGE_EMAIL_CONFIRM);

    // Attributes for notification
    Map<String, String> attributes = new HashMap<>();
    if (newEmail != null)
      attributes.put("newemail", newEmail);

    // The requested new address is handed to the token issuer, and the same value becomes the
    // recipient at the end.
    PersistentToken token = PersistentToken.issuePSToken(db, member, PersistentToken.Purpose.CHANGE_EMAIL, newEmail,
        OrganizationManager.instance().getSecurityConfig().getTokenExpiration(SecurityConfig.TokenType.CHANGE_EMAIL));
    attributes.put("token", token.getActualToken());
    sender.setNotificationAttributes(attributes);

    // output XML source for notification
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      out.writeMember(member, true);
      sender.setXMLSource(out.toString());
    }
    sender.setFromObvaVik();
    if (group == null) {
      sender.setDefaultSubject("ObvaVik email change confirmation");
    } else {
      sender.setDefaultSubject(group.getName(), "ObvaVik email change confirmation");
    }
    // The display name is first name plus surname joined by a space, built here rather than with
    // getFullName.
    sender.addRecipient(newEmail, member.getFirstName() + " " + member.getSurname(), group);
    sender.send(db, group, async);
  }

  /**
   * Notifies the moderator who last modified a comment that it was accepted; unlike most senders
   * here, a missing moderator or moderator address throws instead of returning.
   */
  public static void sendAcceptComment(Database db, @Nullable Group group, XLink comment, @Nullable Boolean async)
      throws EmailException {
    if (areDisabled()) return;
    Member mod = comment.getModifiedBy();
    if (mod == null) throw new EmailException("No Moderator for comment " + comment.getId());
    if (!MemberRule.hasEmail(mod)) throw new EmailException("Moderator has no email: " + MemberRule.getFullName(mod));
    EmailSender sender = new EmailSender(EmailTemplate.ACCEPT_COMMENT);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    writeComment(db, comment, null, out);
    sender.setXMLSource(out.toString());
    // The From is derived from the comment itself; false is the same flag sendNewComment passes as
    // its modified argument.
    sender.setFromComment(comment, false);
    // A subject such as "[Team]* Title" is set only when a group is known; otherwise the sender
    // keeps its own default.
    if (group != null) sender.setDefaultSubject(group.getName(), '[' + group.getName() + "]* " + comment.getContentTitle());
    sender.addRecipient(mod, group);
    sender.send(db, group, async);
  }

  /**
   * Forwards a membership request to the group's moderator, sent from the applicant so that a
   * reply reaches them.
   */
  public static void sendMembershipAccept(Database db, MemberForGroup mfg, @Nullable Boolean async)
      throws DatabaseException, EmailException {
    if (areDisabled()) return;
    Group group = mfg.getGroup();
    Member mem = mfg.getMember();
    // Only the group's moderator is looked up; a group with none, or a moderator without an
    // address, raises EmailException.
    MemberForGroup modmfg = DatabaseQuery.getModeratorByGroupId(db, group.getId());
    if (modmfg == null)
      throw new EmailException("No Moderator for group: " + group.getName());
    if (!MemberRule.hasEmail(modmfg.getMember())) throw new EmailException("Moderator has no email: " + MemberRule.getFullName(modmfg.getMember()));
    EmailSender sender = new EmailSender(EmailTemplate.MEMBERSHIP_ACCEPT);
    MemberDetailsConfig config = getMemberDetailsConfig(group);
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      // The moderator is written as "moderator", followed by the applicant's membership, so the
      // template can address one and describe the other.
      out.writeMember(modmfg.getMember(), false, "moderator", null);
      out.writeMembership(new Membership(mfg), config, MemberDetailsConfig.Visibility.MEMBER, db);
      sender.setXMLSource(out.toString());
    }
    sender.setFromMember(mem);
    sender.setDefaultSubject(group.getName(),
        '[' + group.getName() + "] " + (GroupRule.isProject(group) ? "Project" : "Group") + " registration request");
    sender.addRecipient(modmfg.getMember(), group);
    sender.send(db, group, async);
  }

  /**
   * Invites the member named in a membership; it is sent from the inviter when one is given,
   * otherwise from the group.
   */
  public static void sendMembershipConfirm(Database db, MemberForGroup mfg, @Nullable Member from, @Nullable Boolean async)
      throws EmailException {
    if (areDisabled()) return;
    Group group = mfg.getGroup();
    Member mem = mfg.getMember();
    if (!MemberRule.hasEmail(mem)) return;
    EmailSender sender = new EmailSender(EmailTemplate.MEMBERSHIP_CONFIRM);
    MemberDetailsConfig config = getMemberDetailsConfig(group);
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      out.writeMembership(new Membership(mfg), true, true, true, config, MemberDetailsConfig.Visibility.MEMBER, db);
      if (from != null) {
        out.writeMember(from, false, "inviter", null);
      }
      sender.setXMLSource(out.toString());
    }
    if (from != null) {
      sender.setFromMember(from);
    } else {
      sender.setFromGroup();
    }
    // The subject is set only for a non-null group, reading for example "[Name] Group invitation".
    if (group != null) sender.setDefaultSubject(group.getName(), '[' + group.getName() + "] " + (GroupRule.isProject(group) ? "Project" : "Group") + " invitation");
    sender.addRecipient(mfg.getMember(), group);
    sender.send(db, group, async);
  }

  /**
   * Confirms a completed registration; it tells the template whether the group has a general
   * discussion and, when configured, where its help page is.
   */
  public static void sendMembershipComplete(Database db, MemberForGroup mfg, @Nullable Member from, @Nullable Boolean async)
      throws DatabaseException, EmailException {
    if (areDisabled()) return;
    Group group = mfg.getGroup();
    Member mem = mfg.getMember();
    if (!MemberRule.hasEmail(mem)) return;
    EmailSender sender = new EmailSender(EmailTemplate.MEMBERSHIP_COMPLETE);
    Map<String, String> attributes = new HashMap<>();
    // The "generalcomments" attribute is "true" only if a general discussion URI exists for the
    // group.
    boolean generalDiscussion = DatabaseQuery.getGeneralDiscussionGroupURI(db, group) != null;
    attributes.put("generalcomments", String.valueOf(generalDiscussion));
    String helpurl = null;
    try {
      // A failure to read group properties is logged and only drops the help URL; the mail is
      // still sent.
      helpurl = GroupProperties.get(db, group).getProperty("helpUrl");
    } catch (IOException ex) {
      LOGGER.error("Failed to load help URL for {}", group.getName(), ex);
    }
    if (helpurl != null) {
      attributes.put("helpurl", helpurl);
    }
    sender.setNotificationAttributes(attributes);
    MemberDetailsConfig config = getMemberDetailsConfig(group);
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      out.writeMembership(new Membership(mfg), true, true, true, config, MemberDetailsConfig.Visibility.MEMBER, db);
      if (from != null) {
        out.writeMember(from, false, "inviter", null);
      }
      sender.setXMLSource(out.toString());
    }
    if (from != null) {
      sender.setFromMember(from);
    } else {
      sender.setFromGroup();
    }
    sender.setDefaultSubject(group.getName(), '[' + group.getName() + "] " + (GroupRule.isProject(group) ? "Project" : "Group") + " registration");
    sender.addRecipient(mem, group);
    sender.send(db, group, async);
  }

  /**
   * Sends one digest of comments to the eligible members of a group; null or empty comment or
   * member collections mean nothing is sent.
   */
  public static void sendCommentDigest(Database db, Group group, String frequency, @Nullable Collection<XLink> comments,
                                       @Nullable Collection<Member> members) throws EmailException {
    if (areDisabled()) return;
    if (comments == null || comments.isEmpty()) return;
    if (members == null || members.isEmpty()) return;
    EmailSender sender = new EmailSender(EmailTemplate.COMMENT_DIGEST);
    Map<String, String> attributes = new HashMap<>();
    attributes.put("frequency", frequency);
    sender.setNotificationAttributes(attributes);
    try (UniversalPrinter out = new UniversalPrinter(new XMLOutputPrinter())) {
      out.startCollection("comments");
      for (XLink m : comments) {
        String xhtml = null;
        // Only a comment's first content item is used: its Markdown text becomes XHTML, and just
        // the inside of the body element is kept for the template.
        Iterator<Content> conti = m.getContents();
        if (conti.hasNext()) {
          Content cont = conti.next();
          String text = cont.getData();
          if (text != null) {
            xhtml = textToXHTML(text);
            xhtml = getXHTMLBodyContent(xhtml);
          }
        }
        out.writeComment(m, db, null, null, true, true, true, true, xhtml);
      }
      out.endCollection();
      sender.setXMLSource(out.toString());
    } catch (IOException ex) {
      // textToXHTML may throw IOException; it is rethrown as EmailException carrying only the
      // message.
      throw new EmailException("Failed to add member to notification XML source: " + ex.getMessage());
    }

    sender.setFromGroup();
    // Any frequency other than "daily" gives a "Weekly" subject, so "weekly" and "monthly" both
    // read as "[Name] Weekly digest".
    if (group != null) sender.setDefaultSubject(group.getName(), '[' + group.getName() + "] " + ("daily".equals(frequency) ? "Daily" : "Weekly") + " digest");
    boolean atLeastOne = false;
    for (Member m : members) {
      // A digest goes only to members who have an address, are not on vacation, are activated and
      // are not disabled.
      if (MemberRule.hasEmail(m) && !MemberRule.onVacation(m) && MemberRule.isMemberActivated(m) && !MemberRule.isMemberDisabled(m)) {
        sender.addRecipient(m, group);
        atLeastOne = true;
      }
    }
    // The send is made with a null async argument, and only if at least one member passed the
    // filter.
    if (atLeastOne) {
      sender.send(db, group, null);
    }
  }

  /**
   * Sends one member a digest of their reminder tasks, loading each task's comment and group by
   * id.
   */
  public static void sendReminderDigest(Database db, Group group, List<ReminderTask> reminderTasks, Member member)
      throws EmailException, QueryFailedException {
    if (areDisabled()) return;
    if (reminderTasks.isEmpty()) return;
    EmailSender sender = new EmailSender(EmailTemplate.REMINDER_DIGEST);
    Map<String, String> attributes = new HashMap<>();
    sender.setNotificationAttributes(attributes);
    try (UniversalPrinter out = new UniversalPrinter(new XMLOutputPrinter())) {
      out.startCollection("comments");
      // A list of exactly MAX_REMINDER_TASKS + 1 items is read as overflow: with the limit 25, 26
      // tasks set "limitreached" and remove the 26th (index 25), leaving 25 to print. The caller's
      // list is changed in place, so it must be modifiable.
      if (reminderTasks.size() == Emails.MAX_REMINDER_TASKS + 1) {
        out.field("limitreached", true);
        reminderTasks.remove(Emails.MAX_REMINDER_TASKS);
      }
      for (ReminderTask rt : reminderTasks) {
        // Tasks whose comment or group can no longer be found are skipped silently.
        XLink xl = DatabaseQuery.getXLinkById(db, rt.xlinkid);
        Group g = DatabaseQuery.getGroupById(db, rt.groupid);
        if (xl != null && g != null)
          out.writeComment(xl, db, null, Collections.singleton(g), true, false, false, false);
      }
      out.endCollection();
      sender.setXMLSource(out.toString());
    }
    sender.setFromObvaVik();
    sender.setDefaultSubject(group.getName(), "ObvaVik reminders");
    sender.addRecipient(member, group);
    // async is passed as false, so the digest is always sent in the calling thread.
    sender.send(db, group, false);
  }

  /**
   * Send specified URI to all group members.
   *
   * @param db Database connection
   * @param author The author of the URI
   * @param title The comment title
   * @param content The comment content
   * @param role The content role
   * @param labels The array of labels
   * @param attachments The attachments
   * @param group The group
   * @param announce Whether to deliver to all group members or just those who
   *         subscribe to comments
   * @param async Whether to process the email asynchronously
   *
   * @return Whether send has been delayed
   *
   * @throws DatabaseException Error while querying database
   * @throws EmailException Error while processing email
   */
  public static boolean sendNewURI(Database db, Member author, String title, String content, String role,
                                   String @Nullable [] labels, Collection<URI> attachments,
                                   Group group, boolean announce, Boolean async) throws DatabaseException, EmailException {
    // A disabled mail system returns false, meaning nothing was put on a background thread.
    if (areDisabled()) return false;
    EmailSender sender = new EmailSender(EmailTemplate.NEW_URI);
    sender.setFromMember(author);

    // Attributes for notification
    sender.setNotificationAttributes(Collections.singletonMap("announcement", String.valueOf(announce)));

    // Generate the content of the notification
    try (UniversalPrinter out = new UniversalPrinter(new XMLOutputPrinter())) {

      out.startObject("message");
      // A message without attachments is labelled "Comment" whatever role was given; with
      // attachments the given role is used.
      out.field("contentrole", attachments.isEmpty() ? "Comment" : role);
      out.field("created", ISO8601.format(new Date().getTime(), ISO8601.DATETIME));
      out.field("title", title, OutputPrinter.FieldOption.XML_ELEMENT);
      if (labels != null && labels.length > 0) {
        out.field("labels", labels, OutputPrinter.FieldOption.XML_ELEMENT);
      }
      // Member section
      out.writeMember(author, false, "author", null);
      // Content section
      out.startObject("content");
      out.field("type", "text/plain");
      // The content is written twice, as raw text and then as XHTML from the Markdown parser, so
      // the template can use either form.
      out.field("content", content, OutputPrinter.FieldOption.XML_TEXT);
      out.endObject();
      String xhtml = textToXHTML(content);
      xhtml = getXHTMLBodyContent(xhtml);
      out.startObject("content");
      out.field("type", "application/xhtml+xml");
      // XML_COPY inserts the body fragment as markup rather than as escaped text.
      out.field("content", xhtml, OutputPrinter.FieldOption.XML_COPY);
      out.endObject();

      // attachments section
      for (URI u : attachments) {
        out.startObject("attachment");
        out.writeURI(u);
        out.endObject();
      }

      out.endObject();
      sender.setXMLSource(out.toString());
    } catch (IOException ex) {
      // IOException here most likely comes from the Markdown conversion; it aborts the whole send.
      throw new EmailException("Failed to build email content", ex);
    }

    // Find out who receives the notification
    Collection<Member> members;
    // An announcement goes to every group member; otherwise only to members whose notification
    // setting is "Immediate".
    if (announce) {
      members = DatabaseQuery.getMembersByGroupId(db, group.getId());
    } else {
      members = DatabaseQuery.getMembersByGroupIdNotification(db, group.getId(), "Immediate");
    }
    // Set the email subject
    sender.setDefaultSubject(group.getName(), '[' + group.getName() + "] " + title);
    // Clone the EmailSender to manage receipt of attachments
    EmailSender senderWithAttachments = sender.copy();
    boolean sentNow = true;
    for (Member mem : members) {
      // Members without an address or on vacation are skipped; unlike addRecipients, activation
      // and disabled state are not checked here.
      if (MemberRule.hasEmail(mem) && !MemberRule.onVacation(mem)) {
        // The 't' submit preference puts a member on the copy that will carry attachments.
        if (mem.hasSubmitPref('t')) {
          senderWithAttachments.addRecipient(mem.getEmail(), mem.getFirstName() + " " + mem.getSurname(), group);
        } else {
          sender.addRecipient(mem.getEmail(), mem.getFirstName() + " " + mem.getSurname(), group);
        }
      }
    }
    // now send both
    if (!sender.getRecipientTos().isEmpty()) {
      // sendEmail returns false when it handed the work to a background thread, so sentNow records
      // whether everything went out in this call.
      sentNow = sendEmail(sender, author.getUsername(), group, db, async);
    }
    if (!senderWithAttachments.getRecipientTos().isEmpty()) {
      // add attachments
      for (URI uri : attachments) {
        // Attachments are added only to the copy, and only when someone on it will receive them.
        senderWithAttachments.addAttachment(uri);
      }

      if (!sendEmail(senderWithAttachments, author.getUsername(), group, db, async)) {
        sentNow = false;
      }
    }
    // The result is inverted, so true means at least one part of the send was deferred to a
    // background thread.
    return !sentNow;
  }

  /**
   * Sends a comment notification email to all those interested, if required.
   *
   * @param db The database connection
   * @param comment The comment
   * @param recipients The receipients
   * @param xhtmlContent The content
   * @param notify Notify preference
   * @param statusChanged Whether the status has changed
   * @param modified whether the e-mail represents a comment modification
   * @param async Whether to process the email asynchronously
   *
   * @return Whether send has been delayed
   *
   * @throws EmailException Error while processing email
   * @throws DatabaseException Error while processing data
   */
  public static boolean sendNewComment(Database db, XLink comment, @Nullable Map<String, Map<String, String>> recipients,
                                       @Nullable String xhtmlContent, Notify notify, boolean statusChanged, boolean modified,
                                       @Nullable Boolean async) throws EmailException, DatabaseException {
    // Sends a comment to every interested member of each of the comment's groups; true means part
    // of the send was deferred to a background thread.
    if (areDisabled()) return false;
    Map<String, String> attributes = new HashMap<>();
    attributes.put("modified", String.valueOf(modified));
    // "taskchanged" is "true" only when the status changed and the comment has a status-change or
    // modified date; a change flag without either date gives "false".
    attributes.put("taskchanged", String.valueOf(statusChanged && (comment.getStatusChangedDate() != null || comment.getModifiedDate() != null)));
    attributes.put("announcement", Boolean.toString(notify == Notify.ANNOUNCE));

    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    // recipients maps a recipient type to a map from address to display name; each pair becomes a
    // "recipient" element, with the name left out when empty.
    if (recipients != null) {
      out.startCollection("recipients");
      for (Map.Entry<String, Map<String, String>> recipient : recipients.entrySet()) {
        String type = recipient.getKey();
        Map<String, String> tos = recipient.getValue();
        for (Map.Entry<String, String> to : tos.entrySet()) {
          String email = to.getKey();
          String name = to.getValue();
          out.startObject("recipient");
          out.field("type", type);
          out.field("email", email);
          if (!Strings.isEmpty(name)) {
            out.field("name", name);
          }
          out.endObject();
        }
      }
      out.endCollection();
    }
    // The recipients collection, when present, comes before the comment in the same XML source.
    writeComment(db, comment, xhtmlContent, out);

    EmailSender sender = new EmailSender(EmailTemplate.NEW_COMMENT);
    sender.setNotificationAttributes(attributes);
    sender.setXMLSource(out.toString());
    // The From is derived from the comment and the modified flag.
    sender.setFromComment(comment, modified);
    // Clone the sender to manage comments with attachments separately
    EmailSender senderWithAttachments = sender.copy();
    boolean sentNow = true;
    // One list of added addresses is shared by every group in the loop, so a member of several
    // groups is added only once, under the first group that includes them.
    Collection<String> addedEmails = new ArrayList<>();
    Collection<Group> groups = XLinkRule.getGroups(comment);
    for (Group group : groups) {
      // The admin and public groups are skipped, so their members are never notified this way.
      if (!GroupRule.isAdminGroup(group.getName()) && !GroupRule.isPublicGroup(group.getName())) {
        // The subject is set for each group, with "(Task) " before the title when the comment has
        // a status, for example "[Team] (Task) Fix login".
        sender.setDefaultSubject(group.getName(),
          '[' + group.getName() + "] " + (comment.getStatus() != null ? "(Task) " : "") + comment.getContentTitle());
        addRecipients(sender, senderWithAttachments, db, comment, group, addedEmails, notify, false, statusChanged);
      }
    }

    // The main group and the author are used only to label a background send thread when sendEmail
    // creates one.
    Group threadGroup = XLinkRule.getMainGroup(comment);
    String author = getAuthor(comment);
    // now send both
    if (!sender.getRecipientTos().isEmpty()) {
      sentNow = sendEmail(sender, author, threadGroup, db, async);
    }
    if (!senderWithAttachments.getRecipientTos().isEmpty() && !sendEmail(senderWithAttachments, author, threadGroup, db, async)) {
      sentNow = false;
    }
    return !sentNow;
  }

  /**
   * Writes the comment to the XML printer with both an XHTML body fragment and plain text where
   * they can be derived.
   */
  private static void writeComment(Database db, XLink comment, @Nullable String xhtmlContent, UniversalPrinter out)
      throws EmailException {
    String textContent = null;
    Iterator<Content> contents = comment.getContents();
    if (contents.hasNext()) {
      Content cont = contents.next();
      String contenttype = cont.getType();
      // A plain-text first content is converted from Markdown only when the caller supplied no
      // XHTML; otherwise the caller's XHTML is used.
      if ("text/plain".equals(contenttype)
          && xhtmlContent == null) {
        try {
          xhtmlContent = textToXHTML(cont.getData());
        } catch (IOException ex) {
          throw new EmailException("Unable to parse text as markdown: " + ex.getMessage(), ex);
        }
      } else if ("application/xhtml+xml".equals(contenttype)) {
        // XHTML content gets a plain-text version; null data yields "" and a parse failure in
        // xhtmlToText yields null.
        textContent = cont.getData() != null ? xhtmlToText(cont.getData()) : "";
      }
    }
    if (xhtmlContent != null) {
      // Only what lies inside the body element is kept, so the template receives a fragment rather
      // than a full document.
      xhtmlContent = getXHTMLBodyContent(xhtmlContent);
    }
    out.writeComment(comment, db, null, null, true, true, true, true, xhtmlContent, null, textContent);
  }

  /**
   * Relays an incoming mail that became a comment, reusing the mail's own content and subject
   * instead of a rendered template.
   */
  public static boolean sendPreservedIncomingMailComment(Database db, MessageReceived mail, XLink comment)
      throws EmailException, DatabaseException {
    // Disable outgoing emails.
    if (areDisabled()) return false;

    // evaluation limit on the number of comments
    long limit = 200L;
    String p = "p";
    String e = "e";
    if ((e + "val").equals(GlobalSettings.get(p + "roductKey"))
        && (comment.getId() < 0L || comment.getId() > 100L)) {
      throw new EmailException("Failed evaluation max nb of comments: " + limit);
    }

    EmailSender sender = new EmailSender(EmailTemplate.NEW_COMMENT);
    // A multipart mail keeps its parts; otherwise only its text part is used.
    if (mail.getMultipart() != null) {
      sender.setContent(mail.getMultipart(), mail.getPreserveSubject());
    } else {
      sender.setContent(mail.getTextMailPart(), mail.getPreserveSubject());
    }
    sender.setFromComment(comment, false);

    // Clone the sender to manage comments with attachments separately
    EmailSender senderWithAttachments = sender.copy();
    boolean sentNow = true;

    Collection<String> addedEmails = new ArrayList<>();
    Collection<Group> groups = XLinkRule.getGroups(comment);
    for (Group group : groups) {
      if (!GroupRule.isAdminGroup(group.getName()) && !GroupRule.isPublicGroup(group.getName())) {
        sender.setDefaultSubject(group.getName(),
          '[' + group.getName() + "] " + (comment.getStatus() != null ? "(Task) " : "") + comment.getContentTitle());
        // preserve is true, so in the group-wide stage members with the 't' preference go to the
        // plain sender; the notify mode comes from the mail and the comment.
        addRecipients(sender, senderWithAttachments, db, comment, group, addedEmails, getNotify(mail, comment), true, false);
      }
    }

    Group threadGroup = XLinkRule.getMainGroup(comment);
    String author = getAuthor(comment);
    // now send both
    if (!sender.getRecipientTos().isEmpty()) {
      // A null async leaves the choice to the sender.
      sentNow = sendEmail(sender, author, threadGroup, db, null);
    }
    if (!senderWithAttachments.getRecipientTos().isEmpty()) {
      if (!sendEmail(senderWithAttachments, author, threadGroup, db, null)) {
        sentNow = false;
      }
    }
    return !sentNow;
  }

  /**
   * An announcing mail notifies the whole group; a task (a comment with a status) uses MINIMAL,
   * which skips the group-wide stage in addRecipients; any other comment uses NORMAL.
   */
  private static Notify getNotify(MessageReceived mail, XLink comment) {
    if (mail.isAnnounce()) {
      return Notify.ANNOUNCE;
    } else {
      return comment.getStatus() != null ? Notify.MINIMAL : Notify.NORMAL;
    }
  }

  /**
   * Sends a new document version e-mail...
   *
   * @param db The database connection
   * @param version Version
   * @param uri URI of the original document
   * @param notify Notify preference
   * @param async Whether to process the email asynchronously
   *
   * @return Whether send has been delayed
   *
   * @throws EmailException Error while sending the e-mail
   * @throws DatabaseException Error while reading from the database
   */
  public static boolean sendNewVersion(Database db, XLink version, URI uri, Notify notify, @Nullable Boolean async)
      throws EmailException, DatabaseException {
    // Disable outgoing emails.
    if (areDisabled()) return false;

    // evaluation limit on the number of comments
    long limit = 200L;
    String p = "p";
    String e = "e";
    if ((e + "val").equals(GlobalSettings.get(p + "roductKey"))
        && (version.getId() < 0L || version.getId() > 100L)) {
      throw new EmailException("Failed evaluation max nb of comments: " + limit);
    }

    // The only attribute says whether this is an announcement.
    Map<String, String> attributes = Collections.singletonMap("announcement", Boolean.toString(notify == Notify.ANNOUNCE));

    EmailSender sender = new EmailSender(EmailTemplate.NEW_VERSION);
    sender.setNotificationAttributes(attributes);
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      // The version and the URI of the versioned document are written in the same XML source.
      out.writeVersion(version);
      out.writeURI(uri);
      sender.setXMLSource(out.toString());
    }
    sender.setFromComment(version, false);
    // Clone the sender to manage comments with attachments separately
    EmailSender senderWithAttachments = sender.copy();
    boolean sentNow = true;
    Collection<String> addedEmails = new ArrayList<>();
    Collection<Group> groups = XLinkRule.getGroups(version);
    for (Group group : groups) {
      if (!GroupRule.isAdminGroup(group.getName()) && !GroupRule.isPublicGroup(group.getName())) {
        // A subject reads for example "[Team] Report.docx version 2", from the document's display
        // title and the version's title.
        sender.setDefaultSubject(group.getName(),
          '[' + group.getName() + "] " + uri.getDisplayTitle() + " version " + version.getContentTitle());
        // statusChanged is false here, so the approver stage in addRecipients never runs for
        // versions.
        addRecipients(sender, senderWithAttachments, db, version, group, addedEmails, notify, false, false);
      }
    }

    Group threadGroup = XLinkRule.getMainGroup(version);
    String author = getAuthor(version);
    // now send both
    if (!sender.getRecipientTos().isEmpty()) {
      sentNow = sendEmail(sender, author, threadGroup, db, async);
    }
    if (!senderWithAttachments.getRecipientTos().isEmpty()) {
      if (!sendEmail(senderWithAttachments, author, threadGroup, db, async)) {
        sentNow = false;
      }
    }
    return !sentNow;
  }

  /**
   * Fills the two senders for one group in four stages: group members by notify mode, the
   * assignee, the thread's authors, and approvers on a status change. Addresses in emailsAdded are
   * skipped and new ones appended, so order decides which stage claims a member.
   */
  private static void addRecipients(EmailSender sender, EmailSender senderWithAttachments, Database db, XLink xlink, Group group,
                                    Collection<String> emailsAdded, Notify notify, boolean preserve, boolean statusChanged)
      throws QueryFailedException {

    LOGGER.debug("sendXLink: group={}, notify={}, preserve={}, statusChanged={}",
      group.getName(), notify, preserve, statusChanged);

    // Members who want attachments are collected here and added to senderWithAttachments only at
    // the end, together with the files.
    Collection<Member> memsWithAttachs = new ArrayList<>();
    // First, we send messages to all group member
    if (notify == Notify.NORMAL || notify == Notify.ANNOUNCE) {
      Collection<Member> members;
      if (notify == Notify.ANNOUNCE) {
        members = DatabaseQuery.getMembersByGroupId(db, group.getId());
      } else {
        members = DatabaseQuery.getMembersByGroupIdNotification(db, group.getId(), "Immediate");
      }
      for (Member mem : members) {
        // Besides the duplicate check, only members with an address who are activated, not
        // disabled and not on vacation qualify.
        if (MemberRule.hasEmail(mem) && !emailsAdded.contains(mem.getEmail())
            && !MemberRule.onVacation(mem) && MemberRule.isMemberActivated(mem)
            && !MemberRule.isMemberDisabled(mem)) {
          emailsAdded.add(mem.getEmail());
          // When preserve is true the 't' preference is ignored at this stage, so such members get
          // the relayed mail without separate attachments.
          if (mem.hasSubmitPref('t') && !preserve) {
            memsWithAttachs.add(mem);
          } else {
            sender.addRecipient(mem, group);
          }
        }
      }
    }

    String statuses;
    try {
      Properties grpProps = GroupProperties.get(db, group);
      // The approver statuses get a trailing comma so each can be matched as "status,":
      // "Approved,Rejected" becomes "Approved,Rejected,", and a status "Rejected" is found as
      // "Rejected,".
      statuses = grpProps.getProperty("statusBroadcastApprovers") + ",";
    } catch (IOException ex) {
      LOGGER.error("Failed to load group properties for {}", group.getName(), ex);
      // Missing group properties are logged and leave an empty list, so no approvers are added.
      statuses = "";
    }
    String status = xlink.getStatus();

    // Second, we send email to the current assigned member, unless it is a version
    // or notification is silent
    if (!XLinks.isVersion(xlink) && notify != Notify.SILENT) {
      // The assignee gets the mail whenever notify is not SILENT, even under MINIMAL.
      addMemberToRecipients(db, xlink.getAssignedTo(), sender, group, emailsAdded, memsWithAttachs);
      // Third, we send email to the members in this thread, only if it is not
      // a workflow
      if (!"Workflow".equals(xlink.getContentRole())) {
        // Everyone who posted in the thread, from its root down, is notified, each through the
        // membership check in addMemberToRecipients.
        XLink threadRoot = XLinks.getThreadRoot(xlink);
        Collection<XLink> threadXLinks = threadRoot.getRepliesCol();
        threadXLinks.add(threadRoot);
        for (XLink threadXLink : threadXLinks) {
          Member mem = threadXLink.getMember();
          if (mem != null) {
            addMemberToRecipients(db, mem, sender, group, emailsAdded, memsWithAttachs);
          }
        }
      }
    }

    // Fourth, if status has changed, we send email to the Approvers, if activated
    if (statusChanged && status != null && notify != Notify.SILENT && statuses.contains(status + ",")) {
      Collection<Member> mems =  DatabaseQuery.getMembersByGroupIdApprover(db, group.getId());
      for (Member member : mems) {
        addMemberToRecipients(db, member, sender, group, emailsAdded, memsWithAttachs);
      }
    }

    // Attachments are looked up each time, but used only if someone wants them.
    List<URI> attachments = findAttachments(db, xlink);
    // Now, do the exact same thing for those who have
    // indicated they want attachments
    if (!memsWithAttachs.isEmpty()) {
      for (Member member : memsWithAttachs) {
        senderWithAttachments.addRecipient(member, group);
      }
      if (!attachments.isEmpty()) {
        for (URI u : attachments) {
          senderWithAttachments.addAttachment(u);
        }
      }
    }
  }

  /**
   * Return the contents of the XML document represented by xhtml
   * that live inside the &lt;body&gt; element as a String.
   *
   * @param xhtml The content
   *
   * @return The resulting String
   */
  private static String getXHTMLBodyContent(String xhtml) {
    // The pattern matches "<body>" or "<body" followed by a non-word character, so "<bodyx>" is
    // not mistaken for the body tag.
    Matcher bodyStart = Pattern.compile("<body(>|\\W)").matcher(xhtml);
    if (bodyStart.find()) {
      // For "<html><body class='a'><p>Hi</p></body></html>" the text after the first '>' of the
      // body tag up to "</body>" is returned, giving "<p>Hi</p>".
      int bodyEnd = xhtml.indexOf("</body>", bodyStart.start()+1);
      if (bodyEnd == -1) {
        // Something is wrong... the body element is not closed!?
        xhtml = xhtml.substring(xhtml.indexOf(">", bodyStart.start())+1);
      } else {
        xhtml = xhtml.substring(xhtml.indexOf(">", bodyStart.start())+1, bodyEnd);
      }
    }
    // Input with no body element is returned unchanged.
    return xhtml;
  }


  /**
   * Sends an email, in a separate background thread if there are more recipients
   * than the maximum allowed for a single thread.
   *
   * @param sender The email sender
   * @param author The message author
   * @param threadGroup The group of the thread
   * @param db Database connection
   * @param async Whether to process the email asynchronously
   *
   * @return <code>true</code> if the e-mail was sent, otherwise <code>false</code>.
   *
   * @throws EmailException Error while sending email
   */
  public static boolean sendEmail(EmailSender sender, String author, @Nullable Group threadGroup, Database db, @Nullable Boolean async)
      throws EmailException {
    // The limit comes from "emailMaxThreadMessages" and defaults to 20; only To recipients are
    // counted.
    int emailMaxThreadMessages = GlobalSettings.getInt("emailMaxThreadMessages", DEFAULT_MAX_EMAIL_THREAD);
    // With the default, 21 recipients go to a background thread while 20 are sent in the calling
    // thread.
    if (sender.getRecipientTos().size() > emailMaxThreadMessages) {
      // The thread is named after the template and labelled with the author and group, then handed
      // the sender to run the send later.
      NotificationSenderThread thread = NotificationSenderThread.newInstance(author, "Notification " + sender.getTemplate(), threadGroup);
      thread.setSender(sender);
      ProcessManager.getInstance().start(thread);
      // false tells callers the mail was deferred, not that it failed.
      return false;
    }
    sender.send(db, threadGroup, async);
    return true;
  }

  /**
   * Based on the desired notification attachment preferences,
   * add the email to one of two local collections.
   */
  private static void addMemberToRecipients(Database db, @Nullable Member member, EmailSender sender, Group group,
                                            Collection<String> addedEmails, Collection<Member> includeAttachment)
      throws QueryFailedException {
    // A null member, one without an address or already added, on vacation, not activated or
    // disabled is ignored.
    if (member != null && MemberRule.hasEmail(member) && !addedEmails.contains(member.getEmail())
        && !MemberRule.onVacation(member) && MemberRule.isMemberActivated(member) && !MemberRule.isMemberDisabled(member)) {
      // Check that they want to receive notifications
      Membership membership = MemberForGroupRule.getMembership(group, member, true, false, db);
      // A member with no membership in this group, or with notifications set to NONE, is skipped
      // and not recorded in addedEmails, so a later stage checks them again.
      if (membership == null || membership.getNotification() == Notification.NONE) return;

      // The address is recorded before routing, so the same member is not added again in a later
      // stage or group.
      addedEmails.add(member.getEmail());
      if (member.hasSubmitPref('t')) {
        includeAttachment.add(member);
      } else {
        sender.addRecipient(member, group);
      }
    }
  }


  /**
   * Find attachments for an xlink.
   *
   * @param db Database connection
   * @param comment The comment.
   *
   * @return a list of URI that are the attachments of the comment.
   */
  private static List<URI> findAttachments(Database db, XLink comment) {
    // Read as an int from "maxAttachmentSize", falling back to 10,000,000 bytes, then widened to
    // compare with File.length.
    long maxSize = GlobalSettings.getInt("maxAttachmentSize", DEFAULT_MAX_ATTACHMENT_SIZE);
    List<URI> attachments = new ArrayList<>();
    // The database predicate narrows the locators to roles containing "file-", and the startsWith
    // test below keeps only roles that begin with it.
    Iterator<LocatorForXLink> locs = comment.getLocatorsForXLink(Predicates.predicateXLinkForLocatorRoleContains(db, "file-"));
    while (locs.hasNext()) {
      LocatorForXLink lfx = locs.next();
      if (lfx.getRole().startsWith("file-")) {
        // It represents files
        URI tempUri = URIRule.getURIByLocator(db, lfx.getLocator());
        // Message bodies saved as "_message.htm", folders, external links and PSML documents are
        // never attached.
        if (tempUri.getPath().endsWith("_message.htm") || "folder".equals(tempUri.getType()) || tempUri.isExternal() || URIRule.isPSML(tempUri))
          continue;
        File actualFile = new File(URIRule.getRealPath(tempUri.getPath()));
        // The limit is exclusive: a file of exactly maxSize bytes is left out.
        if (actualFile.length() < maxSize) {
          // Add the attachment to the attachments list
          attachments.add(tempUri);
        }
      }
    }
    return attachments;
  }

  /**
   * Add author email to the list of recipients if available
   *
   * @param comment The comment to resend
   * @param group  The group
   * @param sender  The sender to add the collected email addresses to
   *
   * @return <code>true</code> if the member or email have been added.
   */
  private static boolean addAuthorEmail(XLink comment, @Nullable Group group, EmailSender sender) {
    // Returns whether a recipient was added, so callers can skip a send that would have no
    // recipients.
    boolean canSend = false;
    Member auth = comment.getMember();
    if (auth == null) {
      // try e-mail author
      String authorEmail = comment.getAuthorEmail();
      // Without a linked member, the address stored on the comment is used unless it is the "No
      // Email" placeholder.
      if (!"No Email".equals(authorEmail)) {
        sender.addRecipient(authorEmail, comment.getAuthorName(), group);
        canSend = true;
      }
    } else {
      if (MemberRule.hasEmail(auth)) {
        sender.addRecipient(auth, group);
        canSend = true;
      }
    }
    return canSend;
  }

  /**
   * Returns null when there is no group, no details form, or the form config fails to load; that
   * last case is logged.
   */
  private static @Nullable MemberDetailsConfig getMemberDetailsConfig(@Nullable Group group) {
    if (group != null && group.getDetailsForm() != null) {
      try {
        return MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        LOGGER.error("Invalid group config for {}", group.getName(), ex);
        return null;
      }
    }
    return null;
  }

  /**
   * Parses Markdown into an HTML element tree and serialises it as XML without namespaces; null
   * text is treated as empty, and the result is a full document that getXHTMLBodyContent can trim.
   */
  static String textToXHTML(@Nullable String text) throws IOException {
    MarkdownParser parser = new MarkdownParser();
    if (text == null) text = "";
    HTMLElement html = parser.parseToHTML(new StringReader(text));
    XMLWriter xhtml = new XMLStringWriter(XML.NamespaceAware.No);
    html.toXML(xhtml);
    return xhtml.toString();
  }

  static String htmlToXHTML(String html) {
    // HTMLSanitizer turns HTML into XHTML prepared for email use.
    return HTMLSanitizer.sanitizeForEmails(html);
  }

  /**
   * Flattens an XHTML fragment to plain text; returns null if it cannot be parsed.
   */
  static @Nullable String xhtmlToText(String xhtml) {
    // Parse the XHTML into text
    xhtml = "<body>" + xhtml + "</body>";
    XHTMLToTextHandler handler = new XHTMLToTextHandler();
    try {
      XMLHelpers.parse(new ByteArrayInputStream(xhtml.getBytes(StandardCharsets.UTF_8)), handler);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to create text content from HTML email", ex);
      return null;
    }
    // After a successful parse the handler holds the text gathered inside body.
    return handler.text.toString();
  }

  /**
   * The name of a value, in lower case, is passed as the "reason" attribute in
   * sendResetPasswordEmail.
   */
  public enum ResetReason {
    MEMBER,
    ADMIN,
    FORCED
  }

  /**
   * Reminder task.
   */
  public static class ReminderTask {

    /**
     * Ids only; sendReminderDigest loads the comment and group and skips the task when either is
     * missing.
     */
    private final long xlinkid;
    private final long groupid;

    public ReminderTask(long xlinkid, long groupid) {
      this.xlinkid = xlinkid;
      this.groupid = groupid;
    }
  }

  /**
   * Simple SAX handler for converting XHTML to plain text.
   */
  private static final class XHTMLToTextHandler extends DefaultHandler {

    /**
     * The output
     */
    private StringWriter text = new StringWriter();

    /**
     * Flag to indicate if should ignore the content from now on
     */
    private boolean ignore = false;

    /**
     * Starting a body element discards any text gathered so far, so only text inside body is kept.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      if ("body".equals(localName)) {
        this.text = new StringWriter();
      }
    }

    /**
     * Closing body sets ignore before the check below, so nothing, not even a newline, is written
     * for body or anything after it.
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
      if ("body".equals(localName)) {
        // stop once the body element ends
        this.ignore = true;
      }
      if (this.ignore) return;
      // Block-like elements end with a newline, so "<p>A</p><p>B</p>" becomes "A\nB\n"; inline
      // elements such as b or a add nothing.
      String element = localName.toLowerCase();
      if ("p".equals(element) || "h1".equals(element) || "h2".equals(element) ||
          "h3".equals(element) || "h4".equals(element) || "h5".equals(element) || "h6".equals(element) ||
          "li".equals(element) || "div".equals(element) || "br".equals(element) ||
          "blockquote".equals(element) || "dt".equals(element) || "pre".equals(element) ||
          "table".equals(element)) {
        this.text.write('\n');
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (this.ignore) return;
      // Don't write text made only of white spaces
      boolean onlySpaces = true;
      // The loop stops at the first non-whitespace character; a chunk holding any visible
      // character is written whole, spaces included.
      for (int i = start; onlySpaces && i < start+length; i++) {
        if (!Character.isWhitespace(ch[i])) {
          onlySpaces = false;
        }
      }
      // Whitespace-only chunks, such as indentation between tags, are dropped so the layout does
      // not leak into the text.
      if (!onlySpaces) {
        this.text.write(ch, start, length);
      }
    }
  }

  /**
   * Names the thread started for a large send: the member's username, or the stored author name
   * when the comment has no member.
   */
  private static String getAuthor(XLink xLink) {
    Member member = xLink.getMember();
    return member != null? member.getUsername() : xLink.getAuthorName();
  }
}
