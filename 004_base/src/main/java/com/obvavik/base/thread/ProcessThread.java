package com.obvavik.base.thread;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.db.model.Group;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A background job run by the {@link ProcessManager}, reporting its progress as stages.
 *
 * <p>Once a stage is finished (completed, failed or cancelled), later updates are ignored.
 */
public abstract class ProcessThread implements Runnable, UniversallyPrintable {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessThread.class);

  /**
   * The group ID of threads that are not linked to any group.
   */
  public static final Long NO_GROUP = Long.valueOf(-1L);

  private final String username;

  private volatile String name;

  private final Long groupId;

  private final String groupName;

  private volatile @Nullable String threadId = null;

  private volatile @Nullable ProcessLogger logger = null;

  private volatile ProcessStage stage;

  private volatile boolean cancelled = false;

  private volatile boolean error = false;

  private volatile long lastUpdated = System.currentTimeMillis();

  /**
   * @param username the user who started the process
   * @param name     the name of the process
   * @param group    the group of the process, <code>null</code> for none
   */
  protected ProcessThread(String username, String name, @Nullable Group group) {
    this(username, name, group == null ? NO_GROUP : group.getId(), group == null ? "" : group.getName());
  }

  /**
   * @param username  the user who started the process
   * @param name      the name of the process
   * @param groupId   the ID of the group of the process
   * @param groupName the name of the group of the process
   */
  protected ProcessThread(String username, String name, Long groupId, String groupName) {
    this.username = username;
    this.name = name;
    this.groupId = groupId;
    this.groupName = groupName;
    this.stage = new ProcessStage(this);
  }

  /**
   * Does the work of this process.
   */
  public abstract void process();

  /**
   * Runs the process and makes sure that it ends in a finished state.
   */
  @Override
  public final void run() {
    try {
      process();
    } catch (RuntimeException ex) {
      LOGGER.error("Process {} failed", this.name, ex);
      fail("Unexpected error: " + (ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
    } finally {
      if (!isFinished()) complete(this.stage.getMessage());
    }
  }

  /**
   * Asks the process to stop; it is marked as cancelled when it ends.
   */
  public void cancel() {
    this.cancelled = true;
    this.lastUpdated = System.currentTimeMillis();
  }

  /**
   * @return whether the process was asked to stop
   */
  public boolean wasCancelled() {
    return this.cancelled;
  }

  /**
   * @return whether the process had an error or failed
   */
  public boolean hasError() {
    return this.error;
  }

  /**
   * @return whether the process is completed, failed or cancelled
   */
  public boolean isFinished() {
    return this.stage.isFinished();
  }

  /**
   * @return when the status last changed (epoch milliseconds)
   */
  public long getLastUpdated() {
    return this.lastUpdated;
  }

  /**
   * Updates the status and logs the new stage.
   *
   * @param status  the new status
   * @param message the message, <code>null</code> to keep the current one
   */
  public void updateStatus(ProcessStage.Status status, @Nullable String message) {
    updateStatus(status, message, true);
  }

  /**
   * Updates the status.
   *
   * @param status  the new status
   * @param message the message, <code>null</code> to keep the current one
   * @param log     whether to log the new stage
   */
  public void updateStatus(ProcessStage.Status status, @Nullable String message, boolean log) {
    ProcessStage current = this.stage;
    if (current.isFinished()) return;
    ProcessStage next = new ProcessStage(this);
    next.setStatus(status);
    next.setMessage(message != null ? message : current.getMessage());
    if (status == ProcessStage.Status.ERROR || status == ProcessStage.Status.FAILED) this.error = true;
    this.stage = next;
    this.lastUpdated = System.currentTimeMillis();
    ProcessLogger processLogger = this.logger;
    if (log && processLogger != null) {
      switch (status) {
        case ERROR, FAILED -> processLogger.error(next);
        case WARNING, CANCELLED -> processLogger.warn(next);
        default -> processLogger.info(next);
      }
    }
  }

  /**
   * Ends the process as failed.
   *
   * @param message why it failed
   */
  public void fail(String message) {
    updateStatus(ProcessStage.Status.FAILED, message, true);
  }

  /**
   * Ends the process as completed, or as cancelled if it was asked to stop; does nothing if it
   * has already ended.
   *
   * @param message the final message
   */
  public void complete(@Nullable String message) {
    updateStatus(this.cancelled ? ProcessStage.Status.CANCELLED : ProcessStage.Status.COMPLETED, message, true);
  }

  /**
   * @return the ID given by the process manager; <code>null</code> until then
   */
  public @Nullable String getThreadID() {
    return this.threadId;
  }

  /**
   * Sets the ID and the logger, by the process manager.
   *
   * @param id     the thread ID
   * @param logger the process logger
   */
  public void setIDAndLogger(String id, ProcessLogger logger) {
    this.threadId = id;
    this.logger = logger;
  }

  /**
   * @return the user who started the process
   */
  public String getUsername() {
    return this.username;
  }

  /**
   * @return the name of the process
   */
  public String getName() {
    return this.name;
  }

  /**
   * @param name the new name of the process
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return the name of the group, empty if none
   */
  public String getGroup() {
    return this.groupName;
  }

  /**
   * @return the ID of the group, {@link #NO_GROUP} if none
   */
  public Long getGroupID() {
    return this.groupId;
  }

  /**
   * Writes this thread as XML.
   *
   * @param xml the XML writer
   *
   * @throws IOException if thrown by the writer
   */
  public void toXML(XMLWriter xml) throws IOException {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    ProcessStage current = this.stage;
    out.startObject("thread");
    if (this.threadId != null) out.field("id", this.threadId);
    out.field("name", this.name);
    out.field("username", this.username);
    if (!NO_GROUP.equals(this.groupId)) {
      out.field("groupid", this.groupId);
      out.field("group", this.groupName);
    }
    out.field("status", current.getStatus().name());
    out.optionalField("message", current.getMessage(), OutputPrinter.FieldOption.XML_ELEMENT);
    writeThreadElements(out);
    out.endObject();
  }

  /**
   * Writes the details specific to a kind of process, inside the thread object.
   *
   * @param out the printer
   */
  protected void writeThreadElements(OutputPrinter out) {
  }

}
