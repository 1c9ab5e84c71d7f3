package com.obvavik.publisher.core;

import com.obvavik.common.UnforeseenException;
import com.obvavik.common.properties.Settings;
import com.obvavik.publisher.ant.AntLogMessage;
import com.obvavik.publisher.ant.AntLogMessage.MessageType;
import com.obvavik.publisher.ant.AntMessageListener;
import com.obvavik.publisher.ant.AntRunner;
import com.obvavik.publisher.exceptions.BuildCancelledException;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.jspecify.annotations.Nullable;
import com.obvavik.common.properties.GlobalSettings;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The model representing an object to be published via a Publish Thread.
 *
 */
public final class PublishThread implements Runnable {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PublishThread.class.getName());

  /**
   * The ID of the request
   */
  private final String id;

  /**
   * Log level for this thread, if one wasn't provided, use global setting.
   */
  private int logLevel = -1;

  /**
   * Whether to download the working directory after building.
   */
  private boolean downloadWorking = false;

  /**
   * The publish script.
   */
  private final File script;

  /**
   * The target to run.
   */
  private final String target;

  /**
   * The properties to pass to the Ant script.
   */
  private final Map<String, String> properties;

  /**
   * The log messages of the ant file.
   */
  private final Collection<AntLogMessage> messages = new ConcurrentLinkedQueue<>();;

  /**
   * Was cancelled?
   */
  private boolean cancel = false;

  /**
   * Last status.
   */
  private MessageType status;

  /**
   * Creates a new job.
   */
  public PublishThread(String id, File script, String target, Map<String, String> properties) {
    this.id = id;
    this.script = script;
    this.target = target;
    // A defensive copy, so the job's view of its properties is fixed at creation.
    this.properties = new HashMap<>(properties);

    // Initial status
    this.status = MessageType.INPROGRESS;
    // Starts with one in-progress message so an early poll already has something to show.
    this.messages.add(new AntLogMessage(MessageType.INPROGRESS, "Publish Job started", "0", "starting", false));
  }

  /**
   * Whether to download the working directory after building.
   *
   * @param download <code>true</code> to download working directory; <code>false</code> otherwise
   */
  public void setDownloadWorking(boolean download) {
    this.downloadWorking = download;
  }

  /**
   * Sets the log level.
   *
   * @param level The log level.
   */
  public void setLogLevel(int level) {
    this.logLevel = level;
  }

  /**
   * Sets the log level.
   *
   * @param level The log level.
   */
  @SuppressWarnings("unused")
  public void setLogLevel(@Nullable String level) {
    // A null level resets to -1, which makes getLogLevel use the global setting; an unknown name
    // leaves the current level unchanged.
    if (level == null) {
      this.logLevel = -1;
    } else if ("info".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_INFO;
    } else if ("debug".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_DEBUG;
    } else if ("verbose".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_VERBOSE;
    } else if ("warn".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_WARN;
    } else if ("error".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_ERR;
    }
  }

  /**
   * @return Whether this publish thread is finished.
   */
  public boolean isFinished() {
    // FAIL is never stored as a status; writeFail sets ERROR, which counts as finished.
    return MessageType.COMPLETE == this.status || MessageType.CANCEL == this.status
        || MessageType.ERROR == this.status;
  }

  /**
   * Set the cancelled flag for that thread to true.
   */
  public void cancel() {
    // Only raises the flag; CancelListener stops the build at the next Ant event.
    this.cancel = true;
  }

  /**
   * Indicates whether the publish was cancelled before it completed
   * 
   * @return <code>true</code> if the publish was cancelled / <code>false</code> otherwise.
   */
  public boolean wasCancelled() {
    return this.cancel;
  }

  @Override
  public void run() {

    // create the ant runner
    AntRunner runner = new AntRunner();
    // The level is resolved once here, so later calls to setLogLevel do not affect a build already
    // running.
    runner.addListener(new AntMessageListener(this, getLogLevel()));
    runner.addListener(new CancelListener(this));

    try {
      // initialise the ant runner
      runner.setProperties(this.properties, false);
      runner.init(this.script.getCanonicalPath(), null, null);

      // run the target
      runner.runTarget(this.target);
      // The working folder is zipped whatever the outcome, so partial output can be downloaded
      // after a failure or a cancel.
      downloadWorking();
      // A cancel that comes too late to raise BuildCancelledException is still reported as
      // cancelled.
      if (this.cancel) {
        writeCancel();
      } else {
        writeComplete();
      }
    } catch (BuildCancelledException e) {
      downloadWorking(); // if asked
      writeCancel();
    } catch (Throwable e) {
      downloadWorking(); // if asked
      // An error raised after a cancel request is treated as the cancel rather than as a failure.
      if (this.cancel) {
        writeCancel();
      } else {
        writeFail("An error occurred while running the Ant script: " + e.getMessage());
      }
      LOGGER.warn("Publish script failed", e);
    } finally {
      runner.destroy();
      runner = null;
    }

  }

  /**
   * @return Retrieve the current log level to use.
   */
  private int getLogLevel() {
    // Any non-negative explicit level takes precedence over the global logging.level setting.
    if (this.logLevel >= 0) {
      return this.logLevel;
    }

    String level = GlobalSettings.get("logging.level");
    if (level != null) {
      if ("debug".equalsIgnoreCase(level)) {
        return Project.MSG_DEBUG;
      } else if ("verbose".equalsIgnoreCase(level)) {
        return Project.MSG_VERBOSE;
      } else if ("info".equalsIgnoreCase(level)) {
        return Project.MSG_INFO;
      } else if ("warn".equalsIgnoreCase(level)) {
        return Project.MSG_WARN;
      } else if ("error".equalsIgnoreCase(level)) {
        return Project.MSG_ERR;
      }
    }

    // Used when neither an explicit level nor a recognised global value is set.
    return Project.MSG_INFO;
  }

  /**
   * @param message The Ant message
   */
  public void pushAntLogMessage(AntLogMessage message) {
    // Once finished, later Ant messages are dropped so nothing follows the final status message.
    if (!message.isEmpty() && !isFinished()) {
      // Only the newest in-progress message is kept, so a poll shows the current step, not every
      // earlier one.
      if (message.isType(MessageType.INPROGRESS)) {
        // remove any existing progress messages
        List<AntLogMessage> toRemove = new ArrayList<>();
        for (AntLogMessage logMessage : messages)
          if (logMessage.isType(MessageType.INPROGRESS))
            toRemove.add(logMessage);
        messages.removeAll(toRemove);
      }
      // add the new message
      messages.add(message);
    }
  }

  /**
   * Download the current state of the working directory if asked.
   */
  private void downloadWorking() {
    if (!this.downloadWorking)
      return;

    Path working = new File(properties.get("ps-working")).toPath();
    // Both values are concatenated as they are, so a missing property appears as "null" in the
    // path.
    String sessionPath = properties.get("ps-sessionfolder") + properties.get("ps-groupFolderNoPrefix") + "/ps-working.zip";
    File session = new File(Settings.getContextPath(), "/WEB-INF/state/publish/session/" + sessionPath);
    try (ZipOutputStream zout = new ZipOutputStream(FileUtils.openOutputStream(session))) {
      Files.walkFileTree(working, new SimpleFileVisitor<>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          // Entry names are relative to the working root, so the zip reproduces the folder layout.
          zout.putNextEntry(new ZipEntry(working.relativize(file).toString()));
          Files.copy(file, zout);
          zout.closeEntry();
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException ex) {
      // A zip failure is reported as a message but does not change the job status.
      messages.add(new AntLogMessage(MessageType.ERROR, "Unable to zip working folder: " + ex.getMessage()));
      return;
    }
    // write info message to the log
    messages.add(new AntLogMessage(MessageType.INFO, "<downloadWorkingLink>" + properties.get("ps-engineUrl") + "/session/" + sessionPath + "</downloadWorkingLink>", null, null, true));
  }

  /**
   * Writes 'Complete' to the thread's list of messages.
   */
  private void writeComplete() {
    // The status is set before the message is added, so a reader that sees the final message also
    // sees the finished status.
    this.status = MessageType.COMPLETE;
    this.messages.add(new AntLogMessage(MessageType.COMPLETE, "Publishing Complete"));
  }

  /**
   * Writes 'Cancelled' to the thread's list of messages.
   */
  private void writeCancel() {
    this.status = MessageType.CANCEL;
    this.messages.add(new AntLogMessage(MessageType.CANCEL, "Publishing Cancelled"));
  }

  /**
   * Writes 'Fail' to the thread's list of messages.
   * 
   * @param error The error message.
   */
  private void writeFail(String error) {
    this.status = MessageType.ERROR;
    this.messages.add(new AntLogMessage(MessageType.ERROR, error));
    // ERROR holds the detail and FAIL the summary; the stored status stays ERROR.
    this.messages.add(new AntLogMessage(MessageType.FAIL, "Publishing Failed"));
  }

  /**
   * Write the messages for this publish thread
   * 
   * @param xml the XML writer
   * @param peek whether to keep the delivered messages instead of removing them
   * 
   * @throws IOException If an I/O error occurs
   */
  public void getMessages(XMLWriter xml, boolean peek) throws IOException {
    xml.openElement("publish", true);
    xml.attribute("id", this.id);
    // open parameters
    xml.openElement("parameters");
    // create message
    for (Map.Entry<String, String> property : this.properties.entrySet()) {
      xml.openElement("param");
      xml.attribute("name", property.getKey());
      xml.attribute("value", property.getValue());
      xml.closeElement(); // param
    }
    // close parameters
    xml.closeElement();
    xml.element("status", this.status.toString());
    // This lock does not cover other writers, which add without it; the concurrent queue keeps
    // their additions from failing during the loop.
    synchronized (this.messages) {
      if (!this.messages.isEmpty()) {
        List<AntLogMessage> toRemove = new ArrayList<>();
        Iterator<AntLogMessage> msgs = this.messages.iterator();
        while (msgs.hasNext()) {
          AntLogMessage msg = msgs.next();
          // Publish message out
          msg.toXML(xml);
          // Without peek, every delivered message except the last is removed; the last stays but
          // is marked as logged.
          if (!peek) {
            // are there more message after this one?
            if (msgs.hasNext()) {
              // We don't remove the last message
              // Remove this one
              toRemove.add(msg);
            } else {
              // make sure this one is not delivered again if we get another
              // call
              // before the thread finishes
              msg.setLogged(true);
            }
          }
        }
        // Remove any message delivered
        this.messages.removeAll(toRemove);
      }
    }
    xml.closeElement(); // publish
  }

  /**
   * Write the messages for this publish thread
   *
   * @param peek whether to keep the delivered messages instead of removing them
   *
   * @return messages as XML
   */
  public String getMessages(boolean peek) {
    XMLStringWriter xsw = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      getMessages(xsw, peek);
    } catch (IOException ex) {
      // shouldn't happen for a string
      LOGGER.error("Failed to write log messages as XML", ex);
      // Writing to an in-memory string is not expected to raise I/O errors.
      throw new UnforeseenException(ex); // should not happen
    }
    return xsw.toString();
  }

  // Inner class
  private final static class CancelListener implements BuildListener {

    private final PublishThread parent;

    public CancelListener(PublishThread dad) {
      this.parent = dad;
    }

    @Override
    public void buildFinished(BuildEvent event) {
    }

    @Override
    public void buildStarted(BuildEvent event) {
    }

    @Override
    public void messageLogged(BuildEvent event) {
      // Throwing from any build event aborts the Ant run; run() catches this as a cancel.
      if (this.parent.wasCancelled())
        throw new BuildCancelledException();
    }

    @Override
    public void targetFinished(BuildEvent event) {
      if (this.parent.wasCancelled())
        throw new BuildCancelledException();
    }

    @Override
    public void targetStarted(BuildEvent event) {
      if (this.parent.wasCancelled())
        throw new BuildCancelledException();
    }

    @Override
    public void taskFinished(BuildEvent event) {
      if (this.parent.wasCancelled())
        throw new BuildCancelledException();
    }

    @Override
    public void taskStarted(BuildEvent event) {
      if (this.parent.wasCancelled())
        throw new BuildCancelledException();
    }
  }

}
