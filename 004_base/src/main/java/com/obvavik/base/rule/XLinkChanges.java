package com.obvavik.base.rule;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * Collects the xlink changes made on a URI and sends the related notifications.
 *
 */
public class XLinkChanges {

  /**
   * Indicates the status of updating the xlink
   */
  public enum ChangeStatus {
    UNDEFINED,
    SUCCESS,
    ERROR
  }

  protected ChangeStatus status = ChangeStatus.UNDEFINED;
  protected @Nullable String statusMessage = null;

  /**
   * Async may be null; it is passed unchanged to the email calls.
   */
  protected URI       uri;
  protected @Nullable Boolean     async  = Boolean.FALSE;

  protected Collection<XLinkChange> changes = new ArrayList<>();

  public XLinkChanges(URI uri, @Nullable Boolean async) {
    this.uri  = uri;
    this.async = async;
  }

  public ChangeStatus getStatus() {
    return this.status;
  }

  public @Nullable String getStatusMessage() {
    return this.statusMessage;
  }

  /**
   * Adds a change to the xlink that will be committed once the transaction is complete.
   *
   * @param xl the xlink
   * @param changeType the type of change
   * @param notify the notification option
   */
  public void addXLinkChange(XLink xl, String changeType, Notify notify) {
    // Changes are only queued here; nothing is sent until process runs, and rollback works from
    // the same list.
    changes.add(new XLinkChange(xl, changeType, notify));
  }

  public void process(Database db) throws DatabaseException, EmailException {
    for (XLinkChange xlinkChange : changes) {
      // The type is matched by substring, so a type such as "status-added" sets the status flag.
      boolean statusChanged = xlinkChange.getType().contains("status");
      boolean modified = xlinkChange.getType().contains("modified");

      Notify notify = xlinkChange.getNotify();
      // No mail is sent when the change is silent, the date check fails or emails are disabled,
      // but status still becomes SUCCESS.
      if (notify != Notify.SILENT && AdminRule.checkDate() && !Emails.areDisabled()) {
        // this is in a moderated group so send out notification emails for approval

        if ("moderated".equals(xlinkChange.getType())) {
          Emails.sendAcceptComment(db, XLinkRule.getMainGroup(xlinkChange.getXLink()), xlinkChange.getXLink(), this.async);
          // With several changes, the last message written wins.
          this.statusMessage = "Comments submitted to moderator.";

        } else {
          XLink xl = xlinkChange.getXLink();
          boolean delayed = Emails.sendNewComment(db, xl, null, null,
            notify, statusChanged, modified, this.async);
          if (delayed) {
            this.statusMessage = "Due to the large number of recipients, delivery of notifications may take some time.";
          }
        }
      }
    }
    this.status = ChangeStatus.SUCCESS;
  }

  /**
   * Rolls back the changes: added xlinks are archived and archived xlinks are unarchived.
   * See {@link #process(Database)} method
   */
  public void rollback(Database db) {
    for (XLinkChange xLinkChange : changes) {
      XLink xl = xLinkChange.getXLink();
      // Added xlinks are undone by archiving them and archived ones by unarchiving; other types
      // are left as they are.
      if (xLinkChange.getType().startsWith("added") || xLinkChange.getType().startsWith("status-added")) {
        XLinkRule.archiveXLink(xl);
      } else if ("archived".equals(xLinkChange.getType())) {
        XLinkRule.unarchiveXLink(xl);
      }
    }
  }

}
