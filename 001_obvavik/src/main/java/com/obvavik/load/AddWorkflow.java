package com.obvavik.load;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Step 10 of a load: adds a workflow (status, priority, assignee, due date, description, labels)
 * to each loaded document, and notifies as asked.
 */
public final class AddWorkflow extends ProgressAction {

  private String status = "";

  private @Nullable String priority = null;

  /**
   * Null and 0 both mean no assignee.
   */
  private @Nullable Long assignTo = null;

  private @Nullable Date dueDate = null;

  private @Nullable String description = null;

  private String contentType = "text/plain";

  private String @Nullable [] labels = null;

  private Notify notification = Notify.NORMAL;

  /**
   * @param dad the loading thread
   */
  public AddWorkflow(LoadingThread dad) {
    super(dad);
  }

  /** @param status the workflow status */
  public void setStatus(String status) {
    this.status = status;
  }

  /** @param priority the priority, null to keep the current one */
  public void setPriority(@Nullable String priority) {
    this.priority = priority;
  }

  /** @param memberId the ID of the member to assign to, 0 for nobody */
  public void setAssignTo(long memberId) {
    this.assignTo = memberId;
  }

  /** @param due the due date, epoch 0 to clear it */
  public void setDueDate(Date due) {
    this.dueDate = due;
  }

  /** @param description the description of the workflow */
  public void setDescription(@Nullable String description) {
    this.description = description;
  }

  /** @param contentType the content type of the description */
  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /** @param labels the labels of the workflow */
  public void setLabels(String[] labels) {
    this.labels = labels;
  }

  /** @param notify how to notify the workflow */
  public void setNotification(Notify notify) {
    this.notification = notify;
  }

  @Override
  public String name() {
    return "Add workflow";
  }

  /**
   * Adds the workflow to each loaded document (folders are skipped) and records it for the index.
   *
   * @param files   the loaded files
   * @param indexer the index step, told of each workflow
   */
  public void addWorkflow(List<IncomingFile> files, Index indexer) {
    // Total counts every file, folders and skipped files included, so progress reads current of
    // total.
    this.total = files.size();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        Member author = DatabaseQuery.getMemberByUsername(db, this.parent.getUsername());
        Group group = DatabaseQuery.getGroupById(db, this.parent.getGroupID());
        // A missing author or group fails the whole step before any workflow is added.
        if (author == null || group == null) {
          this.parent.fail("Failed to add workflow: unknown user or group");
          return;
        }
        Member assignee = this.assignTo == null || this.assignTo == 0 ? null : DatabaseQuery.getMemberById(db, this.assignTo);
        for (IncomingFile file : files) {
          // Abort undoes only the open transaction. Workflows already committed by commitAndStart
          // stay.
          if (this.cancelled) {
            tr.abort();
            return;
          }
          // Counted before the skip, so skipped files still advance progress.
          this.current++;
          Long uriid = file.getUriID();
          URI uri = uriid == null ? null : DatabaseQuery.getURIById(db, uriid);
          if (uri == null || uri.isFolder()) continue;
          try {
            XLink xl = XLinkRule.createWorkflowXLink(db, uri, author, new Date(), this.status, this.priority,
                this.assignTo, assignee, this.dueDate, this.labels, this.description == null ? "" : this.description,
                this.contentType, false, group, true);
            // Each workflow is committed on its own before its notification, so a later failure or
            // cancel does not undo it.
            tr.commitAndStart();
            if (this.notification != Notify.SILENT)
              XLinkRule.sendWorkflowNotification(db, tr, uri, xl, this.notification, true);
            // The index step learns of the workflow only after it is committed.
            indexer.addWorkflow(uri.getId(), xl.getId());
          } catch (FoundationException ex) {
            // A FoundationException only warns and moves on to the next file. A DatabaseException
            // aborts and fails the whole step.
            this.parent.updateStatus(ProcessStage.Status.WARNING, "Failed to add workflow to " + file.getPath() + ": " + ex.getMessage());
          }
        }
        tr.commit();
      } catch (DatabaseException ex) {
        tr.abort();
        this.parent.fail("Failed to add workflow: " + ex.getMessage());
      }
    } catch (DatabaseException ex) {
      this.parent.fail("Failed to open the database: " + ex.getMessage());
    }
  }
}
