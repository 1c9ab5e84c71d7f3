package com.obvavik.load;

import com.obvavik.base.FoundationException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Step 12 of a load: emails the members of the group about the loaded documents, with the
 * warnings of the load. Nothing is sent unless a notify option other than "silent" was given:
 * "announce" emails every member, any other option the members with immediate notifications. The
 * labels are also the event labels of the loaded documents' history.
 */
public final class SendNotification implements LoadingThreadAction {

  private final LoadingThread parent;

  private @Nullable String subject = null;

  private @Nullable String message = null;

  private String @Nullable [] labels = null;

  private Notify notify = Notify.SILENT;

  private final List<String> warnings = new ArrayList<>();

  private @Nullable Long destination = null;

  /**
   * @param dad the loading thread
   */
  public SendNotification(LoadingThread dad) {
    this.parent = dad;
  }

  /** @param subject the subject of the email */
  public void setSubject(String subject) {
    this.subject = subject;
  }

  /** @param message the message of the email */
  public void setMessage(String message) {
    this.message = message;
  }

  /** @param labels the labels of the notification and of the loaded documents' history */
  public void setLabels(String[] labels) {
    this.labels = labels;
  }

  /** @return the labels, null if none */
  public String @Nullable [] getLabels() {
    return this.labels;
  }

  /** @param notify "silent", "minimal", "normal" or "announce" */
  public void setNotify(String notify) {
    this.notify = Notify.fromString(notify);
  }

  /** @param warning a warning of the load, added to the email */
  public void addWarning(@Nullable String warning) {
    if (warning != null) this.warnings.add(warning);
  }

  /** @param uriid the ID of the folder loaded into, if known */
  public void setDestinationFolderURIID(@Nullable Long uriid) {
    this.destination = uriid;
  }

  @Override
  public String name() {
    return "Send notification";
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    out.field("name", name(), OutputPrinter.FieldOption.XML_TEXT);
    out.endObject();
  }

  @Override
  public void cancel() {
    // sending is a single step
  }

  /**
   * Sends the notification about the loaded files; a failure is only a warning.
   *
   * @param files the loaded files
   */
  public void send(List<IncomingFile> files) {
    // Checked before the database is opened, so a silent load costs nothing.
    if (this.notify == Notify.SILENT) return;
    try (Database db = Database.open()) {
      Member author = DatabaseQuery.getMemberByUsername(db, this.parent.getUsername());
      Group group = DatabaseQuery.getGroupById(db, this.parent.getGroupID());
      // Without the member or the group there is no one to send as or to, and nothing is sent, not
      // even a warning.
      if (author == null || group == null) return;
      List<URI> uris = new ArrayList<>();
      for (IncomingFile file : files) {
        URI uri = file.getUriID() == null ? null : DatabaseQuery.getURIById(db, file.getUriID());
        // Only documents are listed and counted; folders and files that have no URI are left out.
        if (uri != null && !uri.isFolder()) uris.add(uri);
      }
      URI folder = this.destination == null ? null : DatabaseQuery.getURIById(db, this.destination);
      StringBuilder content = new StringBuilder(this.message == null ? "" : this.message);
      // The blank line is added only after a message, so with no message the content starts with
      // "Uploaded to".
      if (folder != null) content.append(content.isEmpty() ? "" : "\n\n").append("Uploaded to ").append(folder.getDecodedPath());
      // With warnings "a" and "b" this appends "\n\nWarnings:\n- a\n- b".
      if (!this.warnings.isEmpty()) content.append("\n\nWarnings:\n- ").append(String.join("\n- ", this.warnings));
      // The default title counts only the listed documents: "Uploaded 1 document", "Uploaded 3
      // documents", or "Uploaded 0 documents" when none is listed.
      String title = this.subject != null ? this.subject
          : "Uploaded " + uris.size() + " document" + (uris.size() == 1 ? "" : "s");
      // The ANNOUNCE flag selects every member of the group; any other option sends only to
      // members with immediate notifications.
      Emails.sendNewURI(db, author, title, content.toString(), "Upload", this.labels, uris, group,
          this.notify == Notify.ANNOUNCE, Boolean.TRUE);
    } catch (DatabaseException | FoundationException ex) {
      // A failure is only a warning on the thread and never fails the load.
      this.parent.updateStatus(ProcessStage.Status.WARNING, "Failed to send the notification: " + ex.getMessage());
    }
  }
}
