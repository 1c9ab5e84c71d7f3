package com.obvavik.mail;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.logback.MailEvent;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.mail.MailLogger;
import com.obvavik.base.mail.MessageReceived;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.util.HTMLSanitizer;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Flags;
import com.obvavik.db.util.XLinks;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.TooMuchDataException;

/**
 * Handles incoming email. An <code>IncomingMailHandler</code> object is generated for each
 * incoming email message.
 */
public class IncomingMailHandler implements MessageHandler {

  /**
   * Shared by all handler instances and read only in data().
   */
  private static boolean shutdown = false;

  public static void setShutdown(boolean shutdown) {
    IncomingMailHandler.shutdown = shutdown;
  }

  /** Regex for identifying an email title. */
  private static final Pattern EMAIL_TITLE;

  /** Regex for recipients whose email is ignored. */
  private static final Pattern IGNORE_RECIPIENT;

  private static final Pattern ORIGINAL_RECIPIENT = Pattern.compile("Original-Recipient: rfc822;(.*)");
  private static final Pattern ACTION = Pattern.compile("Action: (.*)");

  static {
    // optional [...] prefix and (Task)/(Workflow) marker, each followed by up to 5 whitespace chars
    String p = "(?:\\[[^]]*])?\\s{0,5}(?:\\((?:Task|Workflow)\\))?\\s{0,5}(.+)";
    // The prefix parts are optional, so a non-empty title always matches from its start. "[grp]
    // (Task) Budget" yields "Budget", while more than five spaces after a prefix stay in the
    // captured group.
    EMAIL_TITLE = Pattern.compile(p);
    // Matched with matches(), not find().
    IGNORE_RECIPIENT = Pattern.compile("(pageseeder|error|email_suppressed|no_email|.+--noreply)@[^@]+$");
  }

  private String from = null;

  private final Map<String, MailDestination> recipients = new HashMap<>();

  private static class MailDestination {
    private @Nullable String rejectError = null;
    private @Nullable Long replyToId = null;
    private @Nullable Long uriId = null;
    private @Nullable String fragment = null;
    private @Nullable Long groupId = null;
    private boolean toReturn = false;
    private boolean toIgnore = false;
  }

  //------------------------------------------------------------


  /* (non-Javadoc)
   * @see org.subethamail.smtp.MessageHandler#from(java.lang.String email)
   */
  @Override
  public void from(String from) throws RejectException {
    this.from = from;
  }

  //------------------------------------------------------------

  /* (non-Javadoc)
   * @see org.subethamail.smtp.MessageHandler#recipient(java.lang.String recipient)
   */
  @Override
  public void recipient(String recipient) throws RejectException {
    // The whole address must match, so the local part must be exactly one of the listed names or
    // end in "--noreply". Such recipients are accepted but later logged and discarded.
    if (IGNORE_RECIPIENT.matcher(recipient).matches()) {
      MailDestination dest = new MailDestination();
      dest.toIgnore = true;
      this.recipients.put(recipient, dest);
      return;
    }

    Database db;
    Transaction tr;
    try {
      db = Database.open();
      tr = new Transaction(db);
      tr.begin();
    } catch (OpenDatabaseException | StartTransactionException e) {
      MailLogger.logError(MailEvent.newIncoming(this.from, Collections.singleton(recipient),
          null, "Failed to open database", e));
      throw new RejectException("Please try again later, there was an error opening database: "
          + e.getMessage());
    }

    try {
      if (!MailHosts.isValid(recipient, db)) {
        tr.abort();
        MailLogger.bounce(this.from, recipient);
        throw new RejectException("Invalid recipient " + recipient);
      }
      MailDestination dest = computeDestination(recipient, db, tr);
      if (dest.rejectError != null) {
        tr.abort();
        MailLogger.logError(MailEvent.newIncoming(this.from, Collections.singleton(recipient),
            null, dest.rejectError, null));
        throw new RejectException(dest.rejectError);
      }
      this.recipients.put(recipient, dest);
      // Committed because computeDestination may find or create the general discussion URI for a
      // group. Every reject path aborts instead, so nothing it created is kept.
      tr.commit();

    } catch (DatabaseException ex) {
      tr.abort();
      throw new RejectException("Please try again later, there was an error opening database: "
          + ex.getMessage());
    } finally {
      db.close();
    }
  }

  //------------------------------------------------------------

  public boolean isBroadcast(@Nullable String recipient) {
    // If we don't have a silent or normal contributions only then full broadcast :-)
    return recipient != null && !recipient.contains("--silent@");
  }

  //------------------------------------------------------------

  public boolean isAnnounce(@Nullable String recipient) {
    return recipient != null && (recipient.contains("--announce@") ||
        recipient.contains("--announce--preserve@"));
  }

  //------------------------------------------------------------

  public boolean isPreserve(@Nullable String recipient) {
    return recipient != null && (recipient.contains("--preserve@") ||
        recipient.contains("--announce--preserve@"));
  }

  //------------------------------------------------------------

  /* (non-Javadoc)
   * @see org.subethamail.smtp.MessageHandler#data(java.io.InputStream data)
   */
  @Override
  public @Nullable String data(InputStream data)  throws RejectException, TooMuchDataException, IOException {
    // Check for emergency shutdown
    if (shutdown) {
      // Checked before parsing, so senders get a retry message while recipients are still
      // accepted.
      throw new RejectException("Please try again later, ObvaVik is currently shutting down.");
    }

    // Construct a message
    Properties props = new Properties();
    Session session = Session.getInstance(props);
    MimeMessage mail;
    String subject;
    try {
      mail = new MimeMessage(session, data);
      subject = mail.getSubject();
      // extract sender email address
      if (mail.getFrom() != null && mail.getFrom().length > 0) {
        // The From header replaces the envelope sender given to from(). The Sender header is used
        // only when From gives nothing.
        this.from = ((InternetAddress)mail.getFrom()[0]).getAddress();
      }
      if (Strings.isEmpty(this.from) && mail.getSender() != null) {
        this.from = ((InternetAddress)mail.getSender()).getAddress();
      }

      // check the recipients (silently discard ignored)
      boolean validRecipient = false;
      for (Map.Entry<String, MailDestination> r : this.recipients.entrySet()) {
        String recipient = r.getKey();
        MailDestination dest = r.getValue();

        if (dest.toIgnore) {
          String failedRecipients = extractFailedRecipients(mail);
          MailLogger.logWarn(
              MailEvent.newIncoming(this.from, Collections.singleton(recipient), subject,
                  Strings.isEmpty(failedRecipients) ? "Ignored email" : "Unable to deliver to: " + failedRecipients,
                  null));
          continue;
        }

        // Any Auto-Submitted value other than "no" marks the message automatic. Returned-mail
        // addresses are exempt because they exist to forward bounces. The 15 characters of
        // "Auto-Submitted:" are cut off before comparing.
        Enumeration<String> autoSub = mail.getMatchingHeaderLines(new String[] { "Auto-Submitted" });
        while (autoSub.hasMoreElements()) {
          if (!"no".equalsIgnoreCase(autoSub.nextElement().substring("Auto-Submitted:".length()).trim())) {
            // Check for auto-responses, and if not allowed, and not a return then discard
            if (!dest.toReturn) {
              MailLogger.logWarn(
                  MailEvent.newIncoming(this.from, this.recipients.keySet(), mail.getSubject(),
                      "Ignoring auto-submitted email", null));
              // This flag is stored in the shared map, so the delivery loop below skips this
              // recipient.
              dest.toIgnore = true;
            }
          }
        }

        // if at least one is valid, keep going
        if (!dest.toIgnore) {
          validRecipient = true;
        }
      }

      // all invalid - we should silently discard
      if (!validRecipient) {
        // Returning null accepts the message at SMTP level while dropping it.
        return null;
      }

    } catch (Exception ex) {
      MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(),
          null, "Failed to build mime message from incoming email", ex));
      throw new IOException("Failed to parse incoming email: " + ex.getMessage(), ex);
    }

    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), subject,
          "Failed to open database", ex));
      throw new RejectException("Please try again later, there was an error opening database: "
          + ex.getMessage());
    }

    try {
      for (Map.Entry<String, MailDestination> r : this.recipients.entrySet()) {
        if (!r.getValue().toIgnore) {
          handleTo(r.getKey(), mail, db);
        }
      }

    } finally {
      db.close();
    }

    // There will be no reply
    return null;
  }

  private @Nullable String extractFailedRecipients(MimeMessage message) throws MessagingException, IOException {

    // Multiple X-Failed-Recipients headers are joined with ", ".
    String failedHeader = message.getHeader("X-Failed-Recipients", ", ");
    if (!Strings.isEmpty(failedHeader)) {
      return failedHeader;
    }

    // Failed to read from header so we need to parse the message
    StringBuilder failedRecipients = new StringBuilder();
    Object messageContent = message.getContent();
    if (messageContent != null && messageContent instanceof MimeMultipart) {
      MimeMultipart multi = ((MimeMultipart) messageContent);
      // Returns "" for a delivery report without failed entries and null for any other message.
      // Only the first Original-Recipient and Action line of each delivery-status part is read,
      // and the action must be exactly "failed".
      if (multi.getContentType() != null && multi.getContentType().startsWith("multipart/report")) {
        for (int i = 0; i < multi.getCount(); i++) {
          MimeBodyPart bp = (MimeBodyPart) multi.getBodyPart(i);
          if (bp.isMimeType("message/delivery-status")) {
            String text = new BufferedReader(new InputStreamReader(bp.getInputStream()))
                .lines().parallel().collect(Collectors.joining("\n"));
            Matcher matcher = ORIGINAL_RECIPIENT.matcher((CharSequence) text);
            final String originalRecipient = matcher.find() ? matcher.group(1) : null;
            matcher = ACTION.matcher((CharSequence) text);
            final String action = matcher.find() ? matcher.group(1) : null;
            if (!Strings.isEmpty(originalRecipient) && "failed".equals(action)) {
              if (failedRecipients.length() == 0) {
                failedRecipients = new StringBuilder(originalRecipient);
              } else {
                failedRecipients.append(", ").append(originalRecipient);
              }
            }
          }
        }
        return failedRecipients.toString();
      }
    }

    return null;
  }

  //------------------------------------------------------------

  /* (non-Javadoc)
   * @see org.subethamail.smtp.MessageHandler#done()
   */
  @Override
  public void done() {
    // We don't need to do anything here
  }

  //------------------------------------------------------------

  private void handleTo(String recipient, MimeMessage mail, Database db) throws RejectException {
    MailDestination destination = this.recipients.get(recipient);
    Date today = new Date();
    Transaction tr = null;

    try {
      // the parsing of an email into a Comment requires several references
      // that will need to be committed later on but currently require
      // transaction control when the email goes through the steps of
      // ->XLink->Locator->URI->GroupURI-> etc

      tr = new Transaction(db);
      tr.begin();

      // the group and URI related to the transaction
      Group group = destination.groupId == null ? null : DatabaseQuery.getGroupById(db, destination.groupId);
      URI uri = destination.uriId == null ? null : DatabaseQuery.getURIById(db, destination.uriId);

      // Check if this is a returned email
      if (destination.toReturn) {

        String returnedAddress;
        try {
          // toReturn is only set after groupId, so the group is normally loaded here. The returned
          // email is forwarded and not stored.
          returnedAddress = GroupProperties.get(db, group).getProperty("mailReturnedAddress");
        } catch (IOException ex) {
          returnedAddress = null;
          MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(),
              mail.getSubject(), "Failed to load group properties for " + (group == null ? "null" : group.getName()), ex));
        }

        if (!Strings.isEmpty(returnedAddress)) {
          try {
            //  Send mail via SMTP to mailReturnedAddress
            Emails.sendIncomingMail(mail, returnedAddress, "RETURNED: ", "This email was returned to ObvaVik.");
          } catch (EmailException ex) {
            MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(),
                mail.getSubject(), "Failed to send returned email to " + returnedAddress, ex));
          }

        } else {
          MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(),
              mail.getSubject(),
              "No mailReturnedAddress property for group " + (group == null ? "null" : group.getName()), null));
        }

        tr.commit();
        return;
      }

      XLink replyTo = null;
      XLink threadRoot = null;
      XLink lastone = null;
      String role = "Comment";

      String lastStatus = null;
      Member lastAssignedto = null;
      String lastPriority = null;
      Date lastDuedate = null;
      boolean stripFooter = false;

      if (destination.replyToId != null) {
        replyTo = DatabaseQuery.getXLinkById(db, destination.replyToId);

        if (replyTo != null) {
          stripFooter = true;

          if ("Documentation".equals(replyTo.getContentRole())
              || "Documentation-Note".equals(replyTo.getContentRole())) {
            // replyTo is a documentation or doc note
            role = "Documentation-Note";

          } else if ("Workflow".equals(replyTo.getContentRole())) {
            // replyTo is a workflow
            role = "Workflow";

          } // else role is comment

          // Get root and latest
          threadRoot = XLinks.getThreadRoot(replyTo);

          // Get the thread root for status etc. but create new thread for new release / version
          if ("Documentation-Release".equals(replyTo.getContentRole())
              || "Documentation-Version".equals(replyTo.getContentRole())) {
            // replyTo is a release or version
            // Release or version replies get new threadEnd

          } else {
            // Status, assignee, priority and due date are copied from the thread's latest entry so
            // a reply keeps the thread's state.
            lastone = threadRoot.getThreadEnd();

            if (lastone != null) {
              lastStatus = lastone.getStatus();
              lastAssignedto = lastone.getAssignedTo();
              lastPriority = lastone.getPriority();
              lastDuedate = lastone.getDueDate();
            }
          }
        }
      }

      String title = stripSubjectPrefix(mail.getSubject());

      // Check the email address
      Member mem = DatabaseQuery.getMemberByEmail(db, this.from);
      String username = null;
      Long memberid = null;
      // A disabled member is treated as anonymous for permissions, but mem stays set and is still
      // used as author and for out-of-office handling.
      if (mem != null && !MemberRule.isMemberDisabled(mem)) {
        username = mem.getUsername();
        memberid = mem.getId();
      }

      UserDetailsManager userManager = new UserDetailsManager();
      UserDetails details = userManager.get(db, memberid, false);

      // Only members who are not disabled may be added to the error report group
      if (!MemberRule.isMemberDisabled(mem)) {
        details = checkErrorReport(mail, details);
      }

      // Get the groups the user can comment on and the moderator if any
      Collection<Group> grpc = new ArrayList<>();
      Member moderator = loadGroupsAndModerator(uri, replyTo, db, details, grpc);

      boolean failedPermissions = false;

      // Only check permissions for announce, preserve or silent emails
      if (isAnnounce(recipient) || isPreserve(recipient) || !isBroadcast(recipient)) {
        // Failed-permissions if missing the relevant flag
        for (Group agroup : grpc) {
          // for any group in the grpc, if fail then all fail
          boolean contrib = MemberRule.isContributorForGroup(details, agroup.getName());
          boolean manager = MemberRule.isManagerForGroup(details, agroup.getName());
          if ((isPreserve(recipient) && !manager)
              || (isAnnounce(recipient) && !contrib)
              || (!isBroadcast(recipient) && !contrib)) {
            failedPermissions = true;
          }
        }
      }

      // Use group of URI, if document
      // or group of first XLink
      // or group of default group

      Group xlGroup = group;

      // Group order is: the group from a group address, then the main group of the replied XLink
      // when no writable groups were found, then the main group of the writable groups.
      if (xlGroup == null) {
        if (grpc.isEmpty() && replyTo != null) {
          xlGroup = XLinkRule.getMainGroup(XLinkRule.getGroups(replyTo));
        } else {
          xlGroup = XLinkRule.getMainGroup(grpc);
        }
      }

      if (xlGroup == null) {
        tr.abort();
        throw new RejectException("Failed to load group for xlink");
      }

      // On failure, empty properties mean every group setting uses its default.
      Properties groupProps;
      try {
        groupProps = GroupProperties.get(db, xlGroup);
      } catch (IOException ex) {
        groupProps = new Properties();
        MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), title,
            "Failed to load group properties for group " + xlGroup.getName(), ex));
      }

      // Hack for mailNewThreadByTitle
      if (replyTo != null) {
        String originalTitle = replyTo.getContentTitle();
        if (originalTitle == null || originalTitle.trim().isEmpty()) {
          originalTitle = "No title";
        }

        // With mailNewThreadByTitle set to "true", a subject that no longer contains the original
        // title starts a new top-level XLink on the "default" fragment. Otherwise the title is
        // forced back to the thread's latest or original title, so edited subjects do not rename
        // the thread.
        if (!title.contains(originalTitle) && "true".equals(groupProps.getProperty("mailNewThreadByTitle"))) {
          replyTo = null; // we will respond as if a new XLink
          destination.replyToId = null;
          destination.fragment = "default"; // otherwise can't re-use common XLink
        } else {
          title = lastone != null ? lastone.getContentTitle() : originalTitle;
        }
      }

      // ensure
      if (title == null) {
        title = "No title";
      }
      // Titles are capped at 250 characters.
      title = title.length() > 250 ? title.substring(0, 250) : title;

      // at this point, if replyTo is null, we have a new thread

      // Check for autoresponder limit being greater than 25 otherwise check
      // for 90 minutes and 10 replies set auto responder limit
      boolean[] exceed = autoResponderLimitExceeded(today, threadRoot, uri, destination.fragment, db, this.from);
      if (exceed[1]) {
        // Too many - that's enough
        tr.abort();
        return;
      }

      // else keep sending emails but stop after autoResponderWarnings
      boolean autoResponderLimit = exceed[0];

      // Create the XLink
      XLink xl = XLink.create(db);
      xl.setContentRole(role);
      xl.setModeratorOnly(Boolean.FALSE);
      xl.setContentTitle(title);
      if (mem != null) {
        xl.setMember(mem);
      } else {
        // The author name comes from the From personal name, then the Sender personal name, then
        // "Unknown".
        String personal = "";
        if (mail.getFrom() != null && mail.getFrom().length > 0) {
          personal = ((InternetAddress)mail.getFrom()[0]).getPersonal();
        }
        if (Strings.isEmpty(personal) && mail.getSender() != null) {
          personal = ((InternetAddress)mail.getSender()).getPersonal();
        }
        xl.setAuthorName(Strings.isEmpty(personal) ? "Unknown" : personal);
        xl.setAuthorEmail(this.from);
      }
      xl.setDate(today);
      xl.setStatus(lastStatus);
      xl.setPriority(lastPriority);
      xl.setAssignedTo(lastAssignedto);
      xl.setDueDate(lastDuedate);
      // A moderated XLink is stored unaccepted and does not become the thread end, so it does not
      // show as the latest entry until accepted.
      if (moderator != null) {
        // Moderator mode - just send them a notification to tell them an email is waiting
        xl.setAccepted(false);
        xl.setModifiedBy(moderator);
      } else {
        // WARNING - we are setting the ThreadEnd before it's in the database,
        // this is BAD if the commit fails but it just makes it all
        // so much easier otherwise but we have to make sure we don't commit unless
        // it succeeds :O)
        xl.setAccepted(true);
        if (threadRoot != null) {
          threadRoot.setThreadEnd(xl);
        } else {
          xl.setThreadEnd(xl);
        }
      }

      XLinkRule.addGroups(db, xl, grpc);

      xl = xl.insert(db);

      // Check the subject for an out of office autoreply if it is from a valid member
      boolean foundAway = false;

      // The setting is a comma-separated list of phrases, matched case-insensitively as substrings
      // of the subject. An awayLimit of 0 turns detection off, and only emails from known members
      // are checked.
      String awayString = GlobalSettings.getString("outOfOfficeString", "out of the office,out of office");
      int awayLimit = GlobalSettings.getInt("outOfOfficeLimit", 2);

      if (awayLimit != 0 && mem != null) {
        // Enabled feature
        String[] toLookFor = Strings.split(awayString.toLowerCase(), ',');
        String awaySubject = mail.getSubject() == null ? "" : mail.getSubject().toLowerCase();

        int i = 0;
        while (foundAway == false && i < toLookFor.length) {
          foundAway = awaySubject.contains(toLookFor[i].trim());
          i++;
        }
      }

      // Passed to parseMessage as ignoreAttachments, so attachments of a message that will be
      // rejected are not kept.
      boolean rejected = grpc.isEmpty() || failedPermissions || foundAway;

      MessageReceived received = parseMessage(recipient, mail, xl, stripFooter, xlGroup, groupProps, rejected, db);

      // if reply to is a release then this is an update to release notes
      if (replyTo != null &&
          ("Documentation-Release".equals(replyTo.getContentRole()) ||
              "Documentation-Version".equals(replyTo.getContentRole()))) {
        // Change XLink to "default" without source and null replyTo
        // Release or version replies get new threadEnd
        destination.replyToId = null;
        // This must happen before XLinkRule.addXLink below, which reads the fragment and
        // replyToId.
        destination.fragment = "default";
      }


      // URI but maybe null
      // Add XLink to URIRule
      XLinkRule.addXLink(db, xl, uri, destination.fragment, destination.replyToId);

      // for URI, add attachments
      Iterator<String> iter = received.getAttachmentURIs();

      ChangesManager changes = ChangesManager.getInstance();

      ChangesBatch batch = new ChangesBatch("Attachments to email from " + username);

      changes.startBatch(db, batch);

      // Attachments are only stored when the message has a URI context.
      while (uri != null && iter.hasNext()) {
        String path = iter.next();

        // check if its parent directory exists - create if necessary
        ensureParentURIsExist(uri.getScheme(), uri.getHost().getName(), uri.getPort(), path, db, tr, mem, changes);

        // create the email attachment data
        String userTitle = received.getAttachmentUserTitle(path);

        // use mime type mapper to get the MimeType for a file
        String extension = path.substring(1 + path.lastIndexOf('.'));
        String type = Medias.getMediaType(extension);

        URI auri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, tr, uri.getScheme(),
            uri.getHost().getName(), uri.getPort(), path, null, null, userTitle, type, true);

        if (auri != null) {
          File f = new File(URIRule.getRealPath(Settings.getContextPath(), path));
          if (f.exists()) {
            auri.setSize(f.length());
          }

          String loctitle = userTitle;
          if (userTitle == null) {
            // Filename is the title
            String[] filename = URIRule.getFilename(auri);
            loctitle = filename[0] + filename[1];
          }

          URIRule.addURIHistoryXLink(auri, mem, auri.getDateCreated(), "creation", null, db);

          // add xlink based URI - on URIActivity page displays following the " - " prefix userTitle
          LocatorRule.addXLinkToLocator(db, xl, auri, "default", "page-link", "file-attachment", loctitle);
          // Each attachment URI is committed before its change is recorded, so the changes entry
          // refers to a stored URI.
          tr.commitAndStart();
          
          changes.createURI(db, batch, auri, DatabaseQuery.getGroupsByURIIdCol(db, auri.getId()));
        } else {
          MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), title,
              "Failed to create URI for attachment " + path, null));
        }
      }

      changes.completeBatch(db, batch);
      
      // This commit makes the XLink, its content and attachments durable before any notification
      // is sent. The tr.abort() calls in the catch blocks below then undo only work done after
      // this point, so a failed notification still leaves the comment stored.
      tr.commitAndStart();

      try {
        if (uri != null && (grpc.isEmpty() || failedPermissions)) {
          // If no groups then this email should not have been allowed in
          MailLogger.logWarn(MailEvent.newIncoming(this.from, this.recipients.keySet(), title,
            "Rejected email because of " + (failedPermissions ?
                "insufficient permissions" :
                "forbidden group"), null));
          try {
            // Notify the group of origin - not that of the URI if not same as URI
            Group mgroup;
            if (replyTo != null) {
              mgroup = XLinkRule.getMainGroup(replyTo);
            } else {
              mgroup = URIRule.getGroupForURI(db, uri.getId());
            }
            Emails.sendRejectMessage(db, xl, mgroup);

            // Lastly, send the mail to the rejected address if available - for group for URI
            Group rejectGroup = URIRule.getGroupForURI(db, uri.getId());

            if (rejectGroup != null) {
              String rejectAddress =
                  GroupProperties.get(db, rejectGroup).getProperty("mailRejectedAddress");

              if (rejectAddress != null && !"".equals(rejectAddress)) {
                //  Send mail via SMTP to mailRejectedAddress
                Emails.sendIncomingMail(mail, rejectAddress, "REJECTED: ",
                    "This email was rejected by ObvaVik (domain "
                    + recipient.replaceAll("^.*@", "")
                    + ") and your email was nominated to receive rejections. "
                    + "Please see the administrator of this ObvaVik server for more information.");
              }
            }

          } catch (Exception ex) {
            MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), title,
                "Rejected Comment Notification Not Sent for XLinkId " + xl.getId(), ex));
            // Swallow error and continue with rollback
          }

          // The XLink is deleted only after the reject message is sent, because that message is
          // built from xl.
          XLinkRule.deleteXLink(db, tr, xl, null);

        } else if (foundAway) {

          // increment out of office bounce count and send out of office warning
          int bounceCount = mem.getBounceReceived() == null ? 1 : (mem.getBounceReceived() + 1);
          mem.setBounceReceived(bounceCount);
          try {
            if (bounceCount >= awayLimit) {
              // Far too many times, remove ability to talk by email
              mem.setSubmitPref(Flags.add(mem.getSubmitPref(), 'v'));
              Emails.sendOutOfOffice(db, xlGroup, xl, false);
            } else {
              // Just a warning or three
              Emails.sendOutOfOffice(db, xlGroup, xl, true);
            }
          } catch (EmailException ex) {
            MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), title,
                "Out of Office Warning Not Sent for XLinkId " + xl.getId(), ex));
            // Swallow error and continue with rollback
          }

          XLinkRule.deleteXLink(db, tr, xl, null);
          MailLogger.logWarn(MailEvent.newIncoming(this.from, this.recipients.keySet(), title,
            "Rejected email because of Out of office detection", null));
        } else {

          StringBuilder message = new StringBuilder();

          if (!received.getScannedFiles().isEmpty()) {
            message.append("Files scanned for malware: ");
            for (File f : received.getScannedFiles()) {
              message.append(f.getName()).append(", ");
            }
            // Removes the trailing ", " after the last file name.
            message.setLength(message.length() - 2);
          }
          MailLogger.logInfo(MailEvent.newIncoming(this.from, this.recipients.keySet(), title,
              message.toString(), null));

          // Needs to be before accept
          if (!rejected) {
            for (Group grp : grpc) {
              // Mark the comments of the group as modified
              Date modified = new Date();
              GroupStateManager.singleton().setCommentsModified(grp, modified);
            }

            ChangesManager.getInstance().createComment(db, xl, grpc);
          }

          // Send the auto responder if the limit was reached
          if (autoResponderLimit) {
            Emails.sendAutoResponder(db, xl);
          }

          if (moderator != null) {
            // Notify the moderator
            Emails.sendAcceptComment(db, xlGroup, xl, null);

          } else if (isBroadcast(recipient)) {
            if (isPreserve(recipient)) {
              // Store but mail back to the original sender as is
              Emails.sendPreservedIncomingMailComment(db, received, xl);
            } else {
              // we got it from the original message headers not the group header
              Map<String, Map<String, String>> allRecipients = new HashMap<>();

              Address[] tos = mail.getRecipients(Message.RecipientType.TO);
              if (tos != null) {
                allRecipients.put("to", toRecipientMap(recipient, tos));
              }

              Address[] ccs = mail.getRecipients(Message.RecipientType.CC);
              if (ccs != null) {
                allRecipients.put("cc", toRecipientMap(recipient, ccs));
              }

              // Who to notify about this comment: announce, minimal if assigned, otherwise normal
              Emails.sendNewComment(db, xl, allRecipients, received.getXHTMLMailPart(),
                  isAnnounce(recipient) ? Notify.ANNOUNCE :
                      xl.getAssignedTo() != null ? Notify.MINIMAL : Notify.NORMAL, false, false, false);
            }
          }

          if (mem != null) {
            // A successful post clears the out-of-office count.
            mem.setBounceReceived(0); // reset for success here
          }
        }

      } catch (EmailException ex) {
        MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), title,
            "Notification Not Sent for XLinkId " + xl.getId(), ex));
        // Swallow error and continue with commit
        tr.abort();

      } catch (Exception ex) {
        MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), title,
            "Notification Not Sent for XLinkId " + xl.getId() + ": Foundation Error", ex));
        // Swallow error and continue with commit
        tr.abort();
      }

      tr.commit(); // Finished
      return;

    } catch (DatabaseException ex) {
      tr.abort();
      String subject;
      try {
        subject = mail.getSubject();
      } catch (MessagingException ex2) {
        subject = null;
      }
      MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), subject,
          "Failed to process incoming email: database communication failure", ex));
      throw new RejectException("Failed to process incoming email: database communication failure: "
          + ex.getMessage());
    } catch (Throwable ex) {
      if (tr != null) {
        tr.abort();
      }
      String subject;
      try {
        subject = mail.getSubject();
      } catch (MessagingException ex2) {
        subject = null;
      }
      MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), subject,
          "Failed to process incoming email", ex));
      throw new RejectException("Failed to process incoming email: " + ex.getMessage());
    }
  }


  private Map<String, String> toRecipientMap(String recipient, Address[] tos) {
    Map<String, String> map = new HashMap<>();
    for (Address to : tos) {
      InternetAddress add = (InternetAddress)to;
      // The handler's own address is left out, so it is not notified as an ordinary recipient. The
      // comparison is case-sensitive.
      if (!recipient.equals(add.getAddress())) {
        map.put(add.getAddress(), add.getPersonal() == null ? "" : add.getPersonal());
      }
    }
    return map;
  }

  //------------------------------------------------------------

  private UserDetails checkErrorReport(MimeMessage mail, UserDetails details)
      throws MessagingException {
    UserDetails.Builder builder = new UserDetails.Builder(details);

    // Automatically subscribe this user to the email error report group
    String errorGroup = GlobalSettings.getString("errorReportGroup", "");

    if (!errorGroup.isEmpty()) {
      String subject = mail.getSubject();

      // The subject must start with "obvavik error" in any case, and the user must have no flags
      // yet in the configured group. The returned details then carry empty flags for it, which
      // counts when groups are loaded.
      if (subject != null &&
          subject.toLowerCase().startsWith("obvavik error") && details.getFlags(errorGroup) == null) {
        builder.setFlags(errorGroup, "");
        details = builder.build();
      }
    }

    return details;
  }

  //------------------------------------------------------------

  private MailDestination computeDestination(@Nullable String recipient, Database db, Transaction tr)
      throws DatabaseException {

    MailDestination destination = new MailDestination();

    String user = null;
    if (recipient != null) { // just to make sure we have no NPEs

      // it's an email address, trim it and remove quotes if any
      String trimmed = recipient.trim();
      // Surrounding double quotes are removed before splitting at '@'. An address without '@' is
      // used whole as the local part.
      if (trimmed.matches("^\".*?\"$")) { // starts and ends with quotes
        trimmed = trimmed.replaceAll("(^\")|(\"$)", "");
      }

      // same as substringBefore(trimmed, "@")
      int at = trimmed.indexOf('@');
      user = at == -1 ? trimmed : trimmed.substring(0, at);
    }

    if (user == null) {
      destination.rejectError = "Failed to load user from empty recipient";
      return destination;
    }

    String xlRole = null;
    Long prefixNum = null;
    Long uriid = null;
    String groupName = null;

    // Remove options from end - once will do but do multiples
    if (user.endsWith("--announce") || user.endsWith("--preserve")) {
      // "--announce" and "--preserve" are both 10 characters. The check runs twice so
      // "--announce--preserve" loses both suffixes. "--silent" (8 characters) is stripped last, so
      // it is only removed when written before the other suffixes, as in "x--silent--preserve".
      user = user.substring(0, user.length() - 10);
    }
    if (user.endsWith("--announce") || user.endsWith("--preserve")) {
      user = user.substring(0, user.length() - 10);
    }
    if (user.endsWith("--silent")) {
      user = user.substring(0, user.length() - 8);
    }

    // position of the first dash
    int dash = user.indexOf('-');
    if (dash != -1) {
      xlRole = user.substring(1 + dash);
      try {
        prefixNum = Long.valueOf(user.substring(0, dash));
      } catch (NumberFormatException nfe) {
        // do nothing (default to null)
      }
    }

    // Is it a return?
    int returned = user.indexOf("//returned");
    // "//returned" is checked before any numeric prefix, and the text before it is the group name.
    if (returned != -1) {
      groupName = user.substring(0, returned);
    } else if (prefixNum == null) {
      // No prefix - so we just look for a group
      groupName = user;
    } else {
      // General or fragment - find URI etc
      if ("reply".equals(xlRole)) {
        try {
          destination.replyToId = Long.valueOf(
              user.substring(0, dash)); // Comment this is replying to is handled below
        } catch (NumberFormatException nfe) {
          // Recipient reply id is not valid
          destination.rejectError = "Invalid Reply To XLinkId in address: " + recipient;
          return destination;
        }
      } else {

        // General discussion for a file
        try {
          uriid = Long.valueOf(user.substring(0, dash));
        } catch (NumberFormatException nfe) {
          // Recipient file id is not valid
          destination.rejectError = "Invalid URIId in address: " + recipient;
        }

        destination.fragment = xlRole;
      }
    }

    if (groupName != null) {
      // general discussion for a group
      // look up the group
      Group group = DatabaseQuery.getGroupByName(db, groupName);
      if (group == null) {
        // Unknown group
        destination.rejectError = "The recipient does not exist: " + groupName;
        return destination;
      }
      destination.groupId = group.getId();

      // A returned-mail address needs only the group and never gets a URI.
      if (returned != -1) {
        destination.toReturn = true;
        return destination;
      }

      // general discussion - pick an appropriate URI
      URI uri = URIRule.getURIForGeneralDiscussion(db, tr, group);
      if (uri == null) {
        // We failed to find and create a URI for this group
        destination.rejectError = "The recipient does not exist: " + groupName;
        return destination;
      }

      destination.uriId = uri.getId();
      // For general discussion, the fragment id is always default
      destination.fragment = "default";

    } else if (uriid != null) {
      // file discussion - check the file exists
      URI uri = DatabaseQuery.getURIById(db, uriid);
      if (uri == null) {
        // Unknown document
        destination.rejectError = "The recipient document does not exist: " + uriid;
      } else {
        destination.uriId = uri.getId();
      }

    } else {
      // Existing comment - find URI id etc from it
      XLink xl = DatabaseQuery.getXLinkById(db, destination.replyToId);
      if (xl == null || (!XLinks.isComment(xl) && !XLinks.isWorkflow(xl))) {
        destination.rejectError = "The recipient comment does not exist: " + destination.replyToId;
      } else {
        Locator loc = LocatorRule.getLocatorByXLink(db, xl);
        URI uri = loc == null ? null : loc.getURI();
        if (uri == null) {
          destination.rejectError = "The recipient comment context does not exist: " + destination.replyToId;
        } else {
          destination.uriId = uri.getId();
        }
      }
    }
    return destination;
  }

  //------------------------------------------------------------

  /**
   * Strips the reply and forward prefixes, the [...] prefix and the (Task) or (Workflow)
   * marker from the message subject.
   *
   * @param title the message subject
   * @return the stripped title or "No title" if the subject is empty
   */
  public static String stripSubjectPrefix(@Nullable String title) {

    if (title == null || title.trim().isEmpty()) {
      // Some clients do not complete the subject field
      title = "No title";
    } else {
      // remove WS, "Re:" and others (fwd:)
      title = title.trim();
      // Only "re:" (3 characters) and "fwd:" (4 characters) are removed, case-insensitively and
      // repeatedly. "Re: FWD: re: x" becomes "x".
      while (title.toLowerCase().startsWith("re:") || title.toLowerCase().startsWith("fwd:")) {
        // Check for Re: or FWD: (multiple times) and remove recursively
        title = title.substring(title.toLowerCase().startsWith("re:") ? 3 : 4).trim();
      }

      title = title.trim(); // in case the Re: had a space before the #

      // remove prefix in [...] and (Task) or (Workflow)
      Matcher match = EMAIL_TITLE.matcher(title);
      if (match.find()) {
        title = match.group(1);
      }
    }

    return title;
  }


  //------------------------------------------------------------

  private void ensureParentURIsExist(String scheme, String host, @Nullable Integer port, String path,
      Database db, Transaction tr, Member author, ChangesManager changes) throws DatabaseException {

    // Gets the parent path of the URI with the given scheme/host/port and path
    String parentPath = path.replaceFirst("/[^/]*$", "");

    // see if it exists
    URI u = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, parentPath);

    if (u != null) {
      // Then its ok to continue
      return;
    }

    // and check if it matches a groupURI wildcard path
    GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, scheme, host, port, parentPath + "/*");
    if (guri != null) {
      // Its ok as long as someone controls the parent path - a groupURI wildcard is enough
      return;
    }

    // If it is neither - need to create the URI
    u = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, scheme, host, port,
        parentPath, null, null, null, "folder", true);

    // Each created folder is committed and recorded before recursing to its own parent. Recursion
    // stops at the first existing URI, wildcard match or failed creation.
    if (u != null) {
      URIRule.addURIHistoryXLink(u, author, u.getDateCreated(), "creation", null, db);
      tr.commitAndStart();
      changes.createURI(db, u, DatabaseQuery.getGroupsByURIIdCol(db, u.getId()));
      // And recurse to create the parent of the parent that was not there.
      ensureParentURIsExist(scheme, host, port, parentPath, db, tr, author, changes);
    }
  }

  //------------------------------------------------------------

  private boolean[] autoResponderLimitExceeded(Date today, @Nullable XLink threadRoot, URI uri, String fragment,
      Database db, String from) {

    // Count the emails from this sender within the last autoResponderMinutes (default 90)
    // and compare with the reply limit for threads or the general limit otherwise
    int autoMinutes = GlobalSettings.getInt("autoResponderMinutes", 90);
    int autoWarnings = GlobalSettings.getInt("autoResponderWarnings", 5);

    // now minus the configured minutes
    Calendar checkCal = new GregorianCalendar();
    checkCal.setTime(today);
    checkCal.add(Calendar.MINUTE, -autoMinutes);
    Date checkDate = checkCal.getTime();

    int checkNum = 0;
    if (threadRoot != null) {
      // check for a threaded reply
      Collection<XLink> replies;
      try {
        replies =
            DatabaseQuery.getRepliesByAuthorEmailDateAfter(db, threadRoot, from, checkDate);
      } catch (QueryFailedException ex) {
        MailLogger.logError(MailEvent.newIncoming(this.from, recipients.keySet(), null,
            "Failed to load replies to compute auto responder limit", ex));
        // If the query fails, the sender is treated as under both limits and the email is
        // processed normally.
        return new boolean[] {false, false};
      }
      checkNum = replies.size();

      int autoReplyLimit = GlobalSettings.getInt("autoResponderReplyLimit", 10);
      // Both thresholds are inclusive. The second flag is always false while the first is false,
      // because autoWarnings is added on top.
      return new boolean[] {
          checkNum >= autoReplyLimit,
          checkNum >= autoReplyLimit + autoWarnings };

    } else {
      // check for top level thread for a given document - use fragment to get correct one!
      Iterator<Locator> loci = uri.getLocators(Predicates.predicateLocatorFragment(db, fragment));

      // Each matching locator overwrites checkNum rather than adding to it, so only the last
      // locator with the exact fragment is counted.
      while (loci.hasNext()) {
        Locator loc = loci.next();

        // just make sure we have the right fragment
        if (loc.getFragment() != null && loc.getFragment().equals(fragment)) {
          Collection<LocatorForXLink> locators =
              loc.getXLinksForLocatorCol(Predicates.predicateXLinkForLocatorAuthorEmailDateAfter(db, from, checkDate));
          checkNum = locators.size();
        }
      }

      int autoLimit = GlobalSettings.getInt("autoResponderLimit", 25);
      return new boolean[] {
          checkNum >= autoLimit,
          checkNum >= autoLimit + autoWarnings };
    }
  }

  //------------------------------------------------------------

  private @Nullable Member loadGroupsAndModerator(URI uri, @Nullable XLink replyTo, Database db,
      UserDetails details, Collection<Group> groups) throws DatabaseException {

    Collection<Group> grpc;
    if (replyTo != null) {
      // get from replyTo
      grpc = XLinkRule.getGroups(replyTo);

      // Nobody can reply to admin group for now
      grpc = GroupRule.removeAdminGroup(grpc);

      // Stop if the user cannot comment on all the groups of the XLink
      if (grpc.size()
          != MemberRule.removeNonCommentGroups(grpc, details.flags()).size()) {
        // A reply is refused, with the groups list left empty, unless the user can comment on
        // every non-admin group of the replied XLink.
        return null;
      }

    } else {
      // Find appropriate document - take default if possible, else all

      // Get the default group for the URI
      Group defaultGroup = URIRule.getDefaultGroupForURI(uri);

      // Check if the current user has access to the default group
      if (defaultGroup != null && GroupRule.userHasAccess(defaultGroup, details)) {
        // Default group it is
        grpc = new ArrayList<>();
        // The URI's default group is used alone when the user can access it. Otherwise every group
        // of the URI is tried.
        grpc.add(defaultGroup);

      } else {
        // Just any group then... and hope for the best
        grpc = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      }

      // Remove groups the user cannot comment on
      grpc = MemberRule.removeNonCommentGroups(grpc, details.flags());
    }

    // Now we have a list of the groups the current user can write to
    if (grpc.isEmpty()) {
      return null;
    }

    Member moderator = null;

    for (Group grp: grpc) {

      // Look up the moderator if not a contributor or if email moderation is required
      if (!MemberRule.isContributorForGroup(details, grp.getName())
          || GroupRule.emailModerationRequired(grp)) {
        MemberForGroup mod = DatabaseQuery.getModeratorByGroupId(db, grp.getId());
        if (mod != null) {
          // When several groups need moderation, the moderator of the last such group in iteration
          // order is used.
          moderator = mod.getMember();
        }
      }
    }

    // The caller's collection is filled only on success. It stays empty when null is returned for
    // lack of groups.
    groups.addAll(grpc);
    return moderator;
  }

  //------------------------------------------------------------

  private String getHeaders(String recipient, MimeMessage mail) throws MessagingException {
    // To and CC lines
    Enumeration<String> heade = mail.getMatchingHeaderLines(new String[] { "To", "CC" });

    // If anything other than recipient then add the header lines
    boolean addHeaders = false;
    // Headers are added as soon as one To or CC line names an address other than this recipient.
    // Only the first <...> pair on each line is compared.
    while (!addHeaders && heade.hasMoreElements()) {
      String line = heade.nextElement();

      // trim off To:
      if (line.startsWith("To:") || line.startsWith("CC:")) {
        line = line.substring(3);
      }
      String em;

      if (line.indexOf('<') != -1 && line.indexOf('>') != -1) {
        em = line.substring(1 + line.indexOf('<'), line.indexOf('>')).trim();
      } else {
        em = line.trim();
      }
      if (!em.equalsIgnoreCase(recipient)) {
        addHeaders = true;
      }
    }


    StringBuilder heads = new StringBuilder();

    // Add all the headers as carbon
    if (addHeaders) {
      Enumeration<String> headers = mail.getMatchingHeaderLines(new String[] { "To", "CC" });

      // add header lines as comment suffix
      while (headers.hasMoreElements()) {
        String line = headers.nextElement();
        // Angle brackets are replaced with spaces so the addresses appear as plain text in the
        // comment.
        line = line.replace('<', ' ');
        line = line.replace('>', ' ');

        heads.append(line).append("\n");
      }
      heads.append("\n");
    }

    return heads.toString();
  }

  //------------------------------------------------------------

  private MessageReceived parseMessage(String recipient, MimeMessage message, XLink xl, boolean isReply, @Nullable Group group,
      Properties groupProps, boolean ignoreAttachments, Database db)
          throws DatabaseException, MessagingException {

    String attachmentGroupDir = null;
    if (group != null) {
      // Dashes in the group name become directory levels, followed by the subdirectory and a
      // zero-padded year/month. Group "acme-docs" gives "acme/docs/attachments/YYYY/MM/".
      attachmentGroupDir = group.getName().replace('-', File.separatorChar) + File.separatorChar;

      String subdir = GlobalSettings.getString("attachmentSubDir", "attachments");

      if (!subdir.isEmpty()) {
        attachmentGroupDir += subdir + File.separatorChar;
      }

      Calendar now = Calendar.getInstance();

      now.setTimeInMillis(System.currentTimeMillis());

      int month = now.get(Calendar.MONTH) + 1;
      attachmentGroupDir += now.get(Calendar.YEAR) + java.io.File.separator
          + (month < 10 ? "0" : "") + month + java.io.File.separator;
    }

    // find the default URI for the first group on the XLink
    Group grp = XLinkRule.getMainGroup(xl);
    GroupURI guri = GroupURIRule.getDefaultGroupURI(grp);

    String scheme = guri == null ? Settings.getDocumentScheme() : guri.getScheme();
    String host = guri == null ? GlobalSettings.getWebsiteAddress() : guri.getHost().getName();
    String port = String.valueOf(guri == null ? Settings.getDocumentPort() : guri.getPort().intValue());
    long maxSize = GlobalSettings.getLong("maxUploadSize", 100000000);
    // A missing or non-numeric group value falls back to 20000 through getProperty.
    long ignoreSize = getProperty(groupProps, "ignoreEmbeddedAttachmentSize", 20000);
    // Set up the message handler
    com.obvavik.base.mail.MessageHandler handler = new com.obvavik.base.mail.MessageHandler(attachmentGroupDir,
        isPreserve(recipient), isReply, ignoreAttachments, ignoreSize, maxSize);
    // Set if we can strip the footer
    handler.setFooterDetails(
        !"false".equals(groupProps.getProperty("stripHtmlEmailFooter")),
        groupProps.getProperty("emailFooterStart"));

    handler.setURIDetails(scheme, host, port == null ? -1 : Integer.parseInt(port), db);

    MessageReceived received;
    try {
      received = handler.handleMessage(message, getHeaders(recipient, message));
    } catch (IOException e) {
      throw new MessagingException("Failed to handle message contents: "+e.getMessage(), e);
    }

    received.setPreserve(isPreserve(recipient));
    received.setAnnounce(isAnnounce(recipient));

    // A message with attachments changes the role to "File Attachment", except for workflows.
    if (received.hasAttachments() && !"Workflow".equals(xl.getContentRole())) {
      // Set the role to attachment unless it is a workflow
      xl.setContentRole("File Attachment");
    }

    String contentType;
    String content;
    String html = received.getXHTMLMailPart();
    // HTML takes precedence over plain text. Text parts are joined with a blank line.
    if (!Strings.isEmpty(html)) {
      // filter out dangerous tags
      content = HTMLSanitizer.sanitizeForComments(html);
      contentType = "application/xhtml+xml";
    } else {
      Iterator<String> textContents = received.getTextContents();
      StringBuilder text = new StringBuilder();
      while (textContents.hasNext()) {
        text.append(textContents.next());
        if (textContents.hasNext()) {
          text.append("\n\n");
        }
      }
      content = text.toString();
      contentType = "text/plain";
    }

    // store content in new XLink content
    Content cont = Content.create(db);
    cont.setType(contentType);
    // Empty content is stored as a single space.
    cont.setData(Strings.isEmpty(content) ? " " : content);
    xl.addContents(cont);

    // Loop detection: a reply whose content exactly equals the single content of an existing reply
    // in the same thread aborts parsing. The exception reaches the Throwable handler in handleTo,
    // which aborts the transaction and rejects the whole message.
    if (isReply) {
      Iterator<XLink> xli = XLinks.getThreadRoot(xl).getReplies();

      while (xli.hasNext()) {
        XLink xla = xli.next();
        Collection<Content> conts = xla.getContentsCol();

        if (conts.size() == 1) {
          Content xlCont = conts.iterator().next();

          if (content.equals(xlCont.getData())) {
            throw new MessagingException("Possible mail loop detected on: ");
          }
        }
      }
    }
    return received;
  }

  //------------------------------------------------------------

  private long getProperty(Properties groupProps, String name, long defaultValue) {
    // A missing or malformed value gives the default.
    try {
      return Long.parseLong(groupProps.getProperty(name, Long.toString(defaultValue)));
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }


}
