/*
 * Index turns uploaded URIs, workflow links, comment URIs and publication updates into change
 * events in one ChangesBatch, all written inside a single database transaction. Callers fill the
 * maps and lists through the add and set methods before run; run then handles every URI first and
 * every publication update second, counting finished items so print can report progress. The
 * cancel flag is checked before the batch starts, at the top of each item and before commit, and a
 * cancelled run aborts the transaction. A DatabaseException on one item becomes a warning on the
 * parent thread, while one escaping the loops fails the parent and aborts.
 */
package com.obvavik.load;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.comment.Comments;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Indexes newly uploaded content
 *
 */
public final class Index implements LoadingThreadAction {

  /**
   * Maps each URI id to true when the URI was created or false when it was modified; run uses the
   * flag to choose createURI or modifyURI.
   */
  private final Map<Long, Boolean> uriids = new HashMap<>();

  /**
   * Keyed by URI id; the value is the XLink id of a workflow indexed together with that URI.
   */
  private final Map<Long, Long> workflowids = new HashMap<>();

  /**
   * URIs whose comments, tasks and workflows are also indexed; the setter keeps the caller's set
   * rather than copying it.
   */
  private Set<Long> commentUris = new HashSet<>();

  private List<Register.PublicationUpdate> publicationUpdates = new ArrayList<>();

  /**
   * Counts URIs with an invalid id but not items that threw, so current can end below total: with
   * three URIs and one failure it ends at 2 of 3.
   */
  private int alreadyProcessed = 0;
  /**
   * Set by cancel and polled by run between items.
   */
  private boolean cancelled = false;

  private final ProcessThread parent;

  public Index(ProcessThread dad) {
    this.parent = dad;
  }

  /**
   * Null ids are ignored, and a second call for the same URI replaces its workflow id.
   */
  public void addWorkflow(final @Nullable Long uriid, final @Nullable Long workflowid) {
    if (uriid == null || workflowid == null) return;
    this.workflowids.put(uriid, workflowid);
  }

  /**
   * A later call for the same id overwrites its created flag.
   */
  public void addURI(final @Nullable Long uriid, boolean created) {
    if (uriid == null) return;
    this.uriids.put(uriid, created);
  }

  public void addURIs(final @Nullable Map<Long, Boolean> uids) {
    if (uids == null) return;
    this.uriids.putAll(uids);
  }

  public void setPublicationUpdates(final List<Register.PublicationUpdate> updates) {
    this.publicationUpdates = updates;
  }

  public void setCommentUris(final Set<Long> uriids) {
    this.commentUris = uriids;
  }

  @Override
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(final OutputPrinter out) {
    out.startObject("action");
    out.field("current", alreadyProcessed);
    // Total is URIs plus publication updates; workflows and comments indexed per URI add nothing
    // to it.
    out.field("total", this.uriids.size() + this.publicationUpdates.size());
    out.field("name", name(), OutputPrinter.FieldOption.XML_TEXT);
    out.endObject();
  }

  @Override
  public String name() {
    return "Index";
  }

  @Override
  public void cancel() {
    this.cancelled = true;
  }

  public void run() {
    ChangesManager changes = ChangesManager.getInstance();
    final String batchName = "Indexing "+uriids.size()+ " URIs modified by upload";
    ChangesBatch batch = new ChangesBatch(batchName);

    // The database is closed by try-with-resources, including on the early cancelled return.
    try (Database db = Database.open()){
      // Was it cancelled in the mean time?
      if (this.cancelled) return;

      // Start the batch
      changes.startBatch(db, batch);

      // One transaction for all items lets a cancel or failure discard the whole upload's indexing
      // at once.
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        for (Long uriid : this.uriids.keySet()) {
          if (this.cancelled) break;
          try {
            URI uri = DatabaseQuery.getURIById(db, uriid);
            if (uri == null) {
              this.parent.updateStatus(ProcessStage.Status.WARNING, "Failed to index URI: Invalid URI ID " + uriid);
              this.alreadyProcessed++;
              continue;
            }
            boolean external = URIs.isExternal(uri);

            // External URIs get no groups, so the workflow step below substitutes the parent
            // thread's group.
            Collection<Group> grps = external? Collections.emptyList():DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
            if (this.uriids.get(uriid)) {
              changes.createURI(db, batch, uri, grps);
            } else {
              changes.modifyURI(db, batch, uri, grps);
            }
            Long workflowid = this.workflowids.get(uri.getId());
            if (workflowid != null) {
              XLink xl = DatabaseQuery.getXLinkById(db, workflowid);
              if (xl != null) {
                if (external) {
                  //FIXME: We don't take into account trackers permissions. We assume the permissions
                  //of the workflow task is the same as the group the user logged into
                  grps = Collections.singleton(DatabaseQuery.getGroupById(db, this.parent.getGroupID()));
                }
                changes.createWorkflow(db, batch, xl, grps);
              }
            }
            if (this.commentUris.contains(uriid)) {
              Comments.indexCommentsTasksWorkflows(db, uri, changes, batch);
            }
            this.alreadyProcessed++;
            this.parent.updateStatus(ProcessStage.Status.INPROGRESS, "Indexed URI "+uriid);
          } catch (DatabaseException ex) {
            this.parent.updateStatus(ProcessStage.Status.WARNING, "Failed to index URI "+uriid+": "+ex.getMessage());
          }
        }
        for (Register.PublicationUpdate update : this.publicationUpdates) {
          if (this.cancelled) break;
          Publication pub = update.publication;
          try {
            // CREATED and DELETED pass no URIs, MODIFIED passes only the root URI, and MODIFIED_ID
            // creates the publication again with every URI found through its XLink.
            if (update.type == Register.UpdateType.CREATED) {
              changes.createPublication(db, batch, pub, Collections.emptyList());
            } else if (update.type == Register.UpdateType.DELETED) {
              changes.deletePublication(db, batch, pub, Collections.emptyList());
            } else if (update.type == Register.UpdateType.MODIFIED) {
              URI uri = DatabaseQuery.getURIById(db, pub.getRootURIId());
              if (uri == null) {
                this.parent.updateStatus(ProcessStage.Status.WARNING, "Failed to index publication: Invalid URI ID " + pub.getRootURIId());
              } else {
                changes.modifyPublication(db, batch, pub, Collections.emptyList(), Collections.singleton(uri), Collections.emptyList(), Collections.emptyList());
              }
            } else if (update.type == Register.UpdateType.MODIFIED_ID) {
              XLink pub_xlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
              Collection<URI> publicationURIs = DatabaseQuery.getURIsForPublication(db, pub_xlink);
              changes.createPublication(db, batch, pub, publicationURIs);
            }
            // Counted even when MODIFIED only warned about an invalid root URI.
            this.alreadyProcessed++;
            this.parent.updateStatus(ProcessStage.Status.INPROGRESS, "Indexed publication "+pub.getId());
          } catch (DatabaseException ex) {
            this.parent.updateStatus(ProcessStage.Status.WARNING, "Failed to index publication "+pub.getId()+": "+ex.getMessage());
          }
        }
        // Complete the batch
        changes.completeBatch(db, batch);

        // If it has been cancelled, then don't commit the data
        if (this.cancelled) {
          // The batch was already completed above, yet aborting here commits none of its changes.
          tr.abort();
          return;
        }

        // Otherwise finally commit all modifications
        tr.commit();
      } catch (DatabaseException ex) {
        // Aborting discards every item indexed so far, including the ones that succeeded.
        this.parent.fail("Failed to index : "+ex.getMessage());
        tr.abort();
      }
    }
    catch (OpenDatabaseException e) {
      this.parent.fail("Failed to open the database:"+e.getMessage());
    }

  }

}
