package com.obvavik.base.mail;

import com.obvavik.common.util.Strings;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The original source of the content from a receiving email.
 */
public final class MessageReceived {

  /**
   * Either part may stay null until complete(), which derives the missing one from the other.
   */
  private @Nullable String textMailPart = null;
  private @Nullable String xhtmlMailPart = null;
  /**
   * Alternative text parts are kept apart from textMailPart, and complete() does not read them.
   */
  private final List<String> textContents = new ArrayList<>();
  private final List<BodyPart> relatedParts = new ArrayList<>();
  private final List<BodyPart> mixedParts = new ArrayList<>();

  /**
   * The original parts.
   */
  private @Nullable MimeMultipart multipart = null;

  // Store the URIs of attachments passed
  private final Map<String, String> attachmentURIs = new HashMap<>();

  /**
   * Whether members should be notified
   */
  private boolean announce = false;

  /**
   * Whether files should be preserved or created in the asset directory.
   */
  private boolean preserve = false;

  /**
   * Whether the mail is a reply
   */
  private boolean reply = false;

  /**
   * Whether attached files were found
   */
  private boolean hasAttachments = false;

  /**
   * Whether the message footer should be stripped from the reply
   */
  private boolean stripFooter = true;

  /**
   * The start of the footer inserted in all emails
   */
  private @Nullable String footerStart = null;

  /**
   * The subject of the email to preserve
   */
  private @Nullable String preserveSubject = null;

  /**
   * List of files that were temporarily downloaded and were scanned for virus
   */
  private final List<File> scannedFiles = new ArrayList<>();

  /**
   * This starts with no multipart or subject. complete() fails until a text or XHTML part is set.
   */
  public MessageReceived() {}

  /**
   * The subject is stored as the subject to preserve, and multi may be null.
   */
  public MessageReceived(@Nullable MimeMultipart multi, String subject) {
    this.multipart = multi;
    this.preserveSubject = subject;
  }

  public void setAnnounce(boolean announce) {
    this.announce = announce;
  }

  public void setPreserve(boolean preserve) {
    this.preserve = preserve;
  }

  /**
   * @return whether the message should be sent to the subscribing members
   */
  public boolean isAnnounce() {
    return this.announce;
  }

  /**
   * @return whether the attached files should be preserved
   */
  public boolean isPreserve() {
    return this.preserve;
  }

  /**
   * @return whether the email is a reply to another mail
   */
  public boolean isReply() {
    return this.reply;
  }

  /**
   * Set whether this message is a reply to an existing original message
   * @param reply <code>true</code> to indicate this is a reply
   */
  public void setReply(boolean reply) {
    this.reply = reply;
  }

  /**
   * Set to true if the footer should be stripped out of the uploaded content
   * @param stripFooter <code>true</code> if the footer should be stripped
   */
  public void setStripFooter(boolean stripFooter) {
    this.stripFooter = stripFooter;
  }

  public void setFooterStart(String footerStart) {
    this.footerStart = footerStart;
  }

  /**
   * @return whether the email should be stripped of its footer
   */
  public boolean shouldStripFooter() {
    // Stripping applies only to replies, so the stripFooter flag on its own is not enough.
    return this.stripFooter && this.reply;
  }

  public @Nullable String getFooterStart() {
    return this.footerStart;
  }

  // Get the raw content of the mail

  /**
   * @return the raw multi-part content of the mail
   */
  public @Nullable MimeMultipart getMultipart() {
    return this.multipart;
  }

  /**
   * @return the subject to preserve
   */
  public @Nullable String getPreserveSubject() {
    return this.preserveSubject;
  }

  // Support for Multipart/alternative

  /**
   * Append an alternative part
   *
   * @param text The alternative text part
   */
  public void addTextContent(String text) {
    this.textContents.add(text);
  }

  /**
   * Set the text part
   *
   * @param textPart The text part
   */
  public void setTextMailPart(String textPart) {
    this.textMailPart = textPart;
  }

  /**
   * @return the list of text contents for the alternative parts
   */
  public Iterator<String> getTextContents() {
    // This iterates the live list, so a part added during iteration can break it.
    return this.textContents.iterator();
  }

  /**
   * Set the XHTML part
   *
   * @param xhtmlContent The XHTML content
   */
  public void setXHTMLMailPart(@Nullable String xhtmlContent) {
    // Null or empty content is ignored, which leaves any earlier XHTML part in place.
    if (!Strings.isEmpty(xhtmlContent))
      this.xhtmlMailPart = xhtmlContent;
  }

  /**
   * @return The original mail text part as it was received
   */
  public @Nullable String getTextMailPart() {
    return this.textMailPart;
  }

  /**
   * @return The original mail XHTML part.
   */
  public @Nullable String getXHTMLMailPart() {
    return this.xhtmlMailPart;
  }

  // Support for multipart/related

  /**
   * Append a part that can be referenced in the text/html.
   *
   * @param part The related part
   */
  public void addRelatedPart(BodyPart part) {
    this.relatedParts.add(part);
  }

  public boolean isRelatedMultipart() {
    return this.relatedParts.isEmpty() == false;
  }

  public Iterator<BodyPart> getRelatedParts() {
    return this.relatedParts.iterator();
  }

  public void addMixedPart(BodyPart part) {
    this.mixedParts.add(part);
  }

  public boolean isMixedMultipart() {
    return this.mixedParts.isEmpty() == false;
  }

  public Iterator<BodyPart> getMixedParts() {
    return this.mixedParts.iterator();
  }

  /**
   * This is a one-way flag and has no way to be cleared.
   */
  public void setHasAttachments() {
    this.hasAttachments = true;
  }

  public boolean hasAttachments() {
    return this.hasAttachments;
  }

  public void addAttachmentURI(String path, String userTitle) {
    // Entries are keyed by path, so adding the same path again replaces its user title.
    this.attachmentURIs.put(path, userTitle);
  }

  public Iterator<String> getAttachmentURIs() {
    // Order follows the HashMap, not the order in which paths were added.
    return this.attachmentURIs.keySet().iterator();
  }

  public String getAttachmentUserTitle(String path) {
    return this.attachmentURIs.get(path);
  }

  //  This must be called at the end
  public void complete() throws MessagingException {
    // At least one body part is required, otherwise the message is rejected.
    if (this.textMailPart == null && this.xhtmlMailPart == null) {
      throw new MessagingException("Email must have a Text part or an HTML part");
    }
    // Ensure XHTML and Text parts are set
    if (this.textMailPart == null) {
      // Text is derived from the XHTML when only XHTML was received.
      this.textMailPart = Emails.xhtmlToText(this.xhtmlMailPart);
    }
    if (this.xhtmlMailPart == null) {
      try {
        // Text is parsed as markdown. A parse failure surfaces as a MessagingException that keeps
        // the cause.
        this.xhtmlMailPart = Emails.textToXHTML(this.textMailPart);
      } catch (IOException ex) {
        throw new MessagingException("Unable to parse text as markdown: "+ ex.getMessage(), ex);
      }
    }
  }

  public List<File> getScannedFiles() {
    // This returns the live list, so callers see later additions and can modify it.
    return this.scannedFiles;
  }

  public void addScannedFile(File f) {
    this.scannedFiles.add(f);
  }
}
