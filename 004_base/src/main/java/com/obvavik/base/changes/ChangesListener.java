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

import org.jspecify.annotations.Nullable;

/**
 * An interface allowing listeners to respond to changes in the database when using the changes listener.
 *
 * <p>All methods have a default no-op implementation,
 * allowing implementers to only use methods that are applicable to them.
 */
public interface ChangesListener {

  // Marks the start and end of a batch of changes
  /**
   * Called when a batch of changes starts.
   * @param db      database connection to use
   * @param batch   the batch
   */
  default void startBatch(Database db, ChangesBatch batch) { }

  /**
   * Called when a batch of changes completes.
   * @param db      database connection to use
   * @param batch   the batch
   */
  default void completeBatch(Database db, ChangesBatch batch) { }

  // Members

  /**
   * Called when a member is added to a group or project.
   * @param db          database connection to use
   * @param batch       the batch, may be <code>null</code>
   * @param membership  the membership
   */
  default void createMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership) { }

  /**
   * Called when a member of a group or project is modified.
   * @param db        database connection to use
   * @param batch     the batch, may be <code>null</code>
   * @param membership the membership
   */
  default void modifyMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership) { }

  /**
   * Called when a member is removed from a group or project.
   * @param db          database connection to use
   * @param batch       the batch, may be <code>null</code>
   * @param membershipid the membership ID
   * @param group       the group
   */
  default void deleteMembership(Database db, @Nullable ChangesBatch batch, Long membershipid, Group group) { }

  /**
   * Called when a member is added.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param member  the member
   */
  default void createMember(Database db, @Nullable ChangesBatch batch, Member member) { }

  /**
   * Called when a member is modified.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param member  the member
   */
  default void modifyMember(Database db, @Nullable ChangesBatch batch, Member member) { }

  /**
   * Called when a member is deleted.
   * @param db        database connection to use
   * @param batch     the batch, may be <code>null</code>
   * @param memberid  the member ID
   * @param username  the username
   * @param email     the email
   */
  default void deleteMember(Database db, @Nullable ChangesBatch batch, Long memberid, String username, String email) { }

  // Groups

  /**
   * Called when a group is created.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param group   the group
   */
  default void createGroup(Database db, @Nullable ChangesBatch batch, Group group) { }

  /**
   * Called when a group is modified.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param group   the group
   */
  default void modifyGroup(Database db, @Nullable ChangesBatch batch, Group group) { }

  /**
   * Called when group properties are modified.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param group   the group
   */
  default void modifyGroupProperties(Database db, @Nullable ChangesBatch batch, Group group) { }

  /**
   * Called when a group is renamed.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param group   the group
   * @param name    the name
   */
  default void renameGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) { }

  /**
   * Called when a group is archived.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param group   the group
   * @param name    the group name
   */
  default void archiveGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) { }

  /**
   * Called when a group is deleted.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param groupid the group ID
   * @param name    the group name
   */
  default void deleteGroup(Database db, @Nullable ChangesBatch batch, Long groupid, String name) { }

  // Projects

  /**
   * Called when a project is created.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param project the project
   */
  default void createProject(Database db, @Nullable ChangesBatch batch, Group project) { }

  /**
   * Called when a project is modified.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param project the project
   */
  default void modifyProject(Database db, @Nullable ChangesBatch batch, Group project) { }

  /**
   * Called when a project is renamed.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param project the project
   * @param name    the name
   */
  default void renameProject(Database db, @Nullable ChangesBatch batch, Group project, String name) { }

  /**
   * Called when a project is archived.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param project the project
   * @param name    the project name
   */
  default void archiveProject(Database db, @Nullable ChangesBatch batch, Group project, String name) { }

  /**
   * Called when a project is deleted.
   * @param db        database connection to use
   * @param batch     the batch, may be <code>null</code>
   * @param projectid the project ID
   * @param name      the project name
   */
  default void deleteProject(Database db, @Nullable ChangesBatch batch, Long projectid, String name) { }

  // Versions / Workflows / Comments

  /**
   * Called when a new URI version is added.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param uri     the URI
   * @param version the version
   * @param groups  groups
   */
  default void createVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) { }

  /**
   * Called when a URI version is archived.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param uri     the URI
   * @param version the version
   * @param groups  groups
   */
  default void archiveVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) { }

  /**
   * Called when a workflow is created.
   * @param db        database connection to use
   * @param batch     the batch, may be <code>null</code>
   * @param workflow  the workflow
   * @param groups    groups
   */
  default void createWorkflow(Database db, @Nullable ChangesBatch batch, XLink workflow, Collection<Group> groups) { }

  /**
   * Called when a workflow is deleted.
   * @param db          database connection to use
   * @param batch       the batch, may be <code>null</code>
   * @param rootxlinkid root xlink id
   * @param groups      groups
   */
  default void deleteWorkflow(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups) { }

  /**
   * Called when a task is modified.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param task    the task
   * @param groups  groups
   */
  default void taskUpdated(Database db, @Nullable ChangesBatch batch, XLink task, Collection<Group> groups) { }

  /**
   * Called when a task is modified.
   * @param db          database connection to use
   * @param batch       the batch, may be <code>null</code>
   * @param rootxlinkid root xlink id
   * @param groups      groups
   */
  default void taskUpdated(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups) { }

  /**
   * Called when a comment is created.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param comment the comment
   * @param groups  groups
   */
  default void createComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) { }

  /**
   * Called when a comment is modified.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param comment the comment
   * @param groups  groups
   */
  default void modifyComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) { }

  /**
   * Called when a comment is archived.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param comment the comment
   * @param groups  groups
   */
  default void archiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) { }

  /**
   * Called when a comment is unarchived.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param comment the comment
   * @param groups  groups
   */
  default void unarchiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) { }

  /**
   * Called when a comment is deleted.
   * @param db        database connection to use
   * @param batch     the batch, may be <code>null</code>
   * @param commentid the comment ID
   * @param groups    groups
   */
  default void deleteComment(Database db, @Nullable ChangesBatch batch, Long commentid, Collection<Group> groups) { }

  // URIs

  /**
   * Called when a URI is created.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param uri     the URI
   * @param groups  groups
   */
  default void createURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) { }

  /**
   * Called when a URI is modified.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param uri     the URI
   * @param groups  groups
   */
  default void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) { }

  /**
   * Called when a URI is archived.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param uri     the URI
   * @param groups  groups
   */
  default void archiveURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) { }

  /**
   * Called when a document is deleted.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param uriid   URI id
   * @param docid   document id
   * @param path    path
   * @param groups  groups
   */
  default void deleteDocument(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) { }

  /**
   * Called when a URL is deleted.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param uriid   URI id
   * @param docid   document id
   * @param path    path
   * @param groups  groups
   */
  default void deleteURL(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) { }

  /**
   * Called when a folder is deleted.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param uriid   URI id
   * @param docid   document id
   * @param path    path
   * @param groups  groups
   */
  default void deleteFolder(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) { }

  // Publications

  /**
   * Called when a publication is created.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param pub     the publication
   * @param added   added URIs
   */
  default void createPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added) { }

  /**
   * Called when a publication is updated.
   * @param db            database connection to use
   * @param batch         the batch, may be <code>null</code>
   * @param pub           the publication
   * @param added         added URIs
   * @param modified      modified URIs
   * @param removed       removed URIs
   * @param deletedUriids IDs of deleted URIs
   */
  default void modifyPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added, Collection<URI> modified, Collection<URI> removed, Collection<Long> deletedUriids) { }

  /**
   * Called when a publication is removed.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param pub     the publication
   * @param removed removed URIs
   */
  default void deletePublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> removed) { }

  // Group folders

  /**
   * Called when a group folder is created.
   * @param db        database connection to use
   * @param batch     the batch, may be <code>null</code>
   * @param groupfolder the group folder
   * @param groups    groups
   */
  default void createGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups) { }

  /**
   * Called when a group folder is modified.
   * @param db        database connection to use
   * @param batch     the batch, may be <code>null</code>
   * @param groupfolder the group folder
   * @param groups    groups
   */
  default void modifyGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups) { }

  /**
   * Called when a group folder is deleted.
   * @param db      database connection to use
   * @param batch   the batch, may be <code>null</code>
   * @param guriid  group URI id
   * @param path    path
   * @param groups  groups
   */
  default void deleteGroupfolder(Database db, @Nullable ChangesBatch batch, Long guriid, String path, Collection<Group> groups) { }
}
