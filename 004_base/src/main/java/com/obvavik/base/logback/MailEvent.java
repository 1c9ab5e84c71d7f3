package com.obvavik.base.logback;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * An incoming or outgoing email, logged by the mail logger.
 */
public final class MailEvent implements XLoggable {

  private final boolean incoming;

  private final @Nullable String from;

  private final Collection<String> to;

  private final @Nullable String subject;

  private final @Nullable String message;

  private final @Nullable Throwable cause;

  private MailEvent(boolean incoming, @Nullable String from, Collection<String> to, @Nullable String subject,
      @Nullable String message, @Nullable Throwable cause) {
    this.incoming = incoming;
    this.from = from;
    this.to = to;
    this.subject = subject;
    this.message = message;
    this.cause = cause;
  }

  /**
   * An event for a received email.
   *
   * @param from       the sender
   * @param recipients the recipients
   * @param subject    the subject
   * @param message    what happened
   * @param cause      the error if any
   *
   * @return the event
   */
  public static MailEvent newIncoming(@Nullable String from, Set<String> recipients, @Nullable String subject,
      String message, @Nullable Throwable cause) {
    // The recipients are copied, so later changes to the set do not change the event; a null
    // recipient makes List.copyOf throw.
    return new MailEvent(true, from, List.copyOf(recipients), subject, message, cause);
  }

  /**
   * An event for an email sent successfully.
   *
   * @param from    the sender
   * @param to      the recipient
   * @param subject the subject
   *
   * @return the event
   */
  public static MailEvent newOutgoing(String from, @Nullable String to, @Nullable String subject) {
    // A missing recipient gives an empty list, which is written as to="".
    return new MailEvent(false, from, to == null ? List.of() : List.of(to), subject, "Sent", null);
  }

  /**
   * An event for an email that could not be sent.
   *
   * @param from    the sender
   * @param to      the recipient
   * @param subject the subject
   * @param message what happened
   * @param cause   the error
   *
   * @return the event
   */
  public static MailEvent newOutgoing(String from, @Nullable String to, @Nullable String subject, String message,
      Exception cause) {
    return new MailEvent(false, from, to == null ? List.of() : List.of(to), subject, message, cause);
  }

  @Override
  public void toXMLLog(Appendable xml) throws IOException {
    // Direction and recipients are always written; the sender and subject only when present.
    xml.append("<mail direction=\"").append(this.incoming ? "incoming" : "outgoing").append('"');
    if (this.from != null) xml.append(" from=\"").append(XLoggerAdaptor.escape(this.from)).append('"');
    // Several recipients are joined with commas and no spaces.
    xml.append(" to=\"").append(XLoggerAdaptor.escape(String.join(",", this.to))).append('"');
    if (this.subject != null) xml.append(" subject=\"").append(XLoggerAdaptor.escape(this.subject)).append('"');
    xml.append('>');
    if (this.message != null) xml.append("<message>").append(XLoggerAdaptor.escape(this.message)).append("</message>");
    if (this.cause != null) {
      xml.append("<error type=\"").append(this.cause.getClass().getName()).append("\">");
      // An exception without a message is written as "null".
      xml.append(XLoggerAdaptor.escape(String.valueOf(this.cause.getMessage()))).append("</error>");
    }
    xml.append("</mail>");
  }

  @Override
  public @Nullable String getTicket() {
    // Mail events have no ticket, group or type.
    return null;
  }

  @Override
  public String getUser() {
    // An empty string when there is no sender, as the interface expects a non-null user.
    return this.from != null ? this.from : "";
  }

  @Override
  public String getTitle() {
    return this.subject != null ? this.subject : "";
  }

  @Override
  public @Nullable Long getGroupID() {
    return null;
  }

  @Override
  public @Nullable String getGroup() {
    return null;
  }

  @Override
  public @Nullable TYPE getType() {
    return null;
  }

}
