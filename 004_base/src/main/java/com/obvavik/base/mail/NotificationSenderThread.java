package com.obvavik.base.mail;

import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.model.Group;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * A thread to send notification email to members.
 */
public final class NotificationSenderThread extends ProcessThread {

  /**
   * Sender.
   */
  private @Nullable EmailSender sender = null;


  /**
   * This is private; instances come from newInstance.
   */
  private NotificationSenderThread(String username, String name, @Nullable Group group) {
    super(username, name, group);
  }

  /**
   * @param sender the sender to set
   */
  public void setSender(EmailSender sender) {
    this.sender = sender.copy();
  }

  @Override
  public void process() {
    Database db = null;
    // finalMessage is set only after the database opens.
    String finalMessage = null;
    try {
      db = Database.open();
      finalMessage = "Email successfully sent";
    } catch (OpenDatabaseException ex) {
      // On open failure this returns from inside the first try, so the finally block below, with
      // complete and clearIfFinished, is never reached.
      fail("Fail to open database: "+ ex.getMessage());
      return;
    }

    // Send emails
    try {
      // setSender must have been called before the thread runs, because the sender is dereferenced
      // here.
      updateStatus(ProcessStage.Status.INPROGRESS, "Sending email to "+ this.sender.getRecipientTos().size() +" recipients");
      this.sender.sendImmediately(db);

      // Check if problem sending message
      Collection<String> unsent = this.sender.getUnsentAddresses();
      if (!unsent.isEmpty()) {
        StringBuilder msg = new StringBuilder();
        // For example, one address gives "...to 1 member: " and three give "...to 3 members: ",
        // followed by the comma-separated addresses.
        msg.append("Failed to send notification to ").append(unsent.size()).append(" member");
        msg.append(unsent.size() == 1? "" : "s").append(": ");
        boolean first = true;
        for (String email : unsent) {
          if (!first) msg.append(", ");
          msg.append(email);
          first = false;
        }
        updateStatus(ProcessStage.Status.WARNING, msg.toString());
        finalMessage = "Email sent with warnings";
      }
    } catch (EmailException ex) {
      // The finally block below still runs after this return.
      fail("Fail to send message: "+ ex.getMessage());
      return;
    } finally {
      // This runs after success, warnings and send failure alike. finalMessage holds the warning
      // text if any address went unsent.
      complete(finalMessage);
      // The process is cleared from the manager before the database is closed.
      ProcessManager.getInstance().clearIfFinished(getThreadID());
      db.close();
      db = null;
    }
  }

  /**
   * @param username The username
   * @param name The name of the process
   * @param group The group this process is associated with or <code>null</code> if not linking to any group
   *
   * @return a new instance
   */
  public static NotificationSenderThread newInstance(String username, String name, @Nullable Group group) {
    return new NotificationSenderThread(username, name, group);
  }

}
