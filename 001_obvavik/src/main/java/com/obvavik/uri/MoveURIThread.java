package com.obvavik.uri;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Moves URIs, with their files, into a destination folder; a folder moves with its content.
 *
 * <p>In archive mode a name already used in the destination gets a number ("report-1.psml");
 * otherwise such a URI is not moved and a warning is reported. Each moved URI gets a history
 * entry and is reported to the {@link ChangesManager}.
 */
public final class MoveURIThread extends ProcessThread {

  /** The number of URIs handled so far. */
  public volatile int currentProgress = 0;

  /** The number of URIs to move. */
  public volatile int totalUris = 0;

  private final boolean archive;

  private final @Nullable ProcessThread parent;

  /**
   * Insertion order is the order of the moves; adding an ID again replaces its new name without
   * counting it twice.
   */
  private final Map<Long, @Nullable String> uris = new LinkedHashMap<>();

  private List<String> commentGroups = List.of();

  private String scheme = "";

  private String host = "";

  private @Nullable Integer port = null;

  private String path = "";

  private boolean removeXRefs = false;

  private MoveURIThread(boolean archive, String username, Group group, @Nullable ProcessThread parent) {
    super(username, archive ? "Archive URIs" : "Move URIs", group);
    this.archive = archive;
    this.parent = parent;
  }

  /**
   * @param archive  whether the URIs are archived (names made unique in the destination)
   * @param username the member moving the URIs
   * @param group    the group of the process
   * @param parent   the process running this one, which also receives its status, or null
   * @return a new move
   */
  public static MoveURIThread newInstance(boolean archive, String username, Group group, @Nullable ProcessThread parent) {
    return new MoveURIThread(archive, username, group, parent);
  }

  /**
   * @param groupNames the groups in which the comments on the moved URIs must be visible
   */
  public void setCommentGroups(List<String> groupNames) {
    // Copied, so later changes to the caller's list have no effect.
    this.commentGroups = List.copyOf(groupNames);
  }

  /**
   * Sets the destination folder.
   *
   * @param scheme the scheme of the folder
   * @param host   the host name of the folder
   * @param port   the port of the folder
   * @param path   the (encoded) path of the folder, site prefix included
   */
  public void setDestinationDetails(String scheme, String host, @Nullable Integer port, String path) {
    this.scheme = scheme;
    this.host = host;
    this.port = port;
    // One trailing slash is dropped because freePath adds its own, so "/site/archive/" becomes
    // "/site/archive".
    this.path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
  }

  /**
   * @param remove whether to delete the cross-references between moved and other URIs
   */
  public void setRemoveXRefs(boolean remove) {
    this.removeXRefs = remove;
  }

  /**
   * @param uriId   the URI to move
   * @param newName its new file name, or null to keep it
   */
  public void addURIToMove(Long uriId, @Nullable String newName) {
    this.uris.put(uriId, newName);
    this.totalUris = this.uris.size();
  }

  /**
   * Runs the move in its own database transaction.
   */
  @Override
  public void process() {
    try (Database db = Database.open()) {
      // Work is committed after each URI in run, so an abort only undoes what happened since the
      // last commit.
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        run(db, tr);
        tr.commit();
        // The count includes unknown URIs, as well as URIs skipped with a warning.
        complete("Moved " + this.currentProgress + " of " + this.totalUris + " URIs");
      } catch (DatabaseException ex) {
        tr.abort();
        fail("Failed to move URIs: " + ex.getMessage());
      }
    } catch (OpenDatabaseException ex) {
      fail("Failed to open the database: " + ex.getMessage());
    }
  }

  /**
   * Moves the URIs in the caller's transaction, which is committed after each URI, once its file
   * has moved.
   *
   * @param db the database
   * @param tr the transaction, already begun
   * @throws DatabaseException if the destination is unknown or a URI cannot be moved
   */
  public void run(Database db, Transaction tr) throws DatabaseException {
    Host target = DatabaseQuery.getHostByName(db, this.host);
    if (target == null) throw new DatabaseException("Unknown destination host " + this.host);
    Member member = DatabaseQuery.getMemberByUsername(db, getUsername());
    if (member == null) throw new DatabaseException("Unknown member " + getUsername());
    List<Group> groups = new ArrayList<>();
    for (String name : this.commentGroups) {
      Group g = DatabaseQuery.getGroupByName(db, name);
      if (g != null) groups.add(g);
    }
    Set<Long> moved = new HashSet<>();
    for (Map.Entry<Long, @Nullable String> entry : this.uris.entrySet()) {
      // Cancellation is checked between URIs; URIs already moved stay moved and committed.
      if (wasCancelled() || (this.parent != null && this.parent.wasCancelled())) break;
      URI uri = DatabaseQuery.getURIById(db, entry.getKey());
      if (uri == null) {
        status(ProcessStage.Status.WARNING, "Unable to move URI " + entry.getKey() + ": unknown URI");
      } else {
        move(db, member, target, uri, entry.getValue(), groups, moved);
        // The commit follows the file move, so each URI whose file has moved is recorded before
        // the next one starts.
        tr.commitAndStart();
      }
      this.currentProgress++;
    }
    // Runs after all the moves, so a cross-reference between two moved URIs is kept.
    if (this.removeXRefs) removeXRefs(db, moved);
  }

  private void move(Database db, Member member, Host target, URI uri, @Nullable String newName, List<Group> groups,
      Set<Long> moved) throws DatabaseException {
    String from = uri.getPath();
    // A new name is URL-encoded to match the stored paths, while a kept name is taken from the
    // current path as it is.
    String name = newName != null ? RuleUtils.urlEncodeFilepath(newName) : from.substring(from.lastIndexOf('/') + 1);
    String to = freePath(db, name);
    // Outside archive mode a name that is taken skips only this URI; the run goes on.
    if (to == null) {
      status(ProcessStage.Status.WARNING, "Unable to move " + from + ": " + name + " already exists in " + this.path);
      return;
    }
    // The folder content is listed before any path changes, while it still matches the old folder
    // path.
    List<URI> content = uri.isFolder()
        ? DatabaseQuery.getURIsBySchemeHostPortSubpath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), from, true)
        : List.of();
    File source = new File(URIRule.getRealPath(from));
    // When there is no file on disk, only the database records move.
    if (source.exists()) {
      File destination = new File(URIRule.getRealPath(to));
      try {
        Files.createDirectories(destination.toPath().getParent());
        // An IOException here becomes a DatabaseException, which aborts the transaction back to
        // the last commit.
        Files.move(source.toPath(), destination.toPath());
      } catch (IOException ex) {
        throw new DatabaseException("Unable to move " + source + " to " + destination + ": " + ex.getMessage(), ex);
      }
    }
    relocate(db, member, target, uri, to, groups, moved);
    for (URI u : content) {
      // A child keeps its path below the folder: moving "/a/old" to "/b/old" sends
      // "/a/old/x/y.psml" to "/b/old/x/y.psml".
      relocate(db, member, target, u, to + u.getPath().substring(from.length()), groups, moved);
    }
    status(ProcessStage.Status.INPROGRESS, "Moved " + from + " to " + to);
  }

  private void relocate(Database db, Member member, Host target, URI uri, String to, List<Group> groups, Set<Long> moved)
      throws DatabaseException {
    // The old path is read before the setters change it, because the history entry needs it.
    String from = uri.getPath();
    uri.setScheme(this.scheme);
    uri.setHost(target);
    uri.setPort(this.port);
    uri.setPath(to);
    URIRule.updateGroupURIs(db, uri);
    URIRule.addURIHistoryXLink(uri, member, null, null, this.archive ? "archive" : "move", null, from, null, db);
    // Each comment on the URI is made visible to the requested groups that cannot see it yet, so
    // no group is added twice.
    for (XLink comment : db.select(XLink.TABLE, "SELECT x.* FROM xlink x WHERE x.content_role = 'Comment' AND x.id IN"
        + " (SELECT lx.xlink_id FROM locator_for_xlink lx JOIN locator l ON l.id = lx.locator_id WHERE l.uri_id = ?)",
        uri.getId())) {
      Set<Long> visible = new HashSet<>();
      for (GroupForXLink gfx : comment.getGroupsForXLinkCol()) visible.add(gfx.getGroup().getId());
      for (Group g : groups) {
        if (visible.contains(g.getId())) continue;
        GroupForXLink gfx = GroupForXLink.create(db);
        gfx.setGroup(g);
        comment.addGroupsForXLink(gfx);
      }
    }
    List<Group> uriGroups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
    if (this.archive) ChangesManager.getInstance().archiveURI(db, null, uri, uriGroups);
    else ChangesManager.getInstance().modifyURI(db, null, uri, uriGroups);
    // Recorded so that removeXRefs can tell moved ends from ends that did not move.
    moved.add(uri.getId());
  }

  /**
   * @return the destination path for the name, or null if it is taken (outside archive mode)
   */
  private @Nullable String freePath(Database db, String name) throws DatabaseException {
    // Checking dot > 0 means ".hidden" has no extension, and "report.psml" is tried as
    // "report-1.psml", then "report-2.psml", and so on.
    int dot = name.lastIndexOf('.');
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    String candidate = name;
    for (int i = 1; ; i++) {
      String to = this.path + '/' + candidate;
      boolean taken = DatabaseQuery.getURIBySchemeHostPortPath(db, this.scheme, this.host, this.port, to) != null
          || new File(URIRule.getRealPath(to)).exists();
      if (!taken) return to;
      // Outside archive mode only the original name is tried.
      if (!this.archive) return null;
      candidate = base + '-' + i + extension;
    }
  }

  /**
   * Deletes the cross-references that link a moved URI with a URI that did not move.
   */
  private void removeXRefs(Database db, Set<Long> moved) throws DatabaseException {
    // Links are collected first and deleted afterwards, so the loop reads no link it has already
    // deleted.
    Set<XLink> xrefs = new HashSet<>();
    for (Long id : moved) {
      xrefs.addAll(db.select(XLink.TABLE, "SELECT x.* FROM xlink x WHERE x.id IN (SELECT lx.xlink_id FROM locator_for_xlink lx"
          + " JOIN locator l ON l.id = lx.locator_id WHERE (lx.role = 'xref-link' OR lx.role LIKE 'xref-source%') AND l.uri_id = ?)",
          id));
    }
    int removed = 0;
    for (XLink xref : xrefs) {
      for (LocatorForXLink lfx : xref.getLocatorsForXLinkCol()) {
        URI end = lfx.getLocator().getURI();
        // One end that did not move is enough to delete the link; ends without a URI are ignored.
        if (end != null && !moved.contains(end.getId())) {
          xref.delete(db);
          removed++;
          break;
        }
      }
    }
    if (removed > 0) status(ProcessStage.Status.INPROGRESS, "Removed " + removed + " cross-references to moved URIs");
  }

  private void status(ProcessStage.Status status, String message) {
    updateStatus(status, message);
    // A parent process gets every status as well, so its own status shows the progress of the
    // move.
    if (this.parent != null) this.parent.updateStatus(status, message);
  }

}
