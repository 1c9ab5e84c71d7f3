package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The finders of the data layer. Lists are new and mutable, ordered oldest first unless stated.
 *
 * <p>XLinks on a URI are the thread roots linked to its locators; their replies are linked to them
 * in {@code xlink_reply}, where a thread root also lists itself (replies here never include the
 * parent itself).
 */
public final class DatabaseQuery {

  /** Ids of the XLinks linked to a locator of a URI. */
  private static final String ON_URI = "SELECT lx.xlink_id FROM locator_for_xlink lx JOIN locator l ON l.id = lx.locator_id WHERE l.uri_id = ?";

  /** Ids of the groups of a URI, through its group URIs. */
  private static final String URI_GROUPS = "SELECT gg.group_id FROM group_uri_for_group gg"
      + " JOIN uri_group_uri ug ON ug.group_uri_id = gg.group_uri_id WHERE ug.uri_id = ?";

  /**
   * Uses the alias x for the xlink table and takes one parameter, the group id, at the point where
   * it is spliced in.
   */
  private static final String IN_GROUP = "x.id IN (SELECT gx.xlink_id FROM group_for_xlink gx WHERE gx.group_id = ?)";

  /**
   * Under NOT this is unknown when content_role is null, so excluding archived XLinks also drops
   * XLinks that have no content role.
   */
  private static final String ARCHIVED = "(x.content_role = 'Archive' OR x.content_role LIKE 'archive-%')";

  /**
   * Takes the parent id twice. The second copy drops the thread root, which lists itself in
   * xlink_reply, so a root is never returned as its own reply.
   */
  private static final String REPLIES = "SELECT x.* FROM xlink x WHERE x.id IN (SELECT r.reply_id FROM xlink_reply r WHERE r.parent_id = ?) AND x.id <> ?";

  /**
   * Only static finders; no instances.
   */
  private DatabaseQuery() {
  }

  // Groups --------------------------------------------------------------------------------------

  /** @return The "admin" group. */
  public static Group getAdminGroup(Database db) throws QueryFailedException {
    Group admin = getGroupByName(db, "admin");
    if (admin == null) throw new QueryFailedException("The admin group is missing");
    return admin;
  }

  public static @Nullable Group getGroupById(Database db, Long id) throws QueryFailedException {
    return db.find(Group.TABLE, id);
  }

  public static @Nullable Group getGroupByName(Database db, String name) throws QueryFailedException {
    return db.first(Group.TABLE, "SELECT * FROM grp WHERE name = ?", name);
  }

  /** @return The group of that name and those whose name starts with it and a dash; all for "". */
  public static List<Group> getGroupsByPrefix(Database db, String prefix) throws QueryFailedException {
    // Matches the exact name or the name plus a dash. For example, prefix "acme" compares
    // LEFT(name, 5) with "acme-", matching "acme-docs" but not "acmeco".
    if (prefix.isEmpty()) return db.select(Group.TABLE, "SELECT * FROM grp ORDER BY name");
    return db.select(Group.TABLE, "SELECT * FROM grp WHERE name = ? OR LEFT(name, ?) = ? ORDER BY name",
        prefix, prefix.length() + 1, prefix + "-");
  }

  /** @return The groups of the URI, through its group URIs. */
  public static List<Group> getGroupsByURIIdCol(Database db, Long uriId) throws QueryFailedException {
    return db.select(Group.TABLE, "SELECT g.* FROM grp g WHERE g.id IN (" + URI_GROUPS + ") ORDER BY g.id", uriId);
  }

  /** @return The groups of the XLinks (comments, xrefs) on the URI. */
  public static Set<Group> getGroupsByURIReverseXRefsComments(Database db, Long uriId) throws QueryFailedException {
    // The set keeps the id order and drops repeats by Group equality.
    return new LinkedHashSet<>(db.select(Group.TABLE, "SELECT g.* FROM grp g WHERE g.id IN (SELECT gx.group_id FROM"
        + " group_for_xlink gx WHERE gx.xlink_id IN (" + ON_URI + ")) ORDER BY g.id", uriId));
  }

  public static int getNumberGroupsByURIId(Database db, Long uriId) throws QueryFailedException {
    // DISTINCT is needed because a group reached through several group URIs would otherwise count
    // more than once.
    return (int) db.count("SELECT COUNT(DISTINCT gg.group_id) FROM (" + URI_GROUPS + ") gg", uriId);
  }

  /** @return The number of projects (flag 'f') that are not archived. */
  public static Long getNumberNonArchivedProjects(Database db) throws QueryFailedException {
    // A null flags value fails the LIKE, so groups without flags never count as projects.
    return db.count("SELECT COUNT(*) FROM grp WHERE flags LIKE '%f%' AND name NOT LIKE 'archive-%'");
  }

  /** @return The same number as {@link #getNumberNonArchivedProjects(Database)}. */
  public static Long getTotalNumberOfNonArchivedProjects(Database db) throws QueryFailedException {
    return getNumberNonArchivedProjects(db);
  }

  /** @return The number of groups that are neither projects nor personal ("member-…") groups. */
  public static Long getNumberNonMemberGroups(Database db) throws QueryFailedException {
    // The IS NULL test is needed because NOT LIKE on a null flags value would drop groups without
    // flags.
    return db.count("SELECT COUNT(*) FROM grp WHERE name NOT LIKE 'member-%' AND (flags IS NULL OR flags NOT LIKE '%f%')");
  }

  /** @return The same number as {@link #getNumberNonMemberGroups(Database)}. */
  public static Long getTotalNumberOfNonMemberGroups(Database db) throws QueryFailedException {
    return getNumberNonMemberGroups(db);
  }

  // Group URIs ----------------------------------------------------------------------------------

  public static @Nullable GroupURI getGroupURIById(Database db, Long id) throws QueryFailedException {
    return db.find(GroupURI.TABLE, id);
  }

  /** @return The group URI with exactly that scheme, host name, port and path. */
  public static @Nullable GroupURI getGroupURIBySchemeHostPortPath(Database db, String scheme, String hostName,
      @Nullable Integer port, String path) throws QueryFailedException {
    // PORT must stay the last condition, since port is the last parameter. COALESCE to -1 lets a
    // null port match a null column, and the CAST types a null parameter.
    return db.first(GroupURI.TABLE, "SELECT t.* FROM group_uri t JOIN host h ON h.id = t.host_id WHERE t.scheme = ?"
        + " AND h.name = ? AND t.path = ? AND " + PORT + " ORDER BY t.id", scheme, hostName, path, port);
  }

  /** @return The group URI of the group's general discussion (servlet prefix + "/com.obvavik.general/" + id + "/*"). */
  public static @Nullable GroupURI getGeneralDiscussionGroupURI(Database db, Group group) throws QueryFailedException {
    String path = GlobalSettings.getServletPrefix() + "/com.obvavik.general/" + group.getId() + "/*";
    return db.first(GroupURI.TABLE, "SELECT t.* FROM group_uri t WHERE LOWER(t.path) = LOWER(?) AND t.id IN"
        + " (SELECT group_uri_id FROM group_uri_for_group WHERE group_id = ?) ORDER BY t.id", path, group.getId());
  }

  /** @return The links to groups of all the group URIs of the URI. */
  public static List<GroupURIForGroup> getGroupURIForGroupsByURI(Database db, URI uri) throws QueryFailedException {
    return db.select(GroupURIForGroup.TABLE, "SELECT t.* FROM group_uri_for_group t WHERE t.group_uri_id IN"
        + " (SELECT group_uri_id FROM uri_group_uri WHERE uri_id = ?) ORDER BY t.id", uri.getId());
  }

  /** @return The group URIs of the URI that belong to the group. */
  public static List<GroupURI> getGroupURIsByURIGroup(Database db, URI uri, Group group) throws QueryFailedException {
    return db.select(GroupURI.TABLE, "SELECT t.* FROM group_uri t WHERE t.id IN (SELECT group_uri_id FROM uri_group_uri"
        + " WHERE uri_id = ?) AND t.id IN (SELECT group_uri_id FROM group_uri_for_group WHERE group_id = ?) ORDER BY t.id",
        uri.getId(), group.getId());
  }

  // Hosts ---------------------------------------------------------------------------------------

  public static @Nullable Host getHostById(Database db, Long id) throws QueryFailedException {
    return db.find(Host.TABLE, id);
  }

  public static @Nullable Host getHostByName(Database db, String name) throws QueryFailedException {
    return db.first(Host.TABLE, "SELECT * FROM host WHERE name = ?", name);
  }

  /** @return The host that has that alias, or null. */
  public static @Nullable Host getHostByAlias(Database db, String alias) throws QueryFailedException {
    return db.first(Host.TABLE, "SELECT h.* FROM host h JOIN host_alias a ON a.host_id = h.id WHERE a.name = ?", alias);
  }

  // URIs ----------------------------------------------------------------------------------------

  public static @Nullable URI getURIById(Database db, Long id) throws QueryFailedException {
    return db.find(URI.TABLE, id);
  }

  /** @return The URI with exactly that scheme, host name, port and (encoded) path. */
  public static @Nullable URI getURIBySchemeHostPortPath(Database db, String scheme, String hostName,
      @Nullable Integer port, String path) throws QueryFailedException {
    // Same layout as the group URI finder: the port parameter comes last to match the position of
    // PORT.
    return db.first(URI.TABLE, "SELECT t.* FROM uri t JOIN host h ON h.id = t.host_id WHERE t.scheme = ? AND h.name = ?"
        + " AND t.path = ? AND " + PORT + " ORDER BY t.id", scheme, hostName, path, port);
  }

  /** @return The URI with that scheme, host, port and path, ignoring the case of the path (internal URIs). */
  public static @Nullable URI getURIBySchemeHostIDPortPath(Database db, String scheme, Long hostId, int port, String path)
      throws QueryFailedException {
    // The path is compared ignoring case; the finder below compares it exactly.
    return db.first(URI.TABLE, "SELECT * FROM uri WHERE scheme = ? AND host_id = ? AND port = ? AND LOWER(path) = LOWER(?)"
        + " ORDER BY id", scheme, hostId, port, path);
  }

  /** @return The URI with that scheme, host, port and exact path (external URIs). */
  public static @Nullable URI getURIBySchemeHostIDPortPathCase(Database db, String scheme, Long hostId, int port, String path)
      throws QueryFailedException {
    return db.first(URI.TABLE, "SELECT * FROM uri WHERE scheme = ? AND host_id = ? AND port = ? AND path = ? ORDER BY id",
        scheme, hostId, port, path);
  }

  /** @return The URI of that host with that document ID (ignoring case). */
  public static @Nullable URI getUriByHostDocumentID(Database db, String hostName, String docid) throws QueryFailedException {
    return db.first(URI.TABLE, "SELECT t.* FROM uri t JOIN host h ON h.id = t.host_id WHERE h.name = ?"
        + " AND LOWER(t.doc_id) = LOWER(?) ORDER BY t.id", hostName, docid);
  }

  /**
   * @param includeFolders Whether folders are listed too.
   * @return The URIs under the folder path (path + "/…"), at any depth.
   */
  public static List<URI> getURIsBySchemeHostPortSubpath(Database db, String scheme, String hostName,
      @Nullable Integer port, String subpath, boolean includeFolders) throws QueryFailedException {
    // The trailing slash keeps "/docs" from matching "/docsx/a". For example, "/docs" becomes
    // "/docs/" with a length of 6. A URI with a null type still counts as a non-folder.
    String prefix = subpath.endsWith("/") ? subpath : subpath + "/";
    return db.select(URI.TABLE, "SELECT t.* FROM uri t JOIN host h ON h.id = t.host_id WHERE t.scheme = ? AND h.name = ?"
        + " AND LEFT(t.path, ?) = ? AND " + PORT + (includeFolders ? "" : " AND (t.type IS NULL OR t.type <> 'folder')")
        + " ORDER BY t.id", scheme, hostName, prefix.length(), prefix, port);
  }

  /** @return The PSML documents in the group URI. */
  public static List<URI> getURIsByGroupURIPSML(Database db, GroupURI guri) throws QueryFailedException {
    return db.select(URI.TABLE, "SELECT t.* FROM uri t WHERE t.type = 'application/vnd.obvavik.psml+xml' AND t.id IN"
        + " (SELECT uri_id FROM uri_group_uri WHERE group_uri_id = ?) ORDER BY t.id", guri.getId());
  }

  /**
   * @param includeArchived Whether archived XRefs count too.
   * @return The URIs whose documents hold XRefs to the URI, in any group.
   */
  public static List<URI> getURIsByURIXRefsAllGroups(Database db, URI uri, boolean includeArchived) throws QueryFailedException {
    // The URI id is passed twice, first to exclude the URI's own XRefs to itself and then as the
    // target. The archive filter applies to the XRef XLink x.
    return db.select(URI.TABLE, "SELECT u.* FROM uri u WHERE u.id <> ? AND u.id IN (SELECT l.uri_id FROM locator l"
        + " JOIN locator_for_xlink lx ON lx.locator_id = l.id WHERE lx.role LIKE 'xref-source%' AND lx.xlink_id IN"
        + " (SELECT tx.xlink_id FROM locator_for_xlink tx JOIN locator tl ON tl.id = tx.locator_id JOIN xlink x ON x.id = tx.xlink_id"
        + " WHERE tx.role = 'xref-link' AND tl.uri_id = ?" + (includeArchived ? "" : " AND NOT " + ARCHIVED) + "))"
        + " ORDER BY u.id", uri.getId(), uri.getId());
  }

  /** @return The URIs of the locators of the publication. */
  public static List<URI> getURIsForPublication(Database db, XLink publication) throws QueryFailedException {
    return db.select(URI.TABLE, "SELECT u.* FROM uri u WHERE u.id IN (SELECT l.uri_id FROM locator l JOIN locator_publication lp"
        + " ON lp.locator_id = l.id WHERE lp.xlink_id = ?) ORDER BY u.id", publication.getId());
  }

  // Members -------------------------------------------------------------------------------------

  public static @Nullable Member getMemberById(Database db, Long id) throws QueryFailedException {
    return db.find(Member.TABLE, id);
  }

  public static @Nullable Member getMemberByUsername(Database db, String username) throws QueryFailedException {
    return db.first(Member.TABLE, "SELECT * FROM member WHERE username = ?", username);
  }

  /** @return The (first) member with that e-mail address, ignoring case. */
  public static @Nullable Member getMemberByEmail(Database db, String email) throws QueryFailedException {
    // When several members share the address, the lowest id wins.
    return db.first(Member.TABLE, "SELECT * FROM member WHERE LOWER(email) = LOWER(?) ORDER BY id", email);
  }

  public static @Nullable MemberForGroup getMemberForGroupByGroupIdMemberId(Database db, Long groupId, Long memberId)
      throws QueryFailedException {
    return db.first(MemberForGroup.TABLE, "SELECT * FROM member_for_group WHERE group_id = ? AND member_id = ?", groupId, memberId);
  }

  /** @return All the memberships of the group. */
  public static List<MemberForGroup> getMemberForGroupsByGroupId(Database db, Long groupId) throws QueryFailedException {
    return db.select(MemberForGroup.TABLE, "SELECT * FROM member_for_group WHERE group_id = ? ORDER BY id", groupId);
  }

  /** @return The members of the group. */
  public static List<Member> getMembersByGroupId(Database db, Long groupId) throws QueryFailedException {
    return members(db, "", groupId);
  }

  /** @return The members of the group with that notification ("Immediate", …). */
  public static List<Member> getMembersByGroupIdNotification(Database db, Long groupId, String notification)
      throws QueryFailedException {
    return members(db, " AND mg.notification = ?", groupId, notification);
  }

  /** @return The approvers of the group (editor flag 'a'). */
  public static List<Member> getMembersByGroupIdApprover(Database db, Long groupId) throws QueryFailedException {
    return members(db, " AND mg.editor_flags LIKE '%a%'", groupId);
  }

  /**
   * The params must start with the group id, followed by the parameters of the condition in order.
   */
  private static List<Member> members(Database db, String condition, Object... params) throws QueryFailedException {
    return db.select(Member.TABLE, "SELECT m.* FROM member m WHERE m.id IN (SELECT mg.member_id FROM member_for_group mg"
        + " WHERE mg.group_id = ?" + condition + ") ORDER BY m.id", params);
  }

  /** @return The first membership of the group with the manager flag 'e', or null. */
  public static @Nullable MemberForGroup getModeratorByGroupId(Database db, Long groupId) throws QueryFailedException {
    // Several memberships may carry 'e'; the lowest id wins.
    return db.first(MemberForGroup.TABLE, "SELECT * FROM member_for_group WHERE group_id = ? AND editor_flags LIKE '%e%'"
        + " ORDER BY id", groupId);
  }

  /** @return The member's answers to the details form of groups of that owner. */
  public static @Nullable MemberGroupDetails getMemberGroupDetailsByMemberIdOwnerForm(Database db, Long memberId,
      @Nullable String owner, @Nullable String detailsForm) throws QueryFailedException {
    // IS NOT DISTINCT FROM lets a null owner or form match a null column, which plain = would not.
    return db.first(MemberGroupDetails.TABLE, "SELECT * FROM member_group_details WHERE member_id = ?"
        + " AND owner IS NOT DISTINCT FROM ? AND form IS NOT DISTINCT FROM ? ORDER BY id", memberId, owner, detailsForm);
  }

  public static Long getTotalNumberOfMembers(Database db) throws QueryFailedException {
    return db.count("SELECT COUNT(*) FROM member");
  }

  // XLinks --------------------------------------------------------------------------------------

  public static @Nullable XLink getXLinkById(Database db, Long id) throws QueryFailedException {
    return db.find(XLink.TABLE, id);
  }

  /**
   * @return The latest URI properties entry (the root or a "uri-properties" reply of it) before that
   *         reply, or the latest one if the id is null.
   */
  public static @Nullable XLink getXLinkByLastReplyBefore(Database db, XLink root, @Nullable Long beforeXLinkId)
      throws QueryFailedException {
    // AND binds tighter than OR, so the root always qualifies whatever its role, and replies
    // qualify only as 'uri-properties'. Long.MAX_VALUE lifts the bound when no id is given, and
    // DESC puts the latest first.
    return db.first(XLink.TABLE, "SELECT x.* FROM xlink x WHERE (x.id = ? OR x.id IN (SELECT reply_id FROM xlink_reply"
        + " WHERE parent_id = ?) AND x.content_role = 'uri-properties') AND x.id < ? ORDER BY x.id DESC",
        root.getId(), root.getId(), beforeXLinkId != null ? beforeXLinkId : Long.MAX_VALUE);
  }

  /** @return The latest structure of the URI in the group dated up to then (null for now), except new ones. */
  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, Group group, @Nullable Date at) throws QueryFailedException {
    return getXLinkURIStructure(db, uri, group, at, false);
  }

  /** @return The latest structure of the URI in the group dated up to then (null for now); new ones if asked. */
  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, Group group, @Nullable Date at, boolean includeNew)
      throws QueryFailedException {
    // The CAST lets a null date type-check, and a null date lifts the bound; `at` is passed twice
    // for this. A null status counts as not new. On equal dates the higher id comes first.
    return db.first(XLink.TABLE, "SELECT x.* FROM xlink x WHERE x.content_role = 'Documentation-Structure' AND x.id IN"
        + " (SELECT lx.xlink_id FROM locator_for_xlink lx JOIN locator l ON l.id = lx.locator_id WHERE l.uri_id = ?"
        + " AND l.fragment = 'default') AND " + IN_GROUP + " AND (CAST(? AS TIMESTAMP) IS NULL OR x.date <= ?)"
        + (includeNew ? "" : " AND (x.status IS NULL OR x.status <> 'Documentation-New')") + " ORDER BY x.date DESC, x.id DESC",
        uri.getId(), group.getId(), at, at);
  }

  /** @return The workflow thread roots of the URI (workflows, and releases with a status), oldest first. */
  public static List<XLink> getXLinksByURIRootWorkflowAllGroups(Database db, URI uri) throws QueryFailedException {
    // AND binds tighter than OR, so workflows count whatever their status, and releases count only
    // with a non-null status.
    return db.select(XLink.TABLE, "SELECT x.* FROM xlink x WHERE x.id IN (" + ON_URI + ") AND (x.content_role IN"
        + " ('Workflow', 'archive-Workflow') OR x.content_role IN ('Documentation-Release', 'archive-Documentation-Release')"
        + " AND x.status IS NOT NULL) ORDER BY x.id", uri.getId());
  }

  /**
   * @param page     The page, from 1.
   * @param pagesize The size of a page, 0 or less for all.
   * @param oneExtra Whether to load one more release, to tell if there are more.
   * @return The releases of the URI that are thread roots, newest first.
   */
  public static List<XLink> getXLinksByURIRootReleaseAllGroups(Database db, URI uri, int page, int pagesize, boolean oneExtra)
      throws QueryFailedException {
    String sql = "SELECT x.* FROM xlink x WHERE x.id IN (" + ON_URI + ") AND x.content_role IN"
        + " ('Documentation-Release', 'archive-Documentation-Release') ORDER BY x.id DESC";
    // With a size of 0 or less, page and oneExtra are ignored and every release is returned.
    if (pagesize <= 0) return db.select(XLink.TABLE, sql, uri.getId());
    // A page below 1 is read as 1. The offset is computed in long so page * size cannot overflow
    // int. For example, page 3 with size 20 and oneExtra gives LIMIT 21 OFFSET 40.
    return db.select(XLink.TABLE, sql + " LIMIT ? OFFSET ?", uri.getId(), oneExtra ? pagesize + 1 : pagesize,
        (long) Math.max(page - 1, 0) * pagesize);
  }

  /** @return The releases of the URI (thread roots and replies) dated from then. */
  public static List<XLink> getReleaseXLinksByDateAllGroups(Database db, URI uri, Date date) throws QueryFailedException {
    // The date bound is inclusive. The URI id is passed twice, once for each ON_URI.
    return db.select(XLink.TABLE, "SELECT x.* FROM xlink x WHERE x.content_role = 'Documentation-Release' AND x.date >= ?"
        + " AND (x.id IN (" + ON_URI + ") OR x.id IN (SELECT r.reply_id FROM xlink_reply r WHERE r.parent_id IN (" + ON_URI
        + "))) ORDER BY x.date, x.id", date, uri.getId(), uri.getId());
  }

  /** @return The history of the URI: its root XLink and its "uri-properties" replies, by date. */
  public static List<XLink> getXLinksByURIModification(Database db, Long uriId, boolean ascending) throws QueryFailedException {
    String order = ascending ? "" : " DESC";
    // Joining uri on the parameter exposes u.xlink_id as the root. By precedence the root is kept
    // whatever its role. The direction applies to both date and id.
    return db.select(XLink.TABLE, "SELECT x.* FROM xlink x JOIN uri u ON u.id = ? WHERE x.id = u.xlink_id OR x.id IN"
        + " (SELECT reply_id FROM xlink_reply WHERE parent_id = u.xlink_id) AND x.content_role = 'uri-properties'"
        + " ORDER BY x.date" + order + ", x.id" + order, uriId);
  }

  /** @return The ids of the edits of the fragment in the group, oldest first. */
  public static List<Long> getXLinkIDsByURIGroupEditsFragment(Database db, URI uri, Group group, String fragment)
      throws QueryFailedException {
    List<Long> ids = new ArrayList<>();
    // Ids are read as Number, so any integer type from the driver converts.
    for (Object id : db.column("SELECT x.id FROM xlink x WHERE x.content_role IN ('Documentation', 'Documentation-Hidden',"
        + " 'Documentation-Original') AND x.id IN (SELECT lx.xlink_id FROM locator_for_xlink lx JOIN locator l"
        + " ON l.id = lx.locator_id WHERE l.uri_id = ? AND l.fragment = ?) AND " + IN_GROUP + " ORDER BY x.id",
        uri.getId(), fragment, group.getId())) {
      ids.add(((Number) id).longValue());
    }
    return ids;
  }

  /**
   * @return The notes on the URI in the group created after start and up to end (null for no bound),
   *         by the fragment of the locator they are on (or of the XLink they reply to), oldest first.
   */
  public static Map<String, List<XLink>> getXLinksByURIGroupNotesCreationBeforeAfter(Database db, URI uri, Long groupId,
      @Nullable Date start, @Nullable Date end) throws QueryFailedException {
    Map<String, List<XLink>> notes = new LinkedHashMap<>();
    // A note matches through its own locator or through the locators of the XLinks it replies to,
    // so one note can yield several rows. The start is exclusive and the end inclusive, and each
    // date is passed twice so that null lifts that bound.
    List<Object[]> rows = db.rows("SELECT l.fragment, x.id FROM xlink x JOIN locator_for_xlink lx ON (lx.xlink_id = x.id"
        + " OR lx.xlink_id IN (SELECT r.parent_id FROM xlink_reply r WHERE r.reply_id = x.id)) JOIN locator l"
        + " ON l.id = lx.locator_id WHERE l.uri_id = ? AND x.content_role = 'Documentation-Note' AND " + IN_GROUP
        + " AND (CAST(? AS TIMESTAMP) IS NULL OR x.date > ?) AND (CAST(? AS TIMESTAMP) IS NULL OR x.date <= ?)"
        + " ORDER BY x.date, x.id", uri.getId(), groupId, start, start, end, end);
    for (Object[] row : rows) {
      // Each row loads its note with a separate query. A null result is skipped.
      XLink note = db.find(XLink.TABLE, ((Number) row[1]).longValue());
      // String.valueOf turns a null fragment into the key "null".
      List<XLink> list = notes.computeIfAbsent(String.valueOf(row[0]), k -> new ArrayList<>());
      // Drops repeat rows of the same note within one fragment. The same note can still appear
      // under several fragments.
      if (note != null && !list.contains(note)) list.add(note);
    }
    return notes;
  }

  /** @return The XLinks of the member of that type ("public-picture"), newest first. */
  public static List<XLink> getXLinkMemberDataByTypeList(Database db, Long memberId, String type) throws QueryFailedException {
    return db.select(XLink.TABLE, "SELECT * FROM xlink WHERE member_id = ? AND type = ? ORDER BY id DESC", memberId, type);
  }

  /** @return The XLinks (versions) attached to that XLink (a publication). */
  public static List<XLink> getXLinksByAttachedTo(Database db, Long xlinkId) throws QueryFailedException {
    return db.select(XLink.TABLE, "SELECT x.* FROM xlink x WHERE x.id IN (SELECT xlink_id FROM xlink_for_attached_xlink"
        + " WHERE attached_xlink_id = ?) ORDER BY x.id", xlinkId);
  }

  /** @return The links attaching XLinks to that XLink. */
  public static List<XLinkForAttachedXLink> getXLinksForAttachedByAttachedTo(Database db, Long xlinkId) throws QueryFailedException {
    return db.select(XLinkForAttachedXLink.TABLE, "SELECT * FROM xlink_for_attached_xlink WHERE attached_xlink_id = ? ORDER BY id",
        xlinkId);
  }

  /** @return The XRefs in the group whose target is that fragment of the URI. */
  public static List<XLink> getReverseXRefsByURIFragmentGroup(Database db, URI uri, String fragment, Group group)
      throws QueryFailedException {
    return db.select(XLink.TABLE, "SELECT x.* FROM xlink x WHERE x.id IN (SELECT lx.xlink_id FROM locator_for_xlink lx"
        + " JOIN locator l ON l.id = lx.locator_id WHERE lx.role = 'xref-link' AND l.uri_id = ? AND l.fragment = ?) AND "
        + IN_GROUP + " ORDER BY x.id", uri.getId(), fragment, group.getId());
  }

  /** @return The number of XLinks (XRefs, comments) on the URI that the group or the public group can see. */
  public static long getNumberXRefsByURIGroup(Database db, Long uriId, @Nullable Group group, @Nullable Group publicGroup)
      throws QueryFailedException {
    // A null group id in IN (?, ?) matches nothing, so a missing group only narrows the count.
    // With both null the count is 0. An XLink visible to both groups counts once.
    return db.count("SELECT COUNT(*) FROM xlink x WHERE x.id IN (" + ON_URI + ") AND x.id IN (SELECT gx.xlink_id FROM"
        + " group_for_xlink gx WHERE gx.group_id IN (?, ?))", uriId,
        group != null ? group.getId() : null, publicGroup != null ? publicGroup.getId() : null);
  }

  /** @return When a comment of the group was last created or modified, or null. */
  public static @Nullable Date getCommentLastmodifiedDate(Database db, Long groupId) throws QueryFailedException {
    // MAX yields one row even when nothing matches, holding null, so the result is usually a
    // one-element list. COALESCE falls back to the creation date for XLinks never modified. A null
    // content role counts as a comment.
    List<Object> found = db.column("SELECT MAX(COALESCE(x.modified_date, x.date)) FROM xlink x WHERE (x.content_role IS NULL"
        + " OR x.content_role IN ('Comment', 'File Attachment')) AND " + IN_GROUP, groupId);
    // The cast needs the driver to return a java.util.Date subclass, such as java.sql.Timestamp.
    return found.isEmpty() ? null : (Date) found.get(0);
  }

  // Replies -------------------------------------------------------------------------------------

  /** @return The replies, oldest first, with archived ones if asked and only accepted ones if asked. */
  public static List<XLink> getRepliesByArchivedAcceptedAllGroups(Database db, XLink parent, boolean includeArchived,
      boolean acceptedOnly) throws QueryFailedException {
    // Replies with accepted null or false are left out when only accepted ones are asked for.
    return db.select(XLink.TABLE, REPLIES + (includeArchived ? "" : " AND NOT " + ARCHIVED)
        + (acceptedOnly ? " AND x.accepted = TRUE" : "") + " ORDER BY x.id", parent.getId(), parent.getId());
  }

  /** @return The replies written by that e-mail address after that date. */
  public static List<XLink> getRepliesByAuthorEmailDateAfter(Database db, XLink threadRoot, String email, Date after)
      throws QueryFailedException {
    // The e-mail address is compared ignoring case, and the date bound is exclusive.
    return db.select(XLink.TABLE, REPLIES + " AND LOWER(x.author_email) = LOWER(?) AND x.date > ? ORDER BY x.id",
        threadRoot.getId(), threadRoot.getId(), email, after);
  }

  /** @return The replies with one of those content roles, in the group if one is given. */
  public static List<XLink> getRepliesByContentRole(Database db, XLink parent, String[] roles, @Nullable Group group)
      throws QueryFailedException {
    // No date or author bounds apply, and replies come in ascending order.
    return getRepliesByGroupContentRoleDates(db, parent, group, roles, null, null, null, true);
  }

  /**
   * @param group  Only replies in that group, or null for all.
   * @param roles  The content roles.
   * @param after  Only replies dated after, or null.
   * @param before Only replies dated before, or null.
   * @param author Only replies by that member, or null.
   * @return The replies with one of those roles, by date.
   */
  public static List<XLink> getRepliesByGroupContentRoleDates(Database db, XLink parent, @Nullable Group group,
      String[] roles, @Nullable Date after, @Nullable Date before, @Nullable Member author, boolean ascending)
      throws QueryFailedException {
    // An empty IN () is not valid SQL, so an empty role list returns early.
    if (roles.length == 0) return new ArrayList<>();
    // List.of rejects null, so the parent must have an id. Parameters are added in the same order
    // as their placeholders are appended.
    List<Object> params = new ArrayList<>(List.of(parent.getId(), parent.getId()));
    StringBuilder sql = new StringBuilder(REPLIES).append(" AND x.content_role IN (")
        .append(String.join(", ", Collections.nCopies(roles.length, "?"))).append(')');
    // The cast makes each role its own parameter. A null role makes List.of throw
    // NullPointerException.
    params.addAll(List.of((Object[]) roles));
    if (group != null) { sql.append(" AND ").append(IN_GROUP); params.add(group.getId()); }
    // Both date bounds are exclusive.
    if (after != null) { sql.append(" AND x.date > ?"); params.add(after); }
    if (before != null) { sql.append(" AND x.date < ?"); params.add(before); }
    if (author != null) { sql.append(" AND x.member_id = ?"); params.add(author.getId()); }
    String order = ascending ? "" : " DESC";
    // The direction applies to both keys, so ties on date follow the same order.
    sql.append(" ORDER BY x.date").append(order).append(", x.id").append(order);
    return db.select(XLink.TABLE, sql.toString(), params.toArray());
  }

  // Publications --------------------------------------------------------------------------------

  /** @return The publication with that ID whose root URI is on the host, or null. */
  public static @Nullable Publication getPublicationByPublicationIDHost(Database db, String publicationId, Host host)
      throws QueryFailedException {
    // content_title holds the publication ID. Several may share it, and the lowest id whose root
    // URI is on the host wins.
    for (XLink xl : publicationXLinks(db, "x.content_title = ? ORDER BY x.id", publicationId)) {
      URI root = rootOf(db, xl);
      // A root without a host is skipped. Hosts are compared by id.
      if (root != null && root.getHost() != null && host.getId().equals(root.getHost().getId())) return publication(db, xl, root);
    }
    return null;
  }

  /** @return The publication whose root is the URI, or null. */
  public static @Nullable Publication getPublicationByRootURI(Database db, URI uri) throws QueryFailedException {
    XLink root = uri.getXLink();
    if (root == null) return null;
    // A publication replies to the URI's root XLink. With several, the lowest id is used.
    List<XLink> found = publicationXLinks(db, "x.id IN (SELECT reply_id FROM xlink_reply WHERE parent_id = ?) ORDER BY x.id",
        root.getId());
    return found.isEmpty() ? null : publication(db, found.get(0), uri);
  }

  /** @return The publications that include the URI. */
  public static List<Publication> getPublicationsByURIEmbeded(Database db, Long uriId) throws QueryFailedException {
    return publications(db, publicationXLinks(db, "x.id IN (SELECT lp.xlink_id FROM locator_publication lp JOIN locator l"
        + " ON l.id = lp.locator_id WHERE l.uri_id = ?) ORDER BY x.id", uriId));
  }

  /** @return The publications that include the URI and are visible in one of those groups. */
  public static List<Publication> getPublicationsByURIGroups(Database db, Long uriId, List<String> groupNames)
      throws QueryFailedException {
    // An empty name list returns early, since IN () is not valid SQL.
    if (groupNames.isEmpty()) return new ArrayList<>();
    // The URI id comes first, then one parameter per group name.
    List<Object> params = new ArrayList<>(List.of(uriId));
    params.addAll(groupNames);
    return publications(db, publicationXLinks(db, "x.id IN (SELECT lp.xlink_id FROM locator_publication lp JOIN locator l"
        + " ON l.id = lp.locator_id WHERE l.uri_id = ?) AND x.id IN (SELECT gx.xlink_id FROM group_for_xlink gx JOIN grp g"
        + " ON g.id = gx.group_id WHERE g.name IN (" + String.join(", ", Collections.nCopies(groupNames.size(), "?"))
        + ")) ORDER BY x.id", params.toArray()));
  }

  /** @return The locators on which the publication is registered. */
  public static List<Locator> getLocatorsForPublication(Database db, XLink publication) throws QueryFailedException {
    return db.select(Locator.TABLE, "SELECT l.* FROM locator l WHERE l.id IN (SELECT locator_id FROM locator_publication"
        + " WHERE xlink_id = ?) ORDER BY l.id", publication.getId());
  }

  private static List<XLink> publicationXLinks(Database db, String condition, Object... params) throws QueryFailedException {
    return db.select(XLink.TABLE, "SELECT x.* FROM xlink x WHERE x.content_role = 'publication' AND " + condition, params);
  }

  private static List<Publication> publications(Database db, List<XLink> xlinks) throws QueryFailedException {
    List<Publication> found = new ArrayList<>();
    for (XLink xl : xlinks) {
      URI root = rootOf(db, xl);
      // A publication whose root URI is not found is left out.
      if (root != null) found.add(publication(db, xl, root));
    }
    return found;
  }

  /** @return The URI whose root XLink the publication XLink replies to. */
  private static @Nullable URI rootOf(Database db, XLink publication) throws QueryFailedException {
    // The self-listing of a thread root is excluded, so the publication's own row does not match.
    // With several parents, the URI of lowest id wins.
    return db.first(URI.TABLE, "SELECT u.* FROM uri u WHERE u.xlink_id IN (SELECT parent_id FROM xlink_reply WHERE reply_id = ?"
        + " AND parent_id <> reply_id) ORDER BY u.id", publication.getId());
  }

  /** @return The publication, whose default group is the first of its groups other than admin and public. */
  private static Publication publication(Database db, XLink xl, URI root) throws QueryFailedException {
    // admin and public sort last, so they become the default only when no other group exists. For
    // example, admin(1) and acme(7) give 7.
    List<Object> groups = db.column("SELECT g.id FROM grp g JOIN group_for_xlink gx ON gx.group_id = g.id WHERE gx.xlink_id = ?"
        + " ORDER BY CASE WHEN g.name IN ('admin', 'public') THEN 1 ELSE 0 END, g.id", xl.getId());
    // Falls back to -1 when the publication is in no group.
    long group = groups.isEmpty() ? -1 : ((Number) groups.get(0)).longValue();
    // Falls back to host -1 when the root has no host, and to type "default" when the XLink has
    // none.
    return new Publication(xl.getContentTitle(), root.getHost() != null ? root.getHost().getId() : -1, root.getId(),
        root.getLastModified(), root.getDisplayTitle(), xl.getId(), group, xl.getType() != null ? xl.getType() : "default");
  }

  /** The SQL condition on the port of alias t: equal to the parameter, null matching null. */
  private static final String PORT = "COALESCE(t.port, -1) = COALESCE(CAST(? AS INT), -1)";
}
