package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.MalwareScanner;
import com.obvavik.base.security.ScanResult;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.Strings;
import com.obvavik.common.util.ZipChecker;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a mail message, getting attachments and text contents.
 *
 * <p>This class is not thread-safe.
 */
public final class MessageHandler {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MessageHandler.class);


  /**
   * MIME type for plain text
   */
  private static final String TEXT_MIME = "text/plain";

  /**
   * MIME type for HTML
   */
  private static final String HTML_MIME = "text/html";

  /**
   * Parent MIME type for compound content in mail emails.
   */
  private static final String MULTIPART_MIXED = "multipart/mixed";

  /**
   * Parent MIME type for combination of text and related parts.
   */
  private static final String MULTIPART_RELATED = "multipart/related";

  /**
   * Parent MIME type for combination of text and alternative parts.
   */
  private static final String MULTIPART_ALTERNATIVE = "multipart/alternative";

  /**
   * An arbitrary max index value to know when to stop trying to save attachments
   */
  private static final int MAX_ATTACHMENT_INDEX = 1000000000;

  /** To keep track of malware scan threads */
  private static final AtomicInteger malwareThreads = new AtomicInteger(0);

  /** Maximum number of concurrent malware scanning threads, from the global settings */
  private int maxMalwareThreads = 0;

  /**
   * The path were attachments should be saved.
   *
   * <p>Attachments will not be saved if this value is <code>null</code>
   */
  private final String attachmentDir;

  /**
   * Whether we should preserve the full original message.
   */
  private final boolean preserve;

  /**
   * Whether attachments will be ignored completely
   */
  private final boolean ignoreAttachments;

  /**
   * When an email has an attachment that is part of the body, any attachments
   * below this size will be ignored (e.g. use 30K to ignore icon/presentations images)
   */
  private final @Nullable Long ignoreAttachmentSize;

  /**
   * Any attachments bigger than this size will be ignored.
   * Notice that default base64 encoding should increase attachment
   * to 33% it's size (counting on the attachment Size provided by the filename part)
   */
  private final Long maxAttachmentSize;

  /**
   * The message created from this object.
   *
   * <p>Returned by {@link #handleMessage(MimeMessage, String)}.
   */
  private final MessageReceived received;

  /** The malware scanning client (can be null if malware emailed scanning not enabled) */
  private final @Nullable MalwareScanner malwareClient;

  // For details of these settings, see setURIDetails

  /** To check unique attachment names */
  private @Nullable Database database = null;

  /** For creating attachment URIs */
  private @Nullable String scheme = null;

  /** For creating attachment URIs */
  private @Nullable String host = null;

  /** For creating attachment URIs */
  private int port;

  /**
   * Used to keep track if we are currently processing an inner message
   * as part of this message or not in order not to treat attachments in an inner
   * message as an attachment to this one.
   */
  private boolean insideInnerMessage = false;


  /**
   * Creates a new message handler that will save attachments to the directory provided.
   *
   * <p>By default footers should <i>not</i> be stripped.
   *
   * @see #setFooterDetails(boolean, String)
   *
   * @param attachmentDir        The attachment directory (if <code>null</code>, attachments will
   *                             not be saved).
   * @param isPreserve           <code>true</code> to preserve the
   *                             <i>MessageReceived</i> object.
   * @param isReply              <code>true</code> if the message is a reply. This will tell the
   *                             MessageHandler that it should strip the quoted message.
   * @param ignoreAttachments    Whether the handler should consider attachments at all.
   * @param ignoreAttachmentSize When an email has an attachment that is part of the body,
   *                             any attachments below this size will be ignored
   *                             (useful to ignore image footers; use 0 to save all attachments)
   * @param maxSize              any attachments bigger than this size will be ignored.
   */
  public MessageHandler(String attachmentDir,
                        boolean isPreserve,
                        boolean isReply,
                        boolean ignoreAttachments,
                        long ignoreAttachmentSize,
                        long maxSize) {
    this.attachmentDir = attachmentDir;
    this.preserve = isPreserve;
    this.ignoreAttachments = ignoreAttachments;
    // need to cover for base64 encoding (it should be 33% bigger than original)
    this.ignoreAttachmentSize = (long)Math.ceil(ignoreAttachmentSize/3.0) * 4;
    this.maxAttachmentSize = maxSize;
    this.received = new MessageReceived();
    this.received.setReply(isReply);
    this.malwareClient = SecurityUtils.getMalwareClient();
    this.maxMalwareThreads = GlobalSettings.getInt("malwareMaxEmailThreads", 0);
  }

  /**
   * Sets the details related to information to create URIs for the attachments and user's permissions.
   *
   * @param scheme    The scheme of host (e.g. http or https)
   * @param host      The host of the server
   * @param port      The port on the server
   * @param db        The connection to the database to verify uniqueness of paths
   */
  public void setURIDetails(String scheme, String host, int port, Database db) {
    this.scheme = scheme;
    this.port = port;
    this.host = host;
    this.database = db;
  }

  /**
   * Sets whether to strip the footer and the starting string for it.
   *
   * @param strip Whether to strip the footer
   * @param start The string that represents the beginning of the footer.
   */
  public void setFooterDetails(boolean strip, String start) {
    this.received.setStripFooter(strip);
    this.received.setFooterStart(start);
  }

  /**
   * Will recursively process the content of the message, saving attachments as needed and
   * keeping a log of the messages it has received.
   *
   * <p>This method will return the <i>MessageReceived</i> object which, unless <code>preserve</code>
   * is <code>true</code> will be empty of content (no text content, no attachments, by the
   * way MIME makes a mess of reporting the attachment file names....).
   *
   * <p>If the mail has no attachments but the message is from HTML, it will be transformed to
   * text (and XHTML if the messsage is multipart).
   *
   * <p>If the preserve flag is set to <code>true</code>, and the message is multi-part,
   * the object returned will be a new instance based on the current MimeMultipart.
   *
   * <p>The <code>message</code> parameter has to be already retrieved from the receiver.
   *
   * @param message The message to process (cannot be <code>null</code>)
   * @param headers The headers to add to this email message (From, To, Subject, etc)
   *
   * @return The MessageReceived object that should be consumed with <code>getTextContents()</code>
   *         or <code>getXHTMLContent()</code>
   *
   * @throws IOException        If thrown while reporting text contents or saving attachments.
   * @throws MessagingException If thrown by the APIs
   */
  public MessageReceived handleMessage(MimeMessage message, String headers) throws IOException, MessagingException {
    // The order of the type checks matters. Plain text and HTML messages are handled directly, and
    // everything else goes through getContent.
    try {
      if (message.isMimeType(TEXT_MIME)) {
        String content = getTextContent(message);
        // In preserve mode a fresh object is returned without headers or footer stripping, and
        // this.received is left untouched.
        if (this.preserve) {
          MessageReceived msg = new MessageReceived(null, message.getSubject());
          msg.setTextMailPart(content);
          msg.addTextContent(content);
          return msg;
        } else {
          if (this.received.isReply())
            content = stripMessageFooter(content, this.received.getFooterStart());
          this.received.setTextMailPart(headers+content);
          this.received.addTextContent(headers+content);
        }
      } else if (message.isMimeType(HTML_MIME)) {
        // mainMessage is true, so this only converts the HTML to text and XHTML. No file is
        // written, even when attachments are ignored.
        handleAttachment(message, true, false);
      } else  {
        Object messageContent = message.getContent();
        if (messageContent instanceof MimeMultipart) {
          var multipartContent = (MimeMultipart)messageContent;
          handleMultipart(multipartContent, headers);
          if (this.preserve) {
            MessageReceived msg = new MessageReceived(multipartContent, message.getSubject());
            msg.setXHTMLMailPart(this.received.getXHTMLMailPart());
            Iterator<String> txtContents = this.received.getTextContents();
            while(txtContents.hasNext())
              msg.addTextContent(txtContents.next());
            Iterator<String> attachmentURLs = this.received.getAttachmentURIs();
            // ignoreAttachments is checked on each pass, so when it is set no URIs are copied at
            // all.
            while(!this.ignoreAttachments && attachmentURLs.hasNext()) {
              String url = attachmentURLs.next();
              msg.addAttachmentURI(url, this.received.getAttachmentUserTitle(url));
            }
            return msg;
          }
        } else if (!this.ignoreAttachments) {
          if (messageContent instanceof InputStream content) {
            handleAttachment(content, message.getContentType(),
                    message.getSize(), message.getFileName(), false, false);
            // A single space marks that a text part exists even though the body was an attachment.
            received.setTextMailPart(" ");
          } else {
            throw new IllegalArgumentException(
                    "Unknown message type, message received has type "+message.getContentType());
          }
        }
      }
      // This email part has been fully processed by us, let's complete it
      // (ObvaVik might need to handle further attachments)
      if (!this.preserve)
        this.received.complete();

    } catch (MessagingException ex) {
      // invalid attachments should be deleted if an exception is detected (e.g. file name too long)
      Iterator<String> attachments = this.received.getAttachmentURIs();
      while(attachments.hasNext()) {
        String path = attachments.next();
        File attachment = new File(URIRule.getRealPath(Settings.getContextPath(), path));
        if (attachment.exists())
          deleteAndLogError(attachment, "invalid attachment", false);
      }
      throw ex; // re-send the exception
    }
    return this.received;
  }

  private static String getTextContent(MimePart part) throws IOException, MessagingException {
    String content;
    try {
      content = (String)part.getContent();
    } catch (UnsupportedEncodingException ex) {
      String type = part.getContentType();
      // Only a part that declares cp-850 is recovered by decoding its raw bytes as Cp850. Any
      // other unsupported charset fails with IOException.
      if (type == null || !type.contains("cp-850")) throw new IOException("Unable to handle email with content type: "+type);
      try (InputStream is = part.getInputStream()) {
        byte[] bytes = is.readAllBytes();
        content = new String(bytes, Charset.forName("Cp850"));
      }
    }
    return content;
  }

  private void handleMultipart(MimeMultipart multi, String headers) throws MessagingException, IOException {
    if (!headers.isEmpty()) this.received.addTextContent(headers);
    var isMixed = multi.getContentType().startsWith(MULTIPART_MIXED);
    var isRelated = multi.getContentType().startsWith(MULTIPART_RELATED);
    var isAlternative = multi.getContentType().startsWith(MULTIPART_ALTERNATIVE);
    // This relies on the multipart having a parent part. A related part inside an alternative
    // keeps its HTML as body text rather than turning it into an attachment.
    var isInAlternative = multi.getParent().getContentType().startsWith(MULTIPART_ALTERNATIVE);
    if (isRelated) {
      // if this is contained in an multipart/alternative, then we can not consider its internal attachments
      // if Related was not part of alternatives, then it should also contribute with inner attachments
      handleRelated(multi, !isInAlternative);
    } else if (isAlternative) {
      handleAlternative(multi); // should never have attachments if in alternative mode
    } else if (isMixed) {
      handleMixed(multi);
    }
  }

  private void handleAlternative(MimeMultipart multi) throws MessagingException, IOException {
    // Send the less heavy content (e.g. text) and compatible (html?) as text,
    // provided that the original message is not an inner message (part of a mixed email)
    for (int i = 0; i < multi.getCount(); ++i) {
      final var bp = (MimeBodyPart) multi.getBodyPart(i);
      if (bp.isMimeType(TEXT_MIME)) {
        String content = getTextContent(bp);
        if (this.received.isReply())
          content = stripMessageFooter(content, this.received.getFooterStart());
        this.received.addTextContent(content);
        if (!this.insideInnerMessage)
          this.received.setTextMailPart(content);
      } else if (bp.isMimeType(HTML_MIME) && !this.insideInnerMessage) {
        String content = getTextContent(bp);
        if (this.received.shouldStripFooter())
          content = stripMessageFooterHTML(content, this.received.getFooterStart());
        // given that this is not an inner message, we can process content as for a stand-alone email
        this.received.setXHTMLMailPart(Emails.htmlToXHTML(content));
      } else if (bp.getContentType().startsWith(MULTIPART_RELATED)) {
        // if this is not an inner message, this related part could have HTML to be used for xhtml mail part
        var relatedMulti = (MimeMultipart) bp.getContent();
        handleRelated(relatedMulti, false); // we don't want inner HTML to be considered attachments
      }
    }
  }

  private void handleRelated(MimeMultipart multi, boolean htmlAsAttachment) throws MessagingException, IOException {
    // there's an author's attached HTML, and a series of possibly embedded attachments (e.g. images or other things)
    for (int i = 0; i < multi.getCount(); ++i) {
    final MimeBodyPart bp = (MimeBodyPart) multi.getBodyPart(i);
      if (bp.isMimeType(HTML_MIME)) {
        // Inner-message HTML is saved as a file only when asked. Otherwise, inside an inner
        // message it is dropped so it cannot overwrite the outer body.
        if (this.insideInnerMessage && htmlAsAttachment) {
          handleAttachment(bp, false, false);
        } else if (!this.insideInnerMessage) {
          // if it is inner messsage, don't change text content (could be overriding it)
          String content = getTextContent(bp);
          if (this.received.shouldStripFooter())
            content = stripMessageFooterHTML(content, this.received.getFooterStart());
          // given that this is not an inner message, treat text like a stand-alone email and collect HTML contents
          this.received.setXHTMLMailPart(Emails.htmlToXHTML(content));
        }
      } else {  // an attachment embedded in the document
        // not part of an inner message and trying to store as text a related embedded image
        if (!this.insideInnerMessage)
          this.received.addRelatedPart(bp);
        // Each embedded part is isolated, so one undecodable part is skipped without stopping the
        // rest of the related group.
        try {
          Object content = bp.getContent();
          if (content instanceof MimeMultipart multipart) {
            handleMultipart(multipart, "");
          } else {
            // if it is stored as a component of a mixed, and ignore attachments is set to true, we should ignore
            // this does not concern if it is a simple attachment or an email message as an attachment
            // we are just ignoring mime images which get stored inside mime relateds (images)
            handleAttachment(bp, false, true);
          }
        } catch (UnsupportedEncodingException ex) {
          // this exception can happen with some weird content types that do not have cp-850 for example
          // don't process this attachment, but continue to process others (if any)
          LOGGER.warn("Ignoring email part with content type: {}", bp.getContentType());
        }
      }
    }
  }


  /**
   * Main handler of a message that is of type multipart/mixed.
   * This is the main part we process and contains the attachments. It can
   * have a text/plain, text/html, binary file or message/rfc822 as components.
   *
   * @param multi The mixed multi part from an email that contains parts to be consumed
   * @throws IOException        If an I/O error occurs.
   * @throws MessagingException If the <code>Object</code> returned by <code>Part.getContent</code>
   *                            is not an <code>InputStream</code>,
   *                            or there is no handler for the content's MIME type.
   */
  private void handleMixed(MimeMultipart multi) throws IOException, MessagingException {
    final var isInAlternative = multi.getParent().getContentType().startsWith(MULTIPART_ALTERNATIVE);
    for (int i = 0; i < multi.getCount(); ++i) {
      final var bp = (MimeBodyPart)multi.getBodyPart(i);

      // Plain text is treated as body text when it has no filename, or when there is nowhere to
      // save it. A named text file with a directory set becomes an attachment.
      if (bp.isMimeType(TEXT_MIME)
          && (bp.getFileName() == null || this.attachmentDir == null)) {
        // Inline attachments should also be kept if attachmentDir is not null
        // Attachments should be kept only if attachmentDir is not null
        String content = getTextContent(bp);
        if (this.received.isReply()) {
          content = stripMessageFooter(content, this.received.getFooterStart());
        }
        this.received.addTextContent(content);
        if (!this.insideInnerMessage)
          this.received.setTextMailPart(content);

      } else if (bp.isMimeType(HTML_MIME) && !this.insideInnerMessage) {
        // HTML becomes the body only when the mixed part sits inside an alternative. Otherwise it
        // is saved as an HTML attachment.
        if (isInAlternative) { // original message was inside an alternative, so use it as text
          String content = getTextContent(bp);
          if (this.received.shouldStripFooter())
            content = stripMessageFooterHTML(content, this.received.getFooterStart());
          // given that this is not an inner message, we can process content as for a stand-alone email
          this.received.setXHTMLMailPart(Emails.htmlToXHTML(content));
        } else {
          handleAttachment(bp, false, false);
        }
      } else {
        final var bodyPartContent = bp.getContent();
        if (bodyPartContent instanceof MimeMultipart) {
          var multipartContent = (MimeMultipart)bodyPartContent;
          handleMultipart(multipartContent, "");

        } else if (bodyPartContent instanceof final MimeMessage msg) {
          // This is an attached message, we need it to pre-pend the headers
          Enumeration<String> headerLines = msg.getMatchingHeaderLines(new String[]{
                  "Subject", "Date", "From", "To", "CC"
          });
          var heads = new StringBuilder();

          // if we have headers (and we do)
          if (headerLines.hasMoreElements()) {
            heads.append("-----------------------------------------------------------------------\n");

            // for each line build the whole thing
            while (headerLines.hasMoreElements()) {
              String line = headerLines.nextElement();
              // Angle brackets in addresses are blanked so the header lines read as plain text.
              line = line.replace('<', ' ');
              line = line.replace('>', ' ');
              heads.append(line).append("\n");
            }
            heads.append("\n");
          }
          handleInnerMessage(msg, heads.toString());

          // Inner messages are created inside other emails as attachments
          // which should not be considered another email (but attachments/inners parts of a message)
          if (!this.insideInnerMessage)
            this.received.addMixedPart(bp);
        } else { // could be PDF, DOC, etc
          handleAttachment(bp, false, false);
        }
      }
    }
  }

  /**
   * Handles an inner message, adding all headers and text content to this email, but treats
   * and saves any attachments as belonging to this email.
   *
   * @param  message  The inner message
   * @param  headers  The message headers for the inner message
   * @throws IOException         Should an IO issue happens.
   * @throws MessagingException  If an error occurs with the API.
   */
  private void handleInnerMessage(MimeMessage message, String headers) throws IOException, MessagingException {
    // Saves and restores the flag so nested messages return to the outer state. The restore is
    // skipped if an exception escapes, which leaves the flag set.
    final boolean before = this.insideInnerMessage;
    this.insideInnerMessage = true;
    if (message.isMimeType(TEXT_MIME)) {
      String content = getTextContent(message);
      if (this.received.isReply())
        content = stripMessageFooter(content, this.received.getFooterStart());
      // Inner text is appended to the text contents but never becomes the main text part.
      this.received.addTextContent(headers+content);

    } else {
      Object messageContent = message.getContent();
      if (messageContent instanceof MimeMultipart) {
        var multipartContent = (MimeMultipart)messageContent;
        handleMultipart(multipartContent, headers);

      } else if (messageContent instanceof MimeMessage) {
        var msg = (MimeMessage)messageContent;
        Enumeration<String> headerLines = msg.getMatchingHeaderLines(new String[]{
            "Subject", "Date", "From", "To", "CC"});
        var heads = new StringBuilder();

        // if we have headers (and we do)
        if (headerLines.hasMoreElements()) {
          heads.append("-----------------------------------------------------------------------\n");

          // for each line build the whole thing
          while (headerLines.hasMoreElements()) {
            String line = headerLines.nextElement();
            line = line.replace('<', ' ');
            line = line.replace('>', ' ');
            heads.append(line).append("\n");
          }
          heads.append("\n");
        }
        handleInnerMessage(msg, heads.toString());
      } else { // could be PDF, DOC, etc
        handleAttachment(message, false, false);
      }
    }
    this.insideInnerMessage = before;
  }


  /**
   * This method will use the <code>part.getInputStream()</code>, content type and file name
   * to save the file to the attachment directory. If the attachment is an HTML file, its contents
   * will be added to the list of text contents.
   *
   * @param bp    The part which content is unknown
   * @param mainMessage <code>true</code> if the attachment being handled belongs to the main message
   * @throws MessagingException If the object returned by <code>part.getContent</code>
   *                            is not an <code>InputStream</code> or the part cannot be processed
   */
  private void handleAttachment(MimePart bp, boolean mainMessage, boolean related)
      throws MessagingException {
    try {
      handleAttachment(bp.getInputStream(), bp.getContentType(), bp.getSize(), bp.getFileName(),
              mainMessage, related);
    } catch (IOException ex) {
      throw new MessagingException("Could not load attachment:"+ex.getMessage());
    }
  }

  /**
   * This method will save the content of the body part into a file whose filename will
   * be the one returned by <code>getFileName()</code> or any other name if the filename is not set,
   * on the destination directory.
   *
   * <p>The method is in charge of creating the directory if necessary.
   *
   * @param  ins               The input stream of the attachment
   * @param  contentType       The content type of the attachment
   * @param  size              The size of the attachment
   * @param  originalFilename  The filename of the attachment
   * @param  mainMessage       <code>true</code> if the attachment being handled belongs to the main message
   * @param  related           <code>true</code> if the attachment being handled references by other content in the email (images).
   *
   * @throws MessagingException If the object returned by <code>part.getContent</code>
   *                            is not an <code>InputStream</code> or the part cannot be processed
   */
  private void handleAttachment(InputStream ins, @Nullable String contentType, int size, @Nullable String originalFilename, boolean mainMessage, boolean related)
      throws MessagingException {

    // don't handle attachments at all unless you are getting the main message (not for inner messages)
    if (!mainMessage && (this.ignoreAttachments || this.attachmentDir == null))
      return;

    // Do not process vCards for now (they seem to be attached to any email)
    if (originalFilename != null && originalFilename.toLowerCase().endsWith(".vcf")) {
      return;
    }
    // don't save related attachments to the ones embedded inside the HTML (related part) in case
    // they should be ignored by size
    if (related && this.ignoreAttachmentSize != null && this.ignoreAttachmentSize > size) {
      LOGGER.debug("Ignoring related attachment {} because base64 size {} is smaller than limit {}", originalFilename, size, this.ignoreAttachmentSize);
      return;
    }
    // filter out attachments which are bigger than the max size in settings
    if (size > this.maxAttachmentSize) {
    // could add a couple of bytes to the max attachment size, but should be ok since default is 33%
      LOGGER.warn("Ignoring attachment {} because size {} is bigger than limit {}", originalFilename, size, this.maxAttachmentSize);
      return;

    } else
      try {
        // to store the user title on in case an attachment could not be saved to another name
        StringBuilder userTitle = null;
        String loadedEncoding = null;
        byte[] loadedData = null;
        // Unnamed parts get a unique generated name. Only unnamed HTML parts have their bytes
        // buffered, so they can be both saved and turned into text.
        if (originalFilename == null) {
          originalFilename = "attachment-" + System.nanoTime();
          if (contentType != null) {
            contentType = contentType.toLowerCase();
            String parameters = "";
            int i = contentType.indexOf(";");
            if (i != -1) {
              // Keeps the bare type only, and keeps the parameters for the "charset=" lookup below.
              parameters = contentType.substring(i);
              contentType = contentType.substring(0, i).trim();
            }
            if (contentType.startsWith(HTML_MIME)) {
              i = parameters.indexOf("charset=");
              if (i != -1) {
                String charset = parameters.substring(i + "charset=".length());
                int end = charset.indexOf(';');
                if (end != -1)
                  charset = charset.substring(0, end);
                loadedEncoding = charset.replace("\"", "").trim();
              } else {
                loadedEncoding = "UTF-8";
              }
              loadedData = readBodyPartContent(ins);
            }
          }
        } else {
          // This is the original filename, we make it unique
          try {
            originalFilename = MimeUtility.decodeText(originalFilename);
          } catch (UnsupportedEncodingException ex) {
            LOGGER.warn("Unable to decode attachment filename {}", originalFilename);
            originalFilename = "attachment";
          }

          // Sanitises the name first, then probes the temp directory so a name the file system
          // rejects is changed one character at a time.
          String newfn = RuleUtils.replaceNonFilenameChars(originalFilename);
          newfn = findCorrectFileName(Settings.getContextPath() + "WEB-INF" + File.separator + "temp",
                  newfn);
          // if the name of attachment was changed from its original value (different chars), recorded it
          if (!originalFilename.equals(newfn))
            userTitle = new StringBuilder(originalFilename);

          originalFilename = newfn;
        }

        // If the file is only an inner part of the mixed, don't need to save it --
        // Assumption: no attachments are sent inside composites
        if (!mainMessage) {
          // mimetype that needs extension (usually these are bitmaps sent without proper extension)
          if (contentType != null && originalFilename.indexOf('.') == -1) {
            Enumeration<Object> e = Settings.keys(SettingsFile.MIME);
            String mimeExtension = null;
            if (e != null) {
              while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = Settings.get(SettingsFile.MIME, key);
                if (contentType.equalsIgnoreCase(value)) {
                  mimeExtension = key;
                  break;
                }
              }
            }
            if (mimeExtension != null)
              originalFilename = originalFilename + "." + mimeExtension;
          }
          // The extension check runs after any extension is added, so a forbidden type cannot slip
          // through just because it was sent without an extension.
          String extension = URIRule.getExtension(originalFilename).toLowerCase();
          if (extension.equals("psml")) {
            throw new FoundationException("PSML files can't be attached");
          } else if (RuleUtils.forbiddenAttachmentExtensions().contains(extension)) {
            throw new FoundationException("Files with extension ."
                + extension + " can't be attached as they may be harmful");
          } else {
            String basePath = Settings.getDocumentPath() + File.separator;
            File dir = new File(basePath + this.attachmentDir);
            if (!dir.exists() && !dir.mkdirs()) {
                LOGGER.warn("Directory {}{} could not be created.", basePath, this.attachmentDir);
              return;
            }

            File f = null;
            String uriPath = null;
            String siteprefix = GlobalSettings.getSitePrefix();
            String filename = originalFilename;
            String[] orig = URIRule.getFilename(originalFilename);
            // Tries "name.ext", then "name-1.ext", "name-2.ext" and so on. A name is accepted only
            // when no file exists and no URI with the same scheme, host, port and path is recorded
            // in the database.
            for (int j = 1; j < MAX_ATTACHMENT_INDEX; ++j) {
              f = new File(basePath + this.attachmentDir + filename);
              if (!f.exists()) {
                // don't save if another attachment with the same name (and path) is saved in the database already
                uriPath = RuleUtils.urlEncodeFilepath(siteprefix+"/"+this.attachmentDir.replace(File.separatorChar, '/')+filename);
                try {
                  if (DatabaseQuery.getURIBySchemeHostPortPath(this.database, this.scheme, this.host, this.port, uriPath) == null)
                    break;
                } catch (QueryFailedException e) {
                  LOGGER.error("Failed to save an email attachment: error when querying DB for existing URI with path {}", uriPath, e);
                  return;
                }
              }

              // finding an unused name
              filename = orig[0] +
                  '-' + j + orig[1];

              // Keeps the user-visible title in step with the numeric suffix, for example "Report
              // (1).pdf" becomes "Report (1).pdf-2".
              if (userTitle != null)
                userTitle.append("-").append(j);
            }
            assert(f != null);

            // If every index up to the maximum is taken, the loop ends with f still pointing at
            // the last existing candidate, and that file is overwritten.
            try (var outs = new FileOutputStream(f)) {
              if (loadedData != null)
                outs.write(loadedData);
              else
                readBodyPartContent(ins, outs);
            }

            // A rejected zip is deleted and gets no URI. It is not recorded, but the malware scan
            // below still runs on the now-missing file.
            if ("zip".equalsIgnoreCase(extension) && !MessageHandler.checkZip(f)) {
              deleteAndLogError(f, "malicious ZIP file", true);
              uriPath = null;  // mark uripath as null so we don't get other file settings, etc
            }

            // Scanning runs only when a scanner is configured and the global thread limit is
            // positive. A limit of 0, which is the default, turns scanning off entirely.
            if (this.malwareClient != null && this.maxMalwareThreads > 0) {
              String result = scan(f);
              if (result != null) {
                deleteAndLogError(f, "attachment containing malware", true);
                // should also delete any previous scanned attachments associated with this message
                for (File scannedFile : this.received.getScannedFiles()) {
                  deleteAndLogError(scannedFile, "attachment from rejected email", true);
                }
                // then throw an exception to warn the user that the email could not be accepted
                throw new IllegalArgumentException(result);

              } else { // no result means no error and no virus
                // then remember the file as having been scanned for this message (to delete later if needed)
                this.received.addScannedFile(f);
              }
            }

            // add the attachments
            if (uriPath != null)
              this.received.addAttachmentURI(uriPath, userTitle==null? null : userTitle.toString());
          }
        }
        // Runs whether or not the file was saved, so unnamed HTML parts always contribute text.
        // Inner messages add text but never replace the main mail parts.
        if (loadedData != null) {
          String html = new String(loadedData, loadedEncoding);
          if (this.received.shouldStripFooter()) {
            html = stripMessageFooterHTML(html, this.received.getFooterStart());
          }

          String xhtml = Emails.htmlToXHTML(html);
          String text = Emails.xhtmlToText(xhtml);

          this.received.addTextContent(text);
          if (!this.insideInnerMessage) {
            this.received.setTextMailPart(text);
            this.received.setXHTMLMailPart(xhtml);
          }
        }
        // Reached even when a filter such as the extension or directory check returned nothing,
        // but not after an early return.
        this.received.setHasAttachments();

      } catch (FoundationException ex) {
        throw new MessagingException(ex.getMessage());

      } catch (IOException ex) {
        LOGGER.warn("Failed to save an email attachment", ex);
      }
  }

  /**
   * Scans an attachment, and returns any errors (null if no errors).
   */
  private @Nullable String scan(File file) {
    // Increments first and then compares, so the counter is shared across all handlers in the JVM.
    // When the limit is exceeded the increment is undone here, and the finally block below is
    // never reached for that call.
    if (MessageHandler.malwareThreads.incrementAndGet() > this.maxMalwareThreads) {
      MessageHandler.malwareThreads.decrementAndGet();  // remove last increment
      LOGGER.error("Too many malware scanning email threads");
      return "Too many malware scanning threads, try again later";
    }
    try (InputStream is = new FileInputStream(file)) {
      ScanResult result = this.malwareClient.scan(is);
      if (!ScanResult.Status.OK.equals(result.getStatus())) {
        if (ScanResult.Status.VIRUS_FOUND.equals(result.getStatus())) {
          return "Malware "+result.getSignature()+" found in file " + file.getName();
        } else {
          LOGGER.error("Error scanning emailed file {}: {}", file.getName(), result.getOutput());
          return "Error scanning file " + file.getName();
        }
      }
    } catch (Exception ex) {
      LOGGER.error("Error scanning emailed file {}", file.getName(), ex);
      return "Malware scanning failed";
    } finally {
      // Balances the increment above on every path that got past the limit check, including scan
      // errors, so the shared counter cannot drift upward.
      MessageHandler.malwareThreads.decrementAndGet();
    }
    return null;
  }


  // Static utility methods

  /**
   * Verifies that the zip file is ok to extract.
   *
   */
  public static boolean checkZip(File zipFile) {
    ZipChecker checker = new ZipChecker(zipFile);
    checker.check();
    if (checker.hasError()) {
      LOGGER.warn("Ignoring malicious/invalid ZIP file: {}", checker.getError());
      return false;
    } else
      return true;
  }

  /**
   * Consumes an input stream and returns the byte contents as a ByteArrayOutputStream.
   *
   * @param  ins  The InputStream of the page
   * @return A byte array of the consumed input stream
   * @throws IOException If thrown while reading or saving data.
   */
  public static byte[] readBodyPartContent(InputStream ins) throws IOException {
    try (ByteArrayOutputStream outs = new ByteArrayOutputStream()) {
      readBodyPartContent(ins, outs);
      return outs.toByteArray();
    }
  }

  /**
   * Consumes an input stream sending its contents to the OutputStream provided.
   *
   * @param  ins  The InputStream of the page
   * @param  outs The stream where data will be written to
   * @throws IOException If thrown while reading or saving data.
   */
  public static void readBodyPartContent(@Nullable InputStream ins, OutputStream outs) throws IOException {
    if (ins == null)
      return;

    // Closes the caller's stream once it has been copied. A null stream writes nothing.
    try (InputStream in = ins) {
      in.transferTo(outs);
    }
  }

  /**
   * This method checks to see if the given filename already exists.
   * If so the method replaces a character of the filename with '_'.
   *
   * @param tempDir The temporary directory used to test for available filenames (it could be empty)
   * @param name  The given filename.
   *
   * @return The filename to save the attachment as.
   */
  private static String findCorrectFileName(String tempDir, String name) {
    File targetDir = new File(tempDir);
    // If the temporary directory exists already or cannot be created, keep the name as is
    if (!targetDir.mkdirs()) {
      return name;
    }

    File temp;
    File f = new File(tempDir, name);
    String filename = name;

    for (;;) {
      try {
        // createNewFile succeeding means the name is valid and free. The probe file is removed
        // straight away.
        if (f.createNewFile()) {
          deleteAndLogError(f, "file", true); // delete the temporary file we created
          break;
        }
      } catch (IOException ioe) {
        MessageHandler.LOGGER.warn("IO Error when creating new attachment file", ioe);
      }

      // if the File already exists
      // loop backwards through the filename checking for the existence of ever shorter filenames.
      for (int i = filename.length() - 1; i >= 0; --i) {
        // We do not check for fullstops or extensions here
        // We also do not check for the directory name (that is done elsewhere)
        // We do check that the filename is not simply extension
        // or numbers (e.g. just a serial number id)
        if (i == 0)
          filename = "_" + filename.substring(1);

        // get a temporary filename
        temp = new File(tempDir, filename.substring(0, i));
        try {
          if (temp.createNewFile()) {
            deleteAndLogError(temp, "temporary file", true);

            // edit the filename
            filename = filename.substring(0, i) + '_' + filename.substring(i + 1);
            break;
          }
        } catch (IOException ioe) {
          MessageHandler.LOGGER.warn("IO Error when creating new attachment file", ioe);
        }
      }
      // Uses the modified name in the temporary directory for the next createNewFile.
      f = new File(tempDir, filename);
    }

    return f.getName();
  }

  /**
   * Strips the footer out of the message.
   *
   * @param content         The content that may or may not contain the footer.
   * @param startTextToFind The starting text to look for in the footer.
   *
   * @return The message with the footer removed.
   */
  private static String stripMessageFooterHTML(String content, @Nullable String startTextToFind) {
    if (content == null || startTextToFind == null) return content;

    // Whitespace is collapsed before searching so footer markers split across lines still match.
    // The truncated output therefore keeps the collapsed whitespace.
    String oneline = content.replaceAll("\\s+", " ");
    int indexstart = indexOfText(oneline, startTextToFind);
    if (indexstart == -1)
      return content;
    else {
      String newContent = oneline.substring(0, indexstart);
      // Closes the elements still open at the cut point so the converter gets well-formed input,
      // then adds the notice.
      newContent += closingTags(newContent) + "<p>Go to the website to view the rest of this discussion."
          + "</p>";

      // verify we close body and html (may misuse HTML tags that mess closing partially)
      if (!newContent.contains("</body>"))   newContent += "</body>";
      if (!newContent.contains("</html>"))   newContent += "</html>";
      return newContent;
    }
  }

  /**
   * Looks at the last tag opening in the html doc, and creates the closing
   * tags that should close all tags that have not be closed in the supplied HTML.
   *
   * @param html The html code to process
   * @return All tags to be closed as Strings
   */
  private static String closingTags(String html) {
    int lastStart = html.lastIndexOf('<');

    // If there was no tag, we don't need any closing tag.
    if (lastStart == -1) return "";

    // skip all preceeding closing tags
    while (html.charAt(lastStart + 1) == '/') {
      lastStart = html.lastIndexOf('<', lastStart - 1);
      if (lastStart == -1) return "";
    }

    // We found the tag name
    // First we extract the whole string from '<' to the next closing '>'.
    String tagName = html.substring(lastStart + 1, html.indexOf('>', lastStart));

    // And we remove propertis to isolate the tag name
    // ASSUMPTION: ' ', '\n', '\r' and '\t' are the only possible white spaces
    String wsPattern = "\\s(.*)$"; // white spaces
    tagName = tagName.replaceAll(wsPattern, "");

    // br needs no closing tag, so the search continues on the text before it.
    if ("br".equals(tagName))
      return closingTags(html.substring(0, lastStart));

    // The last one was the body? no closing tags needed.
    if ("body".equals(tagName))
      return "";

    // search for any closing tags that match this tag.
    if (html.indexOf("</" + tagName + '>', lastStart) != -1)
      return "";

    // it is the start of a tag with no end! so we need a closing tag then a call to this again
    return "</" + tagName + '>' + closingTags(html.substring(0, lastStart));
  }

  /**
   * @param original the original string
   * @param toFind   the comma-separated list of text Strings that should be found
   *                 (if <code>null</code>, &#8220;-1&#8221; is returned)
   *
   * @return The smallest of the last indexes of the strings in <code>toFind</code> in the string <code>original</code>.
   *         &#8220;-1&#8221; will be returned if none of the strings in <code>toFind</code>
   *         could be found in <code>original</code>.
   */
  private static int indexOfText(@Nullable String original, @Nullable String toFind) {
    if (toFind == null || original == null) return -1;
    String[] textToFind = Strings.split(toFind, ',');
    int index = -1;
    for (String element : textToFind) {
      int thisIndex = original.lastIndexOf(element);
      // Uses the smallest of the last occurrences, so with several markers the cut is at the
      // earliest footer found. Example: markers at 40 and 25 cut at 25.
      if (thisIndex != -1 && (thisIndex < index || index == -1))
        index = thisIndex;
    }
    return index;
  }

  /**
   * Strips the footer out of the message.
   *
   * @param content         The content that may or may not contain the footer.
   * @param startTextToFind The starting text to look for in the footer.
   *
   * @return The message with the footer removed.
   */
  private static String stripMessageFooter(String content, @Nullable String startTextToFind) {
    int index = (content == null || startTextToFind == null)? -1 : indexOfText(content, startTextToFind);

    // If there was no text
    if (index == -1) {
      return content;
    } else {
      // otherwise remove the footer
      String newContent = content.substring(0, index);
      // append a simple text
      newContent += "> Go to the website to view the rest of this discussion.";
      return newContent;
    }
  }


  private static void deleteAndLogError(File f, String typeOfFile, boolean deleteOnExit) {
    // don't bother deleting if it doesn't exist
    if (!f.exists())
      return;
    try {
      Files.delete(f.toPath());

    } catch (IOException ex) {
      // When immediate deletion fails, the file is removed at JVM exit only if that was requested,
      // and the failure is always logged.
      if (deleteOnExit)
        f.deleteOnExit();
      LOGGER.warn("Unable to delete {} '{}' due to: {}", typeOfFile, f.getName(), ex.getMessage());
    }
  }

}
