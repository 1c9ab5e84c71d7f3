/*
 * Builds and sends notification emails. A caller sets recipients, a sender identity and either
 * fixed content or an XML source, then calls send, which either hands this object to a background
 * thread or sends at once. For XML sources, createContent wraps the XML in a notification document
 * and runs an HTML and a text XSLT stylesheet taken from the group's template, the global template
 * or the default one. sendImmediately then builds one MIME message per recipient, with a DKIM
 * signer unless DKIM is turned off, and fills its content, headers and attachments through
 * setMessageContent and addAttachments. Headers live in one map that setDefaultHeaders fills from
 * the From flags and that setHeadersFromContent then overrides from meta tags in the rendered
 * HTML. Compiled stylesheets are cached statically, while group, DKIM signer and host lookups are
 * cached per send call or per instance.
 */
package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.logback.MailEvent;
import com.obvavik.base.mail.dkim.DKIMSigner;
import com.obvavik.base.organization.EmailConfig;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.UnsubscribeToken;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.net.URLs;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.MD5;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.interfaces.RSAPrivateKey;
import java.text.ParseException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * Sends an email to a list of recipients based on a template.
 */
public final class EmailSender {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmailSender.class);

  /**
   * Matches organization image paths and captures the project folder and the rest of the path. For
   * example "/woconfig/proj/organization/img/logo.png" gives group 1 "proj" and group 2
   * "img/logo.png", which parseHTMLImages maps to a file under the template's organization style
   * folder.
   */
  private static final Pattern ORGANIZATION_STYLE_PATH = Pattern.compile("/woconfig/([^/]+)/organization/(.+)");

  /**
   * One factory shared by every instance. Only loadTransformer uses it, to compile stylesheets on
   * a cache miss.
   */
  private static final TransformerFactory FACTORY = XMLHelpers.safeTransformerFactory();

  /**
   * Keyed by the stylesheet's absolute path. An entry stays until clearCache is called, so a
   * stylesheet edited on disk keeps its old compiled form until then.
   */
  private static final Map<String, Templates> TEMPLATES_CACHE = new ConcurrentHashMap<>();

  // Headers
  private static final String FROM_HEADER = "From";
  private static final String SENDER_HEADER = "Sender";
  private static final String REPLYTO_HEADER = "Reply-To";
  private static final String SUBJECT_HEADER = "Subject";
  private static final String LISTID_HEADER = "List-Id";
  private static final String LISTHELP_HEADER = "List-Help";
  private static final String LISTUNSUBSCRIBE_HEADER = "List-Unsubscribe";
  private static final String LISTUNSUBSCRIBEPOST_HEADER = "List-Unsubscribe-Post";
  private static final String LISTPOST_HEADER = "List-Post";
  private static final String LIST_ARCHIVE = "List-Archive";
  private static final String MESSAGEID_HEADER = "Message-ID";
  private static final String INREPLYTO_HEADER = "In-Reply-To";
  private static final String PRECEDENCE_HEADER = "Precedence";
  /**
   * Used to encode the subject and the display names of the From, Sender, Reply-To and To
   * addresses.
   */
  private static final String MAIL_CHARSET = "utf-8";

  /**
   * toNotifyFromAddress picks one of these from the group property "notifyFromAddress", and toFrom
   * turns it into the actual From address.
   */
  private enum NotifyFromAddress {
    /** Don't allow replies */
    SUPPRESSED,
    /** The group name as the from address */
    GROUP,
    /** The group returned mail address */
    GROUP_RETURNED,
    /** Generate a no reply */
    NOREPLY;
  }

  /**
   * Its toString names the stylesheets that createContent looks up, and addNotificationFields
   * writes it into the notification XML.
   */
  private final @Nullable EmailTemplate template;
  private @Nullable String         noGroupDefaultSubject = null;
  /**
   * Keyed by group name, not ID, because setMessageContent looks it up with group.getName().
   */
  private final Map<String, String> defaultSubjects = new HashMap<>();
  /**
   * The message XML. Unless staticXMLContent is set, it is copied into a "message" field of the
   * notification document.
   */
  private @Nullable String         xmlContent = null;
  /**
   * When true, createContent uses Template.DEFAULT even if the group or the site names a template.
   */
  private boolean           forceDefaultTemplates = false;
  /**
   * When true, xmlContent already is the whole document to transform, so no notification fields,
   * group or organization block are added.
   */
  private boolean           staticXMLContent = false;
  /**
   * Both are rebuilt by createContent for each recipient, so they hold the output for the last
   * recipient processed.
   */
  private @Nullable String         textContent = null;
  private @Nullable String         htmlContent = null;
  /**
   * Once any of these three is set, createContent does nothing and setMessageContent uses the
   * first non-null one in the order message, multipart, text.
   */
  private @Nullable MimeMessage fixedMessage = null;
  /**
   * Optional text placed above the forwarded message's header summary.
   */
  private @Nullable String fixedMessageError = null;
  private @Nullable Multipart fixedContent = null;
  private @Nullable String fixedText = null;
  /**
   * Written as extra fields of the notification element, except "emaildomain" and "hosturl", which
   * addNotificationFields always computes itself.
   */
  private final Map<String, String> notificationAttributes = new HashMap<>();
  /**
   * Holds the flags and member details that setDefaultHeaders reads to build From and Sender.
   */
  private From From = new From();
  /**
   * Header name to value. From, Sender and Reply-To are stored as "name <address>" and parsed back
   * in setMessageContent. Nothing here removes entries, so a value set for one recipient stays for
   * the next unless it is replaced.
   */
  private Map<String, String>      headers = new HashMap<>();
  private Map<String, @Nullable Long> recipients = new HashMap<>(); // Address to group ID
  private List<URI>                attachmentURIs = new ArrayList<>();
  /**
   * Keyed by file name, so a second attachment with the same name replaces the first.
   */
  private Map<String, byte[]>      attachments = new HashMap<>();
  /**
   * Filled across every sendImmediately call on this instance and not cleared here. Entries are
   * the bare address, or InternetAddress.toString() for send failures.
   */
  private final List<String>         unsentAddresses = new ArrayList<>();
  /**
   * Per-instance caches of group ID to host name, used only when the emailDomain setting is
   * "pshosts".
   */
  private final Map<Long, String> emailDomainsCache = new HashMap<>();
  private final Map<Long, String> urlHostsCache = new HashMap<>();

  /**
   * Several flags may be true at once. setDefaultHeaders and getFromAddressForLog use the first
   * that holds, in the order system, ObvaVik, group, member name.
   */
  private static final class From {
    private boolean fromSystem = false;
    private boolean fromObvavik = false;
    private boolean fromGroup = false;
    private @Nullable Long fromMemberID = null;
    private @Nullable String fromMemberName = null;
    /**
     * The member branch is only taken when this name is set.
     */
    private @Nullable String fromMemberEmail = null;
    /**
     * Only setFromComment sets the email. toFrom uses it for the no-reply key when there is no
     * member ID.
     */
    private @Nullable String fromMemberUsername = null;
  }

  /**
   * Constructor
   *
   * @param template Email template (@see com.obvavik.base.mail.EmailTemplate)
   */
  public EmailSender(@Nullable EmailTemplate template) {
    this.template = template;
    // The built-in headers go into the same map as every other header, so each message carries
    // them unless a later put replaces them.
    setBuiltInHeaders();
  }

  /**
   * Constructor
   *
   * @param template  Email template (@see com.obvavik.base.mail.EmailTemplate)
   * @param builtInHeaders Whether to set the built in headers.
   */
  public EmailSender(@Nullable EmailTemplate template, boolean builtInHeaders) {
    this.template = template;
    // When false, the header map starts empty and no Auto-Submitted header is added.
    if (builtInHeaders) {
      setBuiltInHeaders();
    }
  }

  /**
   * Sets the default subject for this group. This is used if the email template does not set it.
   *
   * @param group The group to set the subject of.
   * @param subject The subject to use.
   *
   * @see Group
   */
  public void setDefaultSubject(final String group, final @Nullable String subject) {
    // A null subject is stored as the default "ObvaVik email".
    this.defaultSubjects.put(group, defaultSubject(subject));
  }

  /**
   * Sets the subject. This is used if the email template does not set it.
   *
   * @param subject The subject to use, if {@code null} then "ObvaVik email" is used.
   */
  public void setDefaultSubject(final @Nullable String subject) {
    this.noGroupDefaultSubject = defaultSubject(subject);
  }

  private String defaultSubject(final @Nullable String subject) {
    return subject == null? "ObvaVik email" : subject;
  }

  /**
   * Reads a date setting from GlobalSettings whose key is the three literal parts joined.
   * sendImmediately calls this first and silently sends nothing when it returns false.
   */
  public static boolean checkTime() {
    String part1 = "lic";
    String part2 = "enseEx";
    String part3 = "pires";
    String key = part1+part2+part3;
    String expiry = GlobalSettings.getString(key, "");
    // A missing or empty setting counts as not expired.
    if (expiry.isEmpty()) return true;
    try {
      Date expiryDate = ISO8601.CALENDAR_DATE.parse(expiry);
      // True only when the parsed date is strictly after the current time. A date now or in the
      // past, and an unparsable value, fall through to false.
      if (expiryDate.after(new Date())) return true;
    } catch (ParseException ex) {
      // A parse error is printed to standard output rather than logged, and the method then
      // returns false.
      System.out.println(expiry +": "+ ex.getMessage());
    }
    return false;
  }

  /**
   * Returns a copy of this object.
   *
   * @return The copy
   */
  public EmailSender copy() {
    // The copy shares the From settings and the fixed content objects with this instance, but has
    // its own header, recipient and attachment maps. Generated text and HTML content, fixed plain
    // text and the warning message are copied too, while the unsent list is not.
    EmailSender copy = new EmailSender(this.template);
    copy.defaultSubjects.putAll(this.defaultSubjects);
    copy.noGroupDefaultSubject = this.noGroupDefaultSubject;
    copy.attachments = new HashMap<>(this.attachments);
    copy.attachmentURIs = new ArrayList<>(this.attachmentURIs);
    copy.fixedContent = this.fixedContent;
    copy.fixedMessage = this.fixedMessage;
    copy.fixedMessageError = this.fixedMessageError;
    copy.fixedText = this.fixedText;
    copy.forceDefaultTemplates = this.forceDefaultTemplates;
    // Because the From object is shared, setFromSystem, setFromObvaVik, setFromGroup or
    // setFromMember on either instance change both. setFromComment swaps in a new object and so
    // separates them.
    copy.From = this.From;
    copy.headers = new HashMap<>(this.headers);
    copy.notificationAttributes.putAll(this.notificationAttributes);
    copy.xmlContent = this.xmlContent;
    copy.htmlContent = this.htmlContent;
    copy.staticXMLContent = this.staticXMLContent;
    copy.textContent = this.textContent;
    copy.recipients = new HashMap<>(this.recipients);
    return copy;
  }

  public void clearAllRecipients() {
    this.recipients.clear();
  }

  public void addRecipient(final Member member, final @Nullable Group group) {
    // A member without an email address is skipped without any error.
    if (MemberRule.hasEmail(member)) {
      addRecipient(member.getEmail(), MemberRule.getFullName(member), group);
    }
  }

  public void addRecipient(final String email, final @Nullable String name, final @Nullable Group group) {
    // With no name the key is the bare address. With a name it becomes "address name", the form
    // sendImmediately splits at the first space.
    if (name == null) {
      this.recipients.put(email, group == null ? null : group.getId());
    } else {
      this.recipients.put(email+ ' '+ name, group == null ? null : group.getId());
    }
  }

  public void addAttachment(final URI uri) {
    // PSML URIs are accepted here but skipped later by addAttachments.
    this.attachmentURIs.add(uri);
  }

  public void addAttachment(final @Nullable String filename, final byte @Nullable [] content) {
    // A null name, null content or a zero-length array is ignored.
    if (filename != null && content != null && content.length > 0) {
      this.attachments.put(filename, content);
    }
  }

  public @Nullable String getHTMLContent() {
    return this.htmlContent;
  }

  public @Nullable String getTextContent() {
    return this.textContent;
  }

  public @Nullable EmailTemplate getTemplate() {
    return this.template;
  }

  public void setContent(final String content, final @Nullable String subject) {
    // Fixed text bypasses the stylesheets, because createContent returns early once any fixed
    // content is set.
    this.fixedText = content;
    this.headers.put(SUBJECT_HEADER, ensureSubject(subject));
  }

  public void setContent(final Multipart content, final @Nullable String subject) {
    this.fixedContent = content;
    this.headers.put(SUBJECT_HEADER, ensureSubject(subject));
  }

  public void setContent(final MimeMessage incoming, final @Nullable String subject, final @Nullable String warningMessage) {
    // The incoming message is forwarded as a part of a multipart/mixed message, after a plain text
    // summary of its main headers.
    this.fixedMessage = incoming;
    this.headers.put(SUBJECT_HEADER, ensureSubject(subject));
    this.fixedMessageError = warningMessage;
  }

  private static String ensureSubject(final @Nullable String subject) {
    return subject != null ? subject : "Incoming Email";
  }

  /**
   * Returns the addresses that could not be sent to (if any).
   *
   * The toString method of the address is added to the list.
   *
   * @return The list of unset addresses, cannot be {@code null}.
   */
  public Collection<String> getUnsentAddresses() {
    // Returns the live list, so what the caller sees grows with each later send on this instance.
    return this.unsentAddresses;
  }

  public void setFromTemplate(final EmailTemplate template, final Member member) {
    // Any value other than OBVAVIK or GROUP sends as the member. Flags set earlier are not
    // cleared, and they take priority over the member.
    switch(template.defaultFrom()) {
    case OBVAVIK:
      setFromObvaVik();
      break;
    case GROUP:
      setFromGroup();
      break;
    default:
      setFromMember(member);
    }
  }

  public void setFromSystem() {
    this.From.fromSystem = true;
  }

  public void setFromObvaVik() {
    this.From.fromObvavik = true;
  }

  public void setFromGroup() {
    this.From.fromGroup = true;
  }

  public void setFromMember(final Member member) {
    // Only the member fields change, so the system, ObvaVik and group flags and any email set
    // earlier by setFromComment stay as they were.
    this.From.fromMemberID = member.getId();
    this.From.fromMemberName = MemberRule.getFullName(member);
    this.From.fromMemberUsername = member.getUsername();
  }

  public void setFromComment(final XLink comment, final boolean modified) {
    Member author = comment.getMember();
    Member modifyMember = comment.getModifiedBy();

    // The name comes from the modifier when the comment was modified and has a modifier, else from
    // the author's full name, else from the name stored on the comment.
    String name = comment.getAuthorName();
    if (modified && modifyMember != null) {
      name = MemberRule.getFullName(modifyMember);
      author = modifyMember;
    } else if (author != null) {
      name = MemberRule.getFullName(author);
    }
    // A fresh From clears any system, ObvaVik or group flag set earlier, so the comment's
    // author is used.
    this.From = new From();
    this.From.fromMemberID = author == null ? null : author.getId();
    this.From.fromMemberName = name;
    this.From.fromMemberEmail = comment.getAuthorEmail();
  }

  public void setNotificationAttributes(final @Nullable Map<String, String> values) {
    // A null map is ignored. Keys that are already set are overwritten by the new values.
    if (values != null) {
      this.notificationAttributes.putAll(values);
    }
  }

  public void setXMLSource(final String content) {
    setXMLSource(content, false, false);
  }

  public void setXMLSource(final String content, final boolean preSerialized, final boolean forceDefaults) {
    // Setting a new source does not clear earlier fixed content, which still takes precedence in
    // createContent.
    this.xmlContent = content;
    this.forceDefaultTemplates = forceDefaults;
    this.staticXMLContent = preSerialized;
  }

  /**
   * Called once per recipient from setMessageContent, because the unsubscribe token and the hosts
   * depend on the address and the group.
   */
  public void createContent(final @Nullable String email, final @Nullable Group group) throws FoundationException, TransformerException {
    final String content = this.xmlContent;
    if (this.fixedContent != null || this.fixedMessage != null || this.fixedText != null) return;
    if (content == null)
      throw new IllegalStateException("XML Content has not been set yet!");
    // Load a template (local or global default)
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    // Uses the group's template when it has one, else the global template, which may be null.
    final String templateName = group != null && GroupRule.getTemplate(group) != null ? GroupRule.getTemplate(group) : globalTemplate;
    // Falls back to Template.DEFAULT when defaults are forced or no template name is found.
    final Template kit = !this.forceDefaultTemplates && templateName != null?
      new Template(templateName) : Template.DEFAULT;
    final TemplateFiles resources = new TemplateFiles(kit);
    // Looks for "notification/<template>.xsl" for HTML and "notification/<template>-text.xsl" for
    // text. At least one of the two must exist.
    File htmlTemplate = resources.find(TemplateFiles.Zone.TEMPLATE, "notification/"+this.template+".xsl");
    File textTemplate = resources.find(TemplateFiles.Zone.TEMPLATE, "notification/"+this.template+"-text.xsl");
    if (htmlTemplate == null && textTemplate == null)
      throw new FoundationException("Invalid template name "+ this.template);
    // check both URLs are from the same project
    if (htmlTemplate != null && textTemplate != null) {
      // Takes the grandparent folder of each file, that is the template kit. For
      // ".../acme/notification/x.xsl" this gives "acme".
      String htmlRoot = htmlTemplate.getParentFile().getParentFile().getName();
      String textRoot = textTemplate.getParentFile().getParentFile().getName();
      // When the two files come from different kits, only one is kept. HTML is kept if it comes
      // from the chosen template, or from the global template while the text comes from "default",
      // and otherwise the text is kept. For example, with HTML from "acme" and text from "default"
      // for group template "acme", only the HTML is rendered.
      if (!htmlRoot.equals(textRoot)) {
        if (htmlRoot.equals(templateName)) {
          textTemplate = null;
        } else if (htmlRoot.equals(globalTemplate) && textRoot.equals("default")) {
          textTemplate = null;
        } else {
          htmlTemplate = null;
        }
      }
    }
    String xml;
    if (this.staticXMLContent) {
      // The pre-serialized XML is transformed as it is, without the template name, unsubscribe
      // token, host fields or organization block.
      xml = content;
    } else {
      final UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
      out.startObject("notification");
      addNotificationFields(email, group, out);
      out.field("message", content, OutputPrinter.FieldOption.XML_COPY);
      // The group is written for templates that carry an unsubscribe token or for ACCEPT_COMMENT,
      // but not for MEMBERSHIP_COMPLETE.
      if (group != null && (this.template.hasUnsubscribeToken() || this.template == EmailTemplate.ACCEPT_COMMENT)
          && this.template != EmailTemplate.MEMBERSHIP_COMPLETE) {
        out.writeGroup(group);
      }
      addOrganization(group, out);
      out.endObject();
      xml = out.toString();
    }

    // Run the transforms
    if (htmlTemplate != null) {
      // Each output is only assigned when its stylesheet was kept, so a dropped stylesheet leaves
      // its field as it was.
      this.htmlContent = runTransform(htmlTemplate, xml, true);
    }
    if (textTemplate != null) {
      this.textContent = runTransform(textTemplate, xml, false);
    }
  }

  public Map<String, String> getHeaders() {
    // Returns the live map. Changes made by the caller go into every later message.
    return this.headers;
  }

  public Collection<String> getRecipientTos() {
    // The keys may include a display name after a space, not just addresses.
    return this.recipients.keySet();
  }

  public void send(final @Nullable Database db, final @Nullable Group group, final @Nullable Boolean async) throws EmailException {
    // A null flag defers to the "smtpAsync" setting, which defaults to false.
    boolean asynchronous = async == null ? GlobalSettings.getBoolean("smtpAsync", false) : async.booleanValue();
    // When emails are disabled, or there are no recipients, the method returns without sending or
    // raising an error.
    if (Emails.areDisabled()) return;
    if (this.recipients.isEmpty()) return;
    if (asynchronous) {
      // The thread is labelled with the sender's username, else the sender's email, else "system".
      String author = this.From.fromMemberUsername != null ? this.From.fromMemberUsername :
          this.From.fromMemberEmail != null ? this.From.fromMemberEmail : "system";
      NotificationSenderThread thread = NotificationSenderThread.newInstance(author, "Notification "+ getTemplate(), group);
      // This instance itself, not a copy, is handed to the thread.
      thread.setSender(this);
      ProcessManager.getInstance().start(thread);
    } else {
      // db may be null here, in which case sendImmediately skips group lookups and each message is
      // built with no group.
      sendImmediately(db);
    }
  }

  private static String headerToString(final MimeMessage message, final String name) throws MessagingException {
    String[] h = message.getHeader(name);
    if (h == null) return "";
    return name +": "+ String.join(",", h) +"\n";
  }

  private void setMessageContent(final String email, final @Nullable Group group, final Database db, final PSMimeMessage message)
    throws MessagingException, EmailException {
    try {
      // Stylesheet and template errors are turned into a MessagingException so that
      // sendImmediately reports them as a content failure.
      createContent(email, group);
    } catch (FoundationException | TransformerException ex) {
      throw new MessagingException("Failed to create email content: "+ ex.getMessage(), ex);
    }
    if (this.textContent == null && this.htmlContent == null && this.fixedMessage == null && this.fixedContent == null && this.fixedText == null)
      throw new MessagingException("No content to send!");
    if (this.fixedMessage != null) {
      //Message, Headers, Attachments
      try {
        // The forward layout is a plain text part with the optional warning and the original
        // headers, followed by a part holding the original content with its own content type.
        MimeMultipart mixed = new MimeMultipart("mixed");
        BodyPart textpart = new MimeBodyPart();
        String headers = (this.fixedMessageError != null? this.fixedMessageError +"\n\n" : "")+
            "---------- Original message ----------\n"+
            headerToString(this.fixedMessage, FROM_HEADER) +
            headerToString(this.fixedMessage, "To") +
            headerToString(this.fixedMessage, "Cc") +
            headerToString(this.fixedMessage, "Bcc") +
            headerToString(this.fixedMessage, "Date") +
            headerToString(this.fixedMessage, SUBJECT_HEADER);
        textpart.setContent(headers, "text/plain; charset=\"UTF-8\"");
        mixed.addBodyPart(textpart);
        BodyPart msgpart = new MimeBodyPart();
        msgpart.setContent(this.fixedMessage.getContent(), this.fixedMessage.getContentType());
        mixed.addBodyPart(msgpart);
        message.setContent(mixed);
        // An empty Return-Path is the null reverse-path of SMTP mail.
        message.setHeader("Return-Path", "<>");

      } catch (IOException ex) {
        throw new MessagingException("Unable to get message content: "+ ex.getMessage());
      }

    } else if (this.fixedContent != null) {
      message.setContent(this.fixedContent);

    } else if (this.fixedText != null) {
      message.setContent(fixedText, "text/plain; charset=\"UTF-8\"");
      // The Content-Type header is set explicitly as well, with the same value as setContent.
      message.setHeader("Content-Type", "text/plain; charset=\"UTF-8\"");

    } else if (this.textContent != null) {
      if (this.htmlContent == null) {
        message.setContent(this.textContent, "text/plain; charset=\"UTF-8\"");
        message.setHeader("Content-Type", "text/plain; charset=\"UTF-8\"");
      } else {
        // In multipart/alternative the text part goes first and the HTML part last, because mail
        // clients treat the last alternative as the preferred one.
        MimeMultipart alternative = new MimeMultipart("alternative");
        BodyPart textpart = new MimeBodyPart();
        textpart.setContent(this.textContent, "text/plain; charset=\"UTF-8\"");
        alternative.addBodyPart(textpart);
        MimeBodyPart htmlpart = new MimeBodyPart();
        setHTMLContent(htmlpart);
        alternative.addBodyPart(htmlpart);
        message.setContent(alternative);
      }
    } else if (setHTMLContent(message)){
      message.setHeader("Content-Type", "text/html; charset=\"UTF-8\"");
    }
    // Defaults are set first so that meta tags read from the HTML by setHeadersFromContent can
    // override them. The backup subject is the group's default subject by name, or the subject
    // used without a group.
    setDefaultHeaders(db, group);
    setHeadersFromContent(group == null? this.noGroupDefaultSubject : this.defaultSubjects.get(group.getName()));

    // Set headers
    try {
      Map<String, String> myheaders = getHeaders();
      for (Map.Entry<String, String> header : myheaders.entrySet()) {
        // Every header is copied as a raw string. The From, Sender and Reply-To calls below set
        // those headers again through InternetAddress, so that display names are encoded with
        // MAIL_CHARSET.
        message.setHeader(header.getKey(), header.getValue());
      }
    } catch (MessagingException ex) {
      throw new EmailException("Failed to add headers", ex);
    }

    // Set message ID
    String msgid = this.headers.get(MESSAGEID_HEADER);
    if (msgid != null){
      message.setMessageId(msgid);
    }

    // Set subject
    String subject = this.headers.get(SUBJECT_HEADER);
    try {
      message.setSubject(subject, MAIL_CHARSET);
    } catch (MessagingException ex) {
      throw new EmailException("Failed to set subject", ex);
    }

    String from = this.headers.get(FROM_HEADER);
    if (from == null) throw new EmailException("No From specified!");
    int space = from.lastIndexOf(' ');
    String name = from.substring(0, space);
    String add = from.substring(space +2, from.length()-1);
    try {
      message.setFrom(new InternetAddress(add, name, MAIL_CHARSET));
    } catch (MessagingException | UnsupportedEncodingException ex) {
      throw new EmailException("Failed to set from", ex);
    }

    // optional: Sender / Reply-To
    String sender = this.headers.get(SENDER_HEADER);
    if (sender != null) {
      // Same "name <address>" split as for From.
      space = sender.lastIndexOf(' ');
      name = sender.substring(0, space);
      add = sender.substring(space +2, sender.length()-1);
      try {
        message.setSender(new InternetAddress(add, name, MAIL_CHARSET));
      } catch (MessagingException | UnsupportedEncodingException ex) {
        throw new EmailException("Failed to set sender", ex);
      }
    }

    String replyTo = this.headers.get(REPLYTO_HEADER);
    if (replyTo != null) {
      space = replyTo.lastIndexOf(' ');
      name = replyTo.substring(0, space);
      add = replyTo.substring(space +2, replyTo.length()-1);
      try {
        message.setReplyTo(new InternetAddress [] {new InternetAddress(add, name, MAIL_CHARSET)});
      } catch (MessagingException | UnsupportedEncodingException ex) {
        throw new EmailException("Failed to set sender", ex);
      }
    }
  }

  /**
   * The From and Sender are chosen in a fixed order of priority: system, then ObvaVik, then
   * group, then member. If none applies, no From header is set, and setMessageContent later fails
   * unless the HTML provides one.
   */
  public void setDefaultHeaders(final Database db, final @Nullable Group group) {
    // An empty configured domain falls back to the site's website address.
    String domain = getEmailDomain(group);
    if (domain.isEmpty()) {
      domain = GlobalSettings.getWebsiteAddress();
    }

    String sendername = "ObvaVik";
    String senderemail = "obvavik@"+ domain;
    EmailConfig config = null;
    if (group != null) {
      // The email config comes from the group's template, else from the global template. The
      // sender name and email override the ObvaVik defaults only when both are set.
      config = OrganizationManager.instance().getEmailConfig(GroupRule.getTemplate(group));
    }
    if (config == null) {
      config = OrganizationManager.instance().getEmailConfig(GlobalSettings.getGlobalTemplate(""));
    }
    if (config != null && config.getSenderName() != null && config.getSenderEmail() != null) {
      sendername = config.getSenderName();
      senderemail = config.getSenderEmail();
    }

    if (this.From.fromSystem) {
      this.headers.put(FROM_HEADER, sendername+" System <system@"+domain+">");

    } else if (this.From.fromObvavik) {
      this.headers.put(FROM_HEADER, sendername+" (DO NOT REPLY) <"+ senderemail +">");

    } else if (this.From.fromGroup) {
      // With a group From there is no member ID or email, so SUPPRESSED gives the sender email,
      // GROUP and GROUP_RETURNED use the group name, and NOREPLY gives the sender email.
      NotifyFromAddress type = toNotifyFromAddress(group, db);
      String fromEmail = toFrom(type, null, null, domain, group, senderemail);
      // A group From always shows the name "ObvaVik (DO NOT REPLY)", whatever sender name is
      // configured.
      this.headers.put(FROM_HEADER, "ObvaVik (DO NOT REPLY) <"+fromEmail+">");
      this.headers.put(SENDER_HEADER, "ObvaVik <obvavik@"+domain+">");

    } else if (this.From.fromMemberName != null) {
      NotifyFromAddress type = toNotifyFromAddress(group, db);
      // The member ID, else the member email, is the key for a per-member no-reply address when
      // the group's setting is NOREPLY, which is also the result when there is no group or no
      // database.
      String fromEmail = toFrom(type, this.From.fromMemberID, this.From.fromMemberEmail, domain, group, senderemail);
      this.headers.put(FROM_HEADER, this.From.fromMemberName+" <"+fromEmail+">");
      // The configured sender, or "ObvaVik" at the domain, goes in Sender so that the visible From
      // can be a member's name on a generated address.
      this.headers.put(SENDER_HEADER, sendername+" <"+senderemail+">");
    }
  }

  /**
   * Gives the address used in mail logs. It takes it from the From header when one is set, and
   * otherwise works it out the same way setDefaultHeaders does, without writing any header.
   */
  private String getFromAddressForLog(final Database db, final @Nullable Group group) {
    // Return from address from headers (may be null)
    String header = this.headers.get(FROM_HEADER);
    if (header != null) {
      return header.substring(header.lastIndexOf('<') +1, header.length() -1);
    }

    // Search from address
    String domain = getEmailDomain(group);
    if (domain.isEmpty()) {
      domain = GlobalSettings.getWebsiteAddress();
    }
    String senderemail = "obvavik@"+ domain;
    EmailConfig config = null;
    if (group != null) {
      config = OrganizationManager.instance().getEmailConfig(GroupRule.getTemplate(group));
    }
    if (config == null) {
      config = OrganizationManager.instance().getEmailConfig(GlobalSettings.getGlobalTemplate(""));
    }
    if (config != null && config.getSenderName() != null && config.getSenderEmail() != null) {
      senderemail = config.getSenderEmail();
    }

    if (this.From.fromSystem) {
      return "system@"+domain;
    } else if (this.From.fromObvavik) {
      return senderemail;
    } else if (this.From.fromGroup) {
      NotifyFromAddress type = toNotifyFromAddress(group, db);
      return toFrom(type, null, null, domain, group, senderemail);
    } else if (this.From.fromMemberName != null) {
      NotifyFromAddress type = toNotifyFromAddress(group, db);
      return toFrom(type, this.From.fromMemberID, this.From.fromMemberEmail, domain, group, senderemail);
    }
    return null;
  }

  /**
   * Only used for template output. Fixed content keeps the subject and headers set by setContent
   * and setDefaultHeaders.
   */
  public void setHeadersFromContent(final String backupSubject) {
    String subject;
    String name;
    String email;
    if (this.fixedMessage != null || this.fixedContent != null || this.fixedText != null) return;
    if (this.htmlContent != null) {
      // A "to-email" meta tag in the rendered HTML replaces every recipient with that single
      // address. sendImmediately runs over a copy of the recipient map and addresses each
      // message to that address.
      String toEmail = getDelimitedValue(this.htmlContent, "<meta name=\"to-email\" content=\"", "\"/>");
      if (toEmail != null) {
        this.recipients.clear();
        this.recipients.put(toEmail, null);
      }

      // The HTML title gives the subject. Without a title the backup subject is used, and when
      // that is null too the subject header is left as it was.
      subject = getDelimitedValue(this.htmlContent, "<title>", "</title>");
      if (subject == null) subject = backupSubject;
      if (subject != null) {
        this.headers.put(SUBJECT_HEADER, subject);
      }

      // Each value is read from a tag of the exact form <meta name="..." content="..."/>. A
      // differently written tag, for example one with a space before "/>", is not found.
      name = getDelimitedValue(this.htmlContent, "<meta name=\"from-name\" content=\"", "\"/>");
      email = getDelimitedValue(this.htmlContent, "<meta name=\"from-email\" content=\"", "\"/>");
      if (email != null) {
        // A from-email without a from-name gives " <address>", which setMessageContent splits into
        // an empty name and the address.
        this.headers.put(FROM_HEADER, (name != null? name : "") +" <"+ email +">");
      }

      name = getDelimitedValue(this.htmlContent, "<meta name=\"sender-name\" content=\"", "\"/>");
      email = getDelimitedValue(this.htmlContent, "<meta name=\"sender-email\" content=\"", "\"/>");
      if (email != null) {
        this.headers.put(SENDER_HEADER, (name != null? name : "") +" <"+ email +">");
      }

      String replytoName = getDelimitedValue(this.htmlContent, "<meta name=\"replyto-name\" content=\"", "\"/>");
      String replytoEmail = getDelimitedValue(this.htmlContent, "<meta name=\"replyto-email\" content=\"", "\"/>");
      if (replytoEmail != null) {
        this.headers.put(REPLYTO_HEADER, (replytoName != null? replytoName : "") +" <"+ replytoEmail +">");
      }

      String listName = getDelimitedValue(this.htmlContent, "<meta name=\"list-name\" content=\"", "\"/>");
      String listId = getDelimitedValue(this.htmlContent, "<meta name=\"list-id\" content=\"", "\"/>");
      // For example list-name "News" and list-id "news.example.org" give "News <news.example.org>"
      // and also mark the message with "Precedence: List".
      if (listId != null) {
        this.headers.put(LISTID_HEADER, (listName != null? listName : "") +" <"+ listId +">");
        this.headers.put(PRECEDENCE_HEADER, "List");
      }

      String listHelp = getDelimitedValue(this.htmlContent, "<meta name=\"list-help\" content=\"", "\"/>");
      if (listHelp != null) {
        this.headers.put(LISTHELP_HEADER, "<"+ listHelp +">");
      }

      String listUnsubscribe = getDelimitedValue(this.htmlContent, "<meta name=\"list-unsubscribe\" content=\"", "\"/>");
      if (listUnsubscribe != null) {
        this.headers.put(LISTUNSUBSCRIBE_HEADER, "<"+ listUnsubscribe +">");
      }

      String listUnsubscribePost = getDelimitedValue(this.htmlContent, "<meta name=\"list-unsubscribe-post\" content=\"", "\"/>");
      if (listUnsubscribePost != null) {
        this.headers.put(LISTUNSUBSCRIBEPOST_HEADER, "<"+ listUnsubscribePost +">");
      }

      String listPost = getDelimitedValue(this.htmlContent, "<meta name=\"list-post\" content=\"", "\"/>");
      if (listPost != null) {
        this.headers.put(LISTPOST_HEADER, "<"+ listPost +">");
      }

      String listArchive = getDelimitedValue(this.htmlContent, "<meta name=\"list-archive\" content=\"", "\"/>");
      if (listArchive != null) {
        this.headers.put(LIST_ARCHIVE, "<"+ listArchive +">");
      }

      String messageId = getDelimitedValue(this.htmlContent, "<meta name=\"message-id\" content=\"", "\"/>");
      if (messageId != null) {
        this.headers.put(MESSAGEID_HEADER, "<"+ messageId +">");
      }

      String inReplyTo = getDelimitedValue(this.htmlContent, "<meta name=\"in-reply-to\" content=\"", "\"/>");
      if (inReplyTo != null) {
        this.headers.put(INREPLYTO_HEADER, "<"+ inReplyTo +">");
      }

    } else if (backupSubject != null) {
      this.headers.put(SUBJECT_HEADER, backupSubject);
    }
  }

  /**
   * Returns true when the HTML was set directly, and false when image parts were added inside a
   * multipart/related.
   */
  private boolean setHTMLContent(final MimePart part) throws MessagingException {
    Map<String, File> images = new HashMap<>();
    String newHTML = parseHTMLImages(images);

    if (images.isEmpty()) {
      // With no embedded images the original HTML is used as it is.
      part.setContent(this.htmlContent, "text/html; charset=\"UTF-8\"");
    } else {
      // Refer to embedded images
      Multipart mp = new MimeMultipart("related");
      BodyPart htmlpart = new MimeBodyPart();
      htmlpart.setContent(newHTML, "text/html; charset=\"UTF-8\"");
      mp.addBodyPart(htmlpart);

      for (Map.Entry<String, File> image : images.entrySet()) {
        String id = image.getKey();
        File file = image.getValue();
        MimeBodyPart imgpart = new MimeBodyPart();
        imgpart.setDataHandler(new DataHandler(new FileDataSource(file)));
        // The Content-ID is the same hash that parseHTMLImages put after "cid:" in the HTML, with
        // angle brackets around it as MIME expects.
        imgpart.setContentID("<"+id+">");
        imgpart.setFileName(file.getName());
        imgpart.setDisposition(Part.INLINE);
        mp.addBodyPart(imgpart);
      }

      part.setContent(mp);
    }
    return images.isEmpty();
  }

  /**
   * Must run after setMessageContent, because the existing content becomes the first part of a new
   * multipart (mixed by default). Without attachments the message is left as it is.
   */
  private void addAttachments(final PSMimeMessage message) throws MessagingException {
    if (this.attachmentURIs.isEmpty() && this.attachments.isEmpty()) return;

    Multipart mp = new MimeMultipart();

    // Add first part (current content), using the content type of the message
    MimeBodyPart mbp1 = new MimeBodyPart();
    try {
      mbp1.setContent(message.getContent(), message.getContentType());
    } catch (IOException ex) {
      throw new MessagingException("Failed to load existing content: "+ ex.getMessage(), ex);
    }
    mp.addBodyPart(mbp1);

    // Add further parts
    for (URI uri : this.attachmentURIs) {
      // PSML URIs are skipped. Every other URI is read from its real file path on disk.
      if (!URIRule.isPSML(uri)) {
        MimeBodyPart mbp2 = new MimeBodyPart();
        String[] fns = URIRule.getFilename(uri);
        // The file name is the two parts from URIRule joined together.
        mbp2.setFileName(fns[0]+fns[1]);
        mbp2.setDescription(uri.getUserTitle(), "UTF-8");
        mbp2.setHeader("Content-Type", URIRule.getContentType(uri));
        mbp2.setDataHandler(new DataHandler(new FileDataSource(new File(URIRule.getRealPath(uri.getPath())))));
        mp.addBodyPart(mbp2);
      }
    }

    for (Map.Entry<String, byte[]> attachment : this.attachments.entrySet()) {
      MimeBodyPart mbp2 = new MimeBodyPart();
      mbp2.setFileName(attachment.getKey());
      String type = getMediaType(attachment.getKey());
      // Line breaks are replaced with spaces so that a media type from the settings cannot break
      // the header into extra lines.
      mbp2.setHeader("Content-Type", toSafeHeader(type));
      mbp2.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getValue(), type)));
      mp.addBodyPart(mbp2);
    }

    message.setContent(mp);
  }

  private static String toSafeHeader(final String type) {
    if (type == null) return null;
    return type.replaceAll("[\\r\\n]", " ");
  }

  /**
   * The extension after the last dot is lowercased and looked up in the MIME settings file. For
   * example "Report.PDF" looks up "pdf", and a name with no dot stays "application/octet-stream".
   */
  public String getMediaType(final String filename) {
    // Default type of generic binary software
    String type = "application/octet-stream";
    int i = filename.lastIndexOf('.');
    if (i != -1) {
      String ext = filename.substring(i + 1).toLowerCase();
      type = Settings.getString(SettingsFile.MIME, ext, type);
    }
    return type;
  }

  private void addOrganization(final Group group, final OutputPrinter out) {
    OrganizationManager manager = OrganizationManager.instance();
    // The group's owner directory, or "default" without a group, picks the config. If that config
    // has no notification XML, the global template is tried instead.
    String project = group != null ? group.getOwnerDirectory() : "default";
    EmailConfig config = manager.getEmailConfig(project);
    if (config == null || config.getNotificationXML() == null) {
      project =  GlobalSettings.getGlobalTemplate("default");
      config = manager.getEmailConfig(project);
    }
    if (config != null && config.getNotificationXML() != null) {
      // The organization block has the project, its notification XML copied as XML, and one token
      // element per token type with its expiration duration.
      out.startObject("organization");
      out.field("project", project);
      out.field("config", config.getNotificationXML(), OutputPrinter.FieldOption.XML_COPY);

      SecurityConfig securityConfig = manager.getSecurityConfig();
      Map<SecurityConfig.TokenType, Duration> tokens = securityConfig.getTokenExpirations();
      out.startCollection("tokens", OutputPrinter.CollectionOption.JSON_ONLY);
      for (Map.Entry<SecurityConfig.TokenType, Duration> entry : tokens.entrySet()) {
        out.startObject("token");
        out.field("type", entry.getKey().toString());
        out.field("expiration", entry.getValue().toString());
        out.endObject();
      }
      out.endCollection();

      out.endObject();
    }
  }

  private String runTransform(final File templates, final String contents, final boolean html) throws TransformerException {
    // A stylesheet missing on disk gives null, which leaves the caller's content field set to
    // null.
    if (templates == null || !templates.exists()) return null;
    Transformer t;

    t = loadTransformer(templates);

    // HTML is written with the XML output method, no indentation, no XML declaration and the XHTML
    // Basic public doctype. Text uses the text output method.
    if (html){
      t.setOutputProperty(OutputKeys.METHOD, "xml");
      t.setOutputProperty(OutputKeys.INDENT, "no");
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//W3C//DTD XHTML Basic 1.0//EN");
    } else {
      t.setOutputProperty(OutputKeys.METHOD, "text");
    }

    StringWriter out = new StringWriter();
    t.transform(new SAXSource(new InputSource(new StringReader(contents))), new StreamResult(out));

    return out.toString();
  }

  /**
   * Compiled stylesheets are cached by absolute path in a static concurrent map.
   * Each call returns a new Transformer, because a Transformer must not be shared.
   */
  private static Transformer loadTransformer(final File templates) throws TransformerConfigurationException {
    // The lookup and the put are separate steps, so two threads that miss at the same time may
    // both compile the stylesheet, and the later put replaces the earlier entry.
    Templates t = TEMPLATES_CACHE.get(templates.getAbsolutePath());
    if (t == null) {
      t = FACTORY.newTemplates(new StreamSource(templates));
      TEMPLATES_CACHE.put(templates.getAbsolutePath(), t);
    }
    return t.newTransformer();
  }

  /**
   * Drops all compiled stylesheets, so the next transform of each one reads it from disk again.
   */
  public static void clearCache() {
    TEMPLATES_CACHE.clear();
  }

  private void addNotificationFields(final String email, final Group group, final OutputPrinter out) {
    out.field("template", this.template.toString());
    // An unsubscribe token is only added when there is an address, a group and a template that
    // carries one. It is built from the group ID and the address.
    if (email != null && group != null && this.template.hasUnsubscribeToken()) {
      out.field("unsubscribetoken", UnsubscribeToken.generateToken(group.getId(), email, null));
    }
    for (Map.Entry<String, String> n : this.notificationAttributes.entrySet()) {
      String name = n.getKey();
      // Caller values for these two names are skipped, because they are computed below.
      if ("emaildomain".equals(name)  || "hosturl".equals(name))  continue;
      out.field(name, n.getValue());
    }
    String domain = getEmailDomain(group);
    // getEmailDomain may return an empty string, in which case no emaildomain field is written.
    if (!domain.isEmpty()) {
      out.field("emaildomain", domain);
    }
    // The host URL joins the site's scheme, the group's host or the website address, the port and
    // the site prefix.
    out.field("hosturl", URLs.asString(GlobalSettings.getWebsiteScheme(), getURLHost(group),
        GlobalSettings.getWebsitePort(), GlobalSettings.getSitePrefix()));
  }

  /**
   * Adds the headers set on every email.
   */
  private void setBuiltInHeaders() {
    // Applied through the header map, so every message built from this sender carries both
    // headers.
    this.headers.put("Auto-Submitted", "auto-generated");
    this.headers.put("com.obvavik.mail.Bounce", "true");
  }

  void sendImmediately(final Database db) throws EmailException {
    // Nothing is sent when checkTime fails. The method returns without an error and without
    // marking any address as unsent.
    if (!checkTime()) return;

    String currentDestination = "";
    Group currentGroup = null;

    try {
      Map<Long, Group> groupsCache = new HashMap<>();
      Map<String, DKIMSigner> dkimCache = new HashMap<>();

      SendFailedException lastex = null;
      // Send the email to each recipient
      Map<String, Long> batch = new HashMap<>(this.recipients);
      for (Map.Entry<String, Long> recipient : batch.entrySet()) {
        String destination = recipient.getKey();
        // The address is the text before the first space and the display name is the text after
        // it, or null when there is no space.
        int space = destination.indexOf(' ');
        String email = space == -1 ? destination : destination.substring(0, space);
        String name = space == -1 ? null : destination.substring(1 + space);
        currentDestination = email;
        Long groupid = recipient.getValue();
        // Groups are loaded at most once per call. A failed lookup marks the address unsent and
        // moves on, and without a database the group stays null.
        Group group = groupid == null ? null : groupsCache.get(groupid);
        if (groupid != null && group == null && db != null) {
          try {
            group = DatabaseQuery.getGroupById(db, groupid);
          } catch (QueryFailedException ex) {
            LOGGER.error("EmailUtilities: Invalid group ID: {}", groupid);
            this.unsentAddresses.add(email);
            continue;
          }
          groupsCache.put(groupid, group);
        }
        currentGroup = group;
        // A new message is built for each recipient. DKIM signers are reused per project through
        // dkimCache for the length of this call.
        PSMimeMessage message = createMessage(group, dkimCache);

        // Setup the to address
        InternetAddress address;
        try {
          address = new InternetAddress(email, name, MAIL_CHARSET);
          message.setRecipient(Message.RecipientType.TO, address);
        } catch (MessagingException ex) {
          MailLogger.logError(MailEvent.newOutgoing(getFromAddressForLog(db, group), email, this.headers.get(SUBJECT_HEADER), "Invalid Address", ex));
          LOGGER.error("EmailUtilities: Invalid Address: {}", email);
          this.unsentAddresses.add(email);
          continue;
        } catch (UnsupportedEncodingException e) {
          LOGGER.error("EmailUtilities: Invalid Address encoding: {}", email);
          this.unsentAddresses.add(email);
          continue;
        }

        // Setup the message content
        try {
          setMessageContent(email, group, db, message);
          // When a to-email meta tag replaced all recipients with one address, that address
          // becomes the To of this message instead of the current destination.
          if (!this.recipients.containsKey(destination) && this.recipients.size() == 1) {
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(this.recipients.keySet().iterator().next()));
          }
        } catch (MessagingException ex) {
          MailLogger.logError(MailEvent.newOutgoing(getFromAddressForLog(db, group), email, this.headers.get(SUBJECT_HEADER), "Failed to set content", ex));
          // A content failure ends the whole send. Recipients after this one are not tried.
          throw new EmailException("Failed to set content", ex);
        }

        // Include attachments
        try {
          addAttachments(message);
        } catch (MessagingException ex) {
          MailLogger.logError(MailEvent.newOutgoing(getFromAddressForLog(db, group), email, message.getSubject(), "Failed to add attachments", ex));
          throw new EmailException("Failed to add attachments", ex);
        }

        try {
          // Only a SendFailedException is recorded and skipped. Any other MessagingException
          // reaches the outer catch and ends the loop.
          Transport.send(message);
          MailLogger.logInfo(MailEvent.newOutgoing(getFromAddressForLog(db, group), email, message.getSubject()));
        } catch (SendFailedException ex) {
          lastex = ex;
          this.unsentAddresses.add(address.toString());
          MailLogger.logError(MailEvent.newOutgoing(getFromAddressForLog(db, group), email, message.getSubject(), "Failed to send email", ex));
        }
      }

      // Raises an error only when the unsent count equals the batch size and at least one send
      // failed. For example, with three recipients, one invalid address and two send failures, the
      // count is 3 of 3 and the last send failure is raised.
      if (this.unsentAddresses.size() == batch.size()) {
        if (lastex != null) throw new EmailException("Unable to send email: "+ lastex.getMessage(), lastex);
      }

    } catch (MessagingException ex) {
      MailLogger.logError(MailEvent.newOutgoing(getFromAddressForLog(db, currentGroup), currentDestination, this.headers.get(SUBJECT_HEADER), "Unable to send email", ex));
      throw new EmailException("Unable to send email: "+ ex.getMessage(), ex);
    }
  }

  private static final List<Pattern> IMAGES_IN_HTML_REGEX = new ArrayList<>();

  static {
    // Both URL patterns use bounded repeats. Group 3 is the part before the matched path and group
    // 4 is the path itself.
    String url1 = "([^\"]{0,500})(/weborganic/email/[^\"]{0,500})";
    String url2 = "([^\"]{0,500})(/woconfig/[^/]*/organization/[^\"]{0,500})";
    IMAGES_IN_HTML_REGEX.add(Pattern.compile("(<img\\s{1,500}src=\")("+url1+")(\")", Pattern.MULTILINE));
    IMAGES_IN_HTML_REGEX.add(Pattern.compile("(<img\\s{1,500}src=\")("+url2+")(\")", Pattern.MULTILINE));
    IMAGES_IN_HTML_REGEX.add(Pattern.compile("(\\sbackground=\")("+url1+")(\")", Pattern.MULTILINE));
    IMAGES_IN_HTML_REGEX.add(Pattern.compile("(\\sbackground=\")("+url2+")(\")", Pattern.MULTILINE));
  }

  private String parseHTMLImages(final Map<String, File> imgFiles) {
    String host = GlobalSettings.getWebsiteAddress();
    // Images are only embedded when the site host is "localhost" or ends in ".localhost", or when
    // the "emailEmbedImages" setting is "true". Otherwise the HTML is returned unchanged and no
    // image parts are added.
    if (!"localhost".equals(host) && !host.endsWith(".localhost") && !"true".equals(GlobalSettings.getString("emailEmbedImages", "false")))
      return this.htmlContent;

    String newHTML = this.htmlContent;
    boolean found = false;
    for (Pattern pattern : IMAGES_IN_HTML_REGEX) {
      // Each pattern runs over the output of the one before, so a later pattern sees any "cid:"
      // references already written.
      Matcher m = pattern.matcher(newHTML);
      StringBuilder newContents = new StringBuilder();
      while (m.find()) {
        found = true;
        String filepath = m.group(4);
        Matcher om = ORGANIZATION_STYLE_PATH.matcher(filepath);
        if (om.matches()) {
          filepath = "/WEB-INF/config/template/" + om.group(1) + "/organization/style/" + om.group(2);
        }
        // The image file is resolved against the web application's context path.
        File imageFile = new File(Settings.getContextPath(), filepath);
        String newImageRef;
        if (imageFile.exists()) {
          // The content ID is a hash of the path, so the same image used twice gets one ID, and
          // putIfAbsent adds one file for it.
          String imageId = MD5.hash(filepath);
          newImageRef = m.group(1)+"cid:" + imageId + m.group(5);
          imgFiles.putIfAbsent(imageId, imageFile);
        } else {
          LOGGER.warn("Ignoring invalid image in an email: {}", imageFile.getAbsolutePath());
          // A missing file keeps the original reference, so the image still points at its URL.
          newImageRef = m.group();
        }
        m.appendReplacement(newContents, newImageRef);
      }
      m.appendTail(newContents);
      newHTML = newContents.toString();
    }

    // When no pattern matched, the original string is returned rather than the rebuilt copy.
    if (!found) return this.htmlContent;
    return newHTML;
  }

  /**
   * Returns the delimited value from the content.
   *
   * @param content The string to get a value from, cannot be {@code null}.
   * @param start   The start delimiter.
   * @param end     The end delimiter.
   *
   * @return The value or {@code null} if the start and/or end cannot be found.
   */
  private static @Nullable String getDelimitedValue(final String content, final String start, final String end) {
    String value = null;
    int i = content.indexOf(start);
    if (i != -1) {
      int j = content.indexOf(end, i);
      if (j != -1) {
        // The XML entities are decoded with "&amp;" last, so "&amp;lt;" becomes "&lt;" rather than
        // "<". Only the first start delimiter in the content is read, and the end is searched from
        // that start.
        value = content.substring(i+start.length(), j).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
      }
    }
    return value;
  }

  private static PSMimeMessage createMessage(final @Nullable Group group, final Map<String, DKIMSigner> dkimCache) throws EmailException {
    DKIMSigner dkimSigner;
    try {
      // Create DKIM signer, unless DKIM is disabled for the project
      String project = group != null ? group.getOwnerDirectory() : "default";
      EmailConfig config = OrganizationManager.instance().getEmailConfig(project);
      String domain;
      String selector;
      if (config == null) {
        project =  GlobalSettings.getGlobalTemplate("default");
        config = OrganizationManager.instance().getEmailConfig(project);
      }
      // The default signer is used when there is no config, or when its DKIM domain or selector is
      // missing and DKIM is not explicitly disabled. If "disableDefaultDKIM" is set, the message
      // has no signer instead.
      if (config == null || (config.getDKIMDomain() == null || config.getDKIMSelector() == null) && config.getDKIMDisabled() != Boolean.TRUE) {
        if (GlobalSettings.getBoolean("disableDefaultDKIM", false)) return new PSMimeMessage(newSession(), null);

        // Fall back to default
        project = "default";
        domain = "mailer.example";
        selector = "psmail";
      } else if (config.getDKIMDisabled() == Boolean.TRUE) {
        return new PSMimeMessage(newSession(), null);
      } else {
        domain = config.getDKIMDomain();
        selector = config.getDKIMSelector();
      }

      // Signers are cached per project name, so all fallback cases share the "default" entry and
      // its private key.
      dkimSigner = dkimCache.get(project);
      if (dkimSigner == null) {
        RSAPrivateKey privKey = OrganizationManager.getDKIMPrivateKey(project);
        dkimSigner = new DKIMSigner(domain, selector, privKey);
        dkimCache.put(project, dkimSigner);
      }
    } catch (Exception ex) {
      // Any failure, including loading the private key, becomes an EmailException that carries
      // only the message text.
      throw new EmailException("Could not create DKIM Signer " + ex.getMessage());
    }
    return new PSMimeMessage(newSession(), dkimSigner);
  }

  /**
   * @return The session with the settings listed in the property file.
   */
  private static Session newSession() {
    // Each call builds a new session from the current settings. The SMTP port defaults to 25, and
    // SSL and STARTTLS are off unless they are set.
    Properties props = new Properties();
    props.put("mail.smtp.host", GlobalSettings.getString("smtpServerAddress",""));
    props.put("mail.smtp.port", GlobalSettings.getString("smtpServerPort", "25"));
    props.put("mail.smtp.ssl.enable", GlobalSettings.getBoolean("smtpServerSSL", false)?"true":"false");
    props.put("mail.smtp.starttls.enable", GlobalSettings.getBoolean("smtpServerSTARTTLS", false)?"true":"false");

    final String username = GlobalSettings.get("smtpServerUsername");
    final String password = GlobalSettings.get("smtpServerPassword");
    // Authentication is turned on only when a username is set. The password is passed as it is,
    // and may be null.
    if (!Strings.isEmpty(username)){
      props.put("mail.smtp.auth", "true");
      return Session.getInstance(props, new SMTPAuthenticator(username, password));
    }

    return Session.getInstance(props, null);
  }

  /**
   * Return which email to send from given the group settings.
   *
   * @param group     The group.
   * @param db        The database connection, optional
   */
  private static NotifyFromAddress toNotifyFromAddress(final @Nullable Group group, final Database db) {
    final Properties properties = getGroupPropertiesSilently(group, db);
    // Without a group, a database or readable properties, the result is NOREPLY.
    if (properties == null) return NotifyFromAddress.NOREPLY;

    String from = properties.getProperty("notifyFromAddress");
    if ("group".equals(from)) return NotifyFromAddress.GROUP;
    // "groupReturned" only applies when "mailReturnedAddress" is a valid address. Otherwise, like
    // any unknown value, it falls through to NOREPLY.
    if ("groupReturned".equals(from) && Emails.isAddress(properties.getProperty("mailReturnedAddress"))) return NotifyFromAddress.GROUP_RETURNED;
    if ("suppressed".equals(from)) return NotifyFromAddress.SUPPRESSED;

    return NotifyFromAddress.NOREPLY;
  }

  /**
   * Same as group properties get but does not trow expception.
   *
   * @param group The group.
   * @param db    The database connection, optional.
   *
   * @return The group properties.
   */
  private static @Nullable Properties getGroupPropertiesSilently(final @Nullable Group group, final Database db) {
    // Returns null when the group or the database is null, or when reading fails. Failures are
    // logged and not rethrown.
    Properties properties = null;
    if (group != null && db != null) {
      try {
        properties = GroupProperties.get(db, group);
      } catch (DatabaseException | IOException ex) {
        LOGGER.error("Unable to get the group properties", ex);
      }
    }
    return properties;
  }

  /**
   * Create the from address to email the user from given the desired status.
   *
   * @param status    The status
   * @param memberId  The member id, optional
   * @param domain    The email domain
   * @param group     The group, optional
   * @param senderemail The email address to send the email from, in the default template
   *
   * @return The from address.
   */
  private static String toFrom(final NotifyFromAddress status, final @Nullable Long memberId, final @Nullable String email,
                               final String domain, final Group group, final String senderemail) {
    switch (status) {
    case SUPPRESSED:
      // A suppressed address is used only for member mail. Without a member ID the sender email is
      // used.
      return memberId == null ? senderemail : "email_suppressed@"+domain;
    case GROUP:
      return group.getName()+'@'+domain;
    case GROUP_RETURNED:
      return group.getName()+"//returned@"+domain;
    default:
      // The member ID takes priority over the email as the key, and with neither key the sender
      // email is used.
      if (memberId != null) return generateNoReplyEmail(memberId.toString())+domain;
      if (email != null) return generateNoReplyEmail(email)+domain;
      return senderemail;
    }
  }

  /**
   * Generate a no-reply email with the given key.
   *
   * @param key     The unique key for this email.
   *
   * @return The encoded no-reply email.
   */
  private static String generateNoReplyEmail(final String key) {
    int a = 32;
    int b = 42;
    // Takes characters 32 to 41 of the encoded key, ten in all, lowercases them and turns any
    // character that is not a-z or 0-9 into '0'. The result ends in "--noreply@", so the caller
    // adds the domain.
    return RuleUtils.encodeKey("n37rqi5th2"+key).substring(a, b).toLowerCase().replaceAll("[^a-z0-9]", "0")+"--noreply@";
  }

  /**
   * Get the group email domain or the default email domain.
   *
   * @param group The group.
   *
   * @return The email domain
   */
  private String getEmailDomain(final @Nullable Group group) {
    EmailConfig config = null;
    if (group != null) {
      // The config of the group's owner directory is used first, then that of the global template.
      // A configured email domain wins over every setting below.
      config = OrganizationManager.instance().getEmailConfig(group.getOwnerDirectory());
    }
    if (config == null) {
      config = OrganizationManager.instance().getEmailConfig(GlobalSettings.getGlobalTemplate(""));
    }
    String domain;
    if (config != null && config.getEmailDomain() != null) {
      domain = config.getEmailDomain();
    } else {
      // fall back to emailSenderDomian, then emailDomain then blank
      domain = GlobalSettings.getString("emailSenderDomain", GlobalSettings.getString("emailDomain", ""));
      // When "emailDomain" is "pshosts" and there is a group, the group's default URI host
      // replaces that value, even when "emailSenderDomain" is set. The host is cached per group
      // ID.
      if (group != null && "pshosts".equals(GlobalSettings.get("emailDomain"))) {
        domain = this.emailDomainsCache.get(group.getId());
        if (domain == null) {
          try {
            GroupURI gu = GroupURIRule.getDefaultGroupURI(group);
            if (gu != null) {
              domain = gu.getHost().getName();
              this.emailDomainsCache.put(group.getId(), domain);
            }
          } catch (DatabaseException ex) {
            LOGGER.warn("Failed to load group host to determine email domain", ex);
            domain = null;
          }
        }
      }
    }

    // With no group, "pshosts" can remain as the literal value, and it is replaced by the website
    // address here. For example, if only "emailDomain" is set to "pshosts" and there is no group,
    // the result is the website address.
    if (domain == null || "pshosts".equals(domain)) {
      domain = GlobalSettings.getWebsiteAddress();
    }
    return domain;
  }

  /**
   * Returns the group specific URL host for the group - there is a global setting in *.env "emailDomain" which can override this for all groups
   *
   * @param group option group
   *
   * @return URL host
   */
  private String getURLHost(final Group group) {
    String domain =  GlobalSettings.get("emailDomain");
    // In "pshosts" mode a group's host comes from its default URI and is cached per group ID. The
    // result is null when the group has no default URI or the load fails.
    if (group != null && "pshosts".equals(domain)) {
      String host = this.urlHostsCache.get(group.getId());
      if (host == null) {
        try {
          GroupURI gu = GroupURIRule.getDefaultGroupURI(group);
          if (gu != null) {
            host = gu.getHost().getName();
            this.urlHostsCache.put(group.getId(), host);
          }
        } catch (DatabaseException ex) {
          LOGGER.warn("Failed to load group host to find email domain", ex);
        }
      }
      return host;
    }
    // In every other case, including no group, the site's website address is used.
    return GlobalSettings.getWebsiteAddress();
  }
}
