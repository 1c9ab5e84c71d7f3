package com.obvavik.comment;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.util.ArrayList;
import java.util.List;

/**
 * Services for the comments on URIs.
 */
public final class Comments {

  /** The XLinks on a URI (through its locators), cross-references excluded. */
  private static final String ON_URI = "SELECT lx.xlink_id FROM locator_for_xlink lx JOIN locator l ON l.id = lx.locator_id"
      + " WHERE l.uri_id = ? AND (lx.role IS NULL OR lx.role NOT LIKE 'xref%')";

  private Comments() {
  }

  /**
   * Reports every comment, task and workflow on the URI, replies included, as changed, so that
   * they are indexed again.
   *
   * @param db      the database
   * @param uri     the URI
   * @param changes the changes manager
   * @param batch   the batch of changes
   * @throws DatabaseException if the XLinks cannot be loaded
   */
  public static void indexCommentsTasksWorkflows(Database db, URI uri, ChangesManager changes, ChangesBatch batch)
      throws DatabaseException {
    // The same subquery appears twice, so the URI ID is bound twice, once per placeholder. Replies
    // are found through their parent, so a reply counts even without a locator on this URI.
    // Cross-reference roles are left out in both places.
    List<XLink> xlinks = db.select(XLink.TABLE, "SELECT x.* FROM xlink x WHERE x.id IN (" + ON_URI + ") OR x.id IN"
        + " (SELECT r.reply_id FROM xlink_reply r WHERE r.parent_id IN (" + ON_URI + ")) ORDER BY x.id", uri.getId(), uri.getId());
    for (XLink xl : xlinks) {
      List<Group> groups = new ArrayList<>();
      for (GroupForXLink gfx : xl.getGroupsForXLinkCol()) groups.add(gfx.getGroup());
      // Workflows and comments that have a status are reported as tasks. Other comments are
      // reported as comments. Any other XLink is skipped.
      if (XLinks.isWorkflow(xl) || (XLinks.isComment(xl) && xl.getStatus() != null)) {
        changes.taskUpdated(db, batch, xl, groups);
      } else if (XLinks.isComment(xl)) {
        changes.modifyComment(db, batch, xl, groups);
      }
    }
  }

}
