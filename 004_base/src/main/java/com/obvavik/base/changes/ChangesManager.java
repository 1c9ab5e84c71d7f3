package com.obvavik.base.changes;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The central bus of database change events: it forwards each event to every registered
 * {@link ChangesListener}, such as the publication update queue and the embedding listener.
 *
 * <p>A listener that fails is logged and does not stop the others or the caller.
 */
public final class ChangesManager implements ChangesListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(ChangesManager.class);

  private static final ChangesManager INSTANCE = new ChangesManager();

  private static final List<ChangesListener> LISTENERS = new CopyOnWriteArrayList<>();

  private ChangesManager() {
  }

  /** @return the single instance */
  public static ChangesManager getInstance() {
    return INSTANCE;
  }

  /** Adds a listener; a listener already registered is not added twice. */
  public static void registerListener(ChangesListener listener) {
    if (!LISTENERS.contains(listener)) LISTENERS.add(listener);
  }

  public static void deregisterListener(ChangesListener listener) {
    LISTENERS.remove(listener);
  }

  /** Reports a created URI outside any batch. */
  public void createURI(Database db, URI uri, Collection<Group> groups) {
    createURI(db, null, uri, groups);
  }

  /** Reports a created comment outside any batch. */
  public void createComment(Database db, XLink comment, Collection<Group> groups) {
    createComment(db, null, comment, groups);
  }

  @Override
  public void startBatch(Database db, ChangesBatch batch) {
    fire("startBatch", l -> l.startBatch(db, batch));
  }

  @Override
  public void completeBatch(Database db, ChangesBatch batch) {
    fire("completeBatch", l -> l.completeBatch(db, batch));
  }

  @Override
  public void createMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership) {
    fire("createMembership", l -> l.createMembership(db, batch, membership));
  }

  @Override
  public void modifyMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership) {
    fire("modifyMembership", l -> l.modifyMembership(db, batch, membership));
  }

  @Override
  public void deleteMembership(Database db, @Nullable ChangesBatch batch, Long membershipid, Group group) {
    fire("deleteMembership", l -> l.deleteMembership(db, batch, membershipid, group));
  }

  @Override
  public void createMember(Database db, @Nullable ChangesBatch batch, Member member) {
    fire("createMember", l -> l.createMember(db, batch, member));
  }

  @Override
  public void modifyMember(Database db, @Nullable ChangesBatch batch, Member member) {
    fire("modifyMember", l -> l.modifyMember(db, batch, member));
  }

  @Override
  public void deleteMember(Database db, @Nullable ChangesBatch batch, Long memberid, String username, String email) {
    fire("deleteMember", l -> l.deleteMember(db, batch, memberid, username, email));
  }

  @Override
  public void createGroup(Database db, @Nullable ChangesBatch batch, Group group) {
    fire("createGroup", l -> l.createGroup(db, batch, group));
  }

  @Override
  public void modifyGroup(Database db, @Nullable ChangesBatch batch, Group group) {
    fire("modifyGroup", l -> l.modifyGroup(db, batch, group));
  }

  @Override
  public void modifyGroupProperties(Database db, @Nullable ChangesBatch batch, Group group) {
    fire("modifyGroupProperties", l -> l.modifyGroupProperties(db, batch, group));
  }

  @Override
  public void renameGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) {
    fire("renameGroup", l -> l.renameGroup(db, batch, group, name));
  }

  @Override
  public void archiveGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) {
    fire("archiveGroup", l -> l.archiveGroup(db, batch, group, name));
  }

  @Override
  public void deleteGroup(Database db, @Nullable ChangesBatch batch, Long groupid, String name) {
    fire("deleteGroup", l -> l.deleteGroup(db, batch, groupid, name));
  }

  @Override
  public void createProject(Database db, @Nullable ChangesBatch batch, Group project) {
    fire("createProject", l -> l.createProject(db, batch, project));
  }

  @Override
  public void modifyProject(Database db, @Nullable ChangesBatch batch, Group project) {
    fire("modifyProject", l -> l.modifyProject(db, batch, project));
  }

  @Override
  public void renameProject(Database db, @Nullable ChangesBatch batch, Group project, String name) {
    fire("renameProject", l -> l.renameProject(db, batch, project, name));
  }

  @Override
  public void archiveProject(Database db, @Nullable ChangesBatch batch, Group project, String name) {
    fire("archiveProject", l -> l.archiveProject(db, batch, project, name));
  }

  @Override
  public void deleteProject(Database db, @Nullable ChangesBatch batch, Long projectid, String name) {
    fire("deleteProject", l -> l.deleteProject(db, batch, projectid, name));
  }

  @Override
  public void createVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
    fire("createVersion", l -> l.createVersion(db, batch, uri, version, groups));
  }

  @Override
  public void archiveVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
    fire("archiveVersion", l -> l.archiveVersion(db, batch, uri, version, groups));
  }

  @Override
  public void createWorkflow(Database db, @Nullable ChangesBatch batch, XLink workflow, Collection<Group> groups) {
    fire("createWorkflow", l -> l.createWorkflow(db, batch, workflow, groups));
  }

  @Override
  public void deleteWorkflow(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups) {
    fire("deleteWorkflow", l -> l.deleteWorkflow(db, batch, rootxlinkid, groups));
  }

  @Override
  public void taskUpdated(Database db, @Nullable ChangesBatch batch, XLink task, Collection<Group> groups) {
    fire("taskUpdated", l -> l.taskUpdated(db, batch, task, groups));
  }

  @Override
  public void taskUpdated(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups) {
    fire("taskUpdated", l -> l.taskUpdated(db, batch, rootxlinkid, groups));
  }

  @Override
  public void createComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    fire("createComment", l -> l.createComment(db, batch, comment, groups));
  }

  @Override
  public void modifyComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    fire("modifyComment", l -> l.modifyComment(db, batch, comment, groups));
  }

  @Override
  public void archiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    fire("archiveComment", l -> l.archiveComment(db, batch, comment, groups));
  }

  @Override
  public void unarchiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    fire("unarchiveComment", l -> l.unarchiveComment(db, batch, comment, groups));
  }

  @Override
  public void deleteComment(Database db, @Nullable ChangesBatch batch, Long commentid, Collection<Group> groups) {
    fire("deleteComment", l -> l.deleteComment(db, batch, commentid, groups));
  }

  @Override
  public void createURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    fire("createURI", l -> l.createURI(db, batch, uri, groups));
  }

  @Override
  public void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    fire("modifyURI", l -> l.modifyURI(db, batch, uri, groups));
  }

  @Override
  public void archiveURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    fire("archiveURI", l -> l.archiveURI(db, batch, uri, groups));
  }

  @Override
  public void deleteDocument(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    fire("deleteDocument", l -> l.deleteDocument(db, batch, uriid, docid, path, groups));
  }

  @Override
  public void deleteURL(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    fire("deleteURL", l -> l.deleteURL(db, batch, uriid, docid, path, groups));
  }

  @Override
  public void deleteFolder(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    fire("deleteFolder", l -> l.deleteFolder(db, batch, uriid, docid, path, groups));
  }

  @Override
  public void createPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added) {
    fire("createPublication", l -> l.createPublication(db, batch, pub, added));
  }

  @Override
  public void modifyPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added, Collection<URI> modified, Collection<URI> removed, Collection<Long> deletedUriids) {
    fire("modifyPublication", l -> l.modifyPublication(db, batch, pub, added, modified, removed, deletedUriids));
  }

  @Override
  public void deletePublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> removed) {
    fire("deletePublication", l -> l.deletePublication(db, batch, pub, removed));
  }

  @Override
  public void createGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups) {
    fire("createGroupfolder", l -> l.createGroupfolder(db, batch, groupfolder, groups));
  }

  @Override
  public void modifyGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups) {
    fire("modifyGroupfolder", l -> l.modifyGroupfolder(db, batch, groupfolder, groups));
  }

  @Override
  public void deleteGroupfolder(Database db, @Nullable ChangesBatch batch, Long guriid, String path, Collection<Group> groups) {
    fire("deleteGroupfolder", l -> l.deleteGroupfolder(db, batch, guriid, path, groups));
  }

  private static void fire(String event, Consumer<ChangesListener> call) {
    for (ChangesListener listener : LISTENERS) {
      try {
        call.accept(listener);
      } catch (RuntimeException ex) {
        LOGGER.error("Listener {} failed on {}", listener.getClass().getSimpleName(), event, ex);
      }
    }
  }
}
