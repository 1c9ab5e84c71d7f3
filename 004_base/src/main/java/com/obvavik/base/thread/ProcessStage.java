package com.obvavik.base.thread;

import com.obvavik.base.logback.XLoggable;
import com.obvavik.common.xml.XMLUtils;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * A single stage of a thread.
 *
 * A stage output a report on progress (or error) for one step of a thread.
 */
public final class ProcessStage implements XLoggable {

  /**
   * Used to determine the status of the stage.
   */
  public enum Status {
    /**
     * Only CANCELLED, FAILED and COMPLETED count as finished. ERROR and WARNING do not.
     */
    INITIALISED
    , INPROGRESS
    , ERROR
    , WARNING
    , CANCELLED
    , COMPLETED
    , FAILED
  }

  /**
   * The Stage status.
   */
  private Status status = Status.INITIALISED;

  /**
   * Information about the stage.
   */
  private @Nullable String message = null;

  /**
   * The process thread that this stage belongs to.
   */
  private final ProcessThread thread;


  /**
   * Creates a new stage.
   *
   * @param dad The thread this stage belongs to.
   */
  public ProcessStage(ProcessThread dad) {
    this.thread = dad;
  }

  /**
   * Sets the status of this stage.
   *
   * @param s the stage status.
   */
  public void setStatus(Status s) {
    this.status = s;
  }

  public boolean isFinished() {
    return this.status.equals(Status.CANCELLED)
        || this.status.equals(Status.FAILED)
        || this.status.equals(Status.COMPLETED);
  }

  /**
   * Sets the message of this stage.
   *
   * @param m The message value.
   */
  public void setMessage(@Nullable String m) {
    this.message = m;
  }

  /**
   * @return the message.
   */
  public @Nullable String getMessage() {
    return this.message;
  }

  /**
   * @return the status of this stage.
   */
  public Status getStatus() {
    return this.status;
  }

  @Override
  public void toXMLLog(Appendable xml) throws IOException {
    xml.append("<thread");
    attribute(xml, "status", this.status.toString());

    // A message starting with "<threadid " is inserted unescaped as child markup. Any other
    // message is escaped into an attribute.
    if (this.message != null && this.message.startsWith("<threadid ")) {
      xml.append(">");
      xml.append(this.message);
      xml.append("</thread>");

    } else if (this.message != null) {
      attribute(xml, "message", this.message);
      xml.append(" />");

    } else xml.append(" />");
  }

  /**
   * The logging fields come from the owning thread.
   */
  @Override
  public @Nullable String getTicket() {
    return this.thread.getThreadID();
  }

  @Override
  public String getUser() {
    return this.thread.getUsername();
  }

  @Override
  public String getTitle() {
    return this.thread.getName();
  }

  @Override
  public Long getGroupID() {
    return this.thread.getGroupID();
  }

  @Override
  public String getGroup() {
    return this.thread.getGroup();
  }

  @Override
  public XLoggable.@Nullable TYPE getType() {
    // INITIALISED gives a start event and finished states give an end event. Every other status
    // has no type.
    if (this.status == Status.INITIALISED) {
      return XLoggable.TYPE.START;
    }
    if (isFinished()) {
      return XLoggable.TYPE.END;
    }
    return null;
  }


  /**
   * Expects name to be a static value (no escaping performed)
   */
  static void attribute(Appendable xml, String name, String value) throws IOException {
    // Produces, for example, ` status="COMPLETED"`. Only the value is escaped.
    xml.append(' ');
    xml.append(name).append('=').append('\"');
    xml.append(XMLUtils.escapeAttValue(value));
    xml.append('\"');
  }
}
