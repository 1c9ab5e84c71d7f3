package com.obvavik.base.rule;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rules about groups: the kinds of group (project, public, admin, personal, archived), their names,
 * and the groups that own a URI.
 *
 * <p>Group flags used here: 'f' project, 'd' archived, 'p' public access, 'e' moderation of
 * reviewers, 'g' moderation of all comments.
 */
public final class GroupRule {

  /**
   * Static holder only; the private constructor keeps it from being instantiated.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GroupRule.class);

  /** Name of the group every public folder belongs to. */
  public static final String PUBLIC = "public";

  /** Name of the administrators' group. */
  public static final String ADMIN = "admin";

  /**
   * Lower-case parts separated by '-', each starting with a letter; the parts before the last one
   * name the parent project.
   */
  private static final Pattern VALID_NAME = Pattern.compile("[a-z][a-z0-9_]*(-[a-z][a-z0-9_]*)*");

  private GroupRule() {
  }

  /** @return true if the group is a project (flag 'f'). */
  public static boolean isProject(Group group) {
    return group.hasFlag('f');
  }

  /** @return true if the group is archived (flag 'd'). */
  public static boolean isArchived(Group group) {
    return group.hasFlag('d');
  }

  public static boolean isPublicGroup(@Nullable String groupName) {
    return PUBLIC.equals(groupName);
  }

  public static boolean isAdminGroup(@Nullable String groupName) {
    return ADMIN.equals(groupName);
  }

  /** @return true for a member's personal group, named "member-[id]-home". */
  public static boolean isPersonalGroup(@Nullable String groupName) {
    // Only the prefix and suffix are checked, so the text between them is not read as an id:
    // "member-42-home" and "member-x-home" both match.
    return groupName != null && groupName.startsWith("member-") && groupName.endsWith("-home");
  }

  /** @return the name of the personal group of the member. */
  public static String getMemberPersonalGroupName(Long memberId) {
    return "member-" + memberId + "-home";
  }

  /**
   * @return the name without its last part, for example "acme" for "acme-help", or null for a
   *         top-level name.
   */
  public static @Nullable String getParentProjectName(String groupName) {
    // Only the last part is removed, so "acme-docs-help" gives "acme-docs". A name with no '-'
    // gives -1, and a name starting with '-' gives 0; both return null.
    int i = groupName.lastIndexOf('-');
    return i > 0 ? groupName.substring(0, i) : null;
  }

  /** @return true if the name is made of lower-case parts separated by '-'. */
  public static boolean isValidGroupName(@Nullable String name) {
    return name != null && VALID_NAME.matcher(name).matches();
  }

  /** @return the name of the template (owner directory) of the group, if any. */
  public static @Nullable String getTemplate(Group group) {
    return group.getOwnerDirectory();
  }

  /**
   * A user has access to a group when an administrator, a member of the group, or when the group is
   * public and the user may see public groups.
   */
  public static boolean userHasAccess(Group group, UserDetails details) {
    Map<String, String> flags = details.flags();
    // The user's flags are keyed by group name, so a key equal to the group's name means
    // membership. Administrators get access to every group.
    if (MemberRule.isAdministrator(flags) || flags.containsKey(group.getName())) return true;
    // Both sides are needed: the group is public (flag 'p' or named "public") and the user holds
    // the "public" key. Flag 'p' alone gives no access.
    return (group.hasFlag('p') || isPublicGroup(group.getName())) && flags.containsKey(PUBLIC);
  }

  /**
   * Comments sent by email need moderation when the group moderates all comments ('g') or only
   * email comments (no 'e').
   */
  public static boolean emailModerationRequired(Group group) {
    // With 'g' set, moderation is always required. Without 'g' it depends on 'e': no 'e' means
    // required, 'e' alone means not required.
    return group.hasFlag('g') || !group.hasFlag('e');
  }

  /** @return true if the group has a moderator; a failing query is logged and counts as true. */
  public static boolean hasModerator(Group group, Database db) {
    try {
      return DatabaseQuery.getModeratorByGroupId(db, group.getId()) != null;
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load moderator of group {}", group.getName(), ex);
      // Answering true on a failed query makes callers act as if a moderator exists.
      return true;
    }
  }

  public static boolean containsAdminGroup(Collection<Group> groups) {
    return groups.stream().anyMatch(g -> isAdminGroup(g.getName()));
  }

  public static boolean containsPublicGroup(Collection<Group> groups) {
    return groups.stream().anyMatch(g -> isPublicGroup(g.getName()));
  }

  /** @return a new list of the groups without the admin group. */
  public static Collection<Group> removeAdminGroup(Collection<Group> groups) {
    // Stream.toList() is unmodifiable, so the result is copied into an ArrayList that callers may
    // change.
    return new ArrayList<>(groups.stream().filter(g -> !isAdminGroup(g.getName())).toList());
  }

  /** @return a new list of the groups without the public group. */
  public static Collection<Group> removePublicGroup(Collection<Group> groups) {
    return new ArrayList<>(groups.stream().filter(g -> !isPublicGroup(g.getName())).toList());
  }

  /**
   * @param groups  the groups to filter
   * @param visible the groups the user can see
   * @return a new list of the groups that are public or visible to the user
   */
  public static Collection<Group> removeOtherNonPublicGroups(Collection<Group> groups, Collection<Group> visible) {
    // The visible check relies on Group.equals, since contains() compares with it.
    return new ArrayList<>(groups.stream()
        .filter(g -> isPublicGroup(g.getName()) || g.hasFlag('p') || visible.contains(g)).toList());
  }

  /** @return the distinct groups of the relations, in order. */
  public static Collection<Group> getGroupsFromGroupURIForGroups(Collection<GroupURIForGroup> gurifgs) {
    List<Group> groups = new ArrayList<>();
    for (GroupURIForGroup gurifg : gurifgs) {
      // This keeps the first occurrence and the input order. The list lookup makes this quadratic
      // in the number of relations.
      if (!groups.contains(gurifg.getGroup())) groups.add(gurifg.getGroup());
    }
    return groups;
  }

  /** @return the groups with these names; unknown names are skipped. */
  public static Collection<Group> getGroupsByNames(Database db, Set<String> names) throws DatabaseException {
    List<Group> groups = new ArrayList<>();
    // The result follows the iteration order of the given set.
    for (String name : names) {
      Group group = DatabaseQuery.getGroupByName(db, name);
      if (group != null) groups.add(group);
    }
    return groups;
  }

  /** @return the public group */
  public static Group getPublicGroup(Database db) throws DatabaseException {
    Group group = DatabaseQuery.getGroupByName(db, PUBLIC);
    // A missing public group is treated as broken data, so this throws instead of returning null.
    if (group == null) throw new DatabaseException("The public group does not exist");
    return group;
  }

  /** @return the project named after the template of the group, if any. */
  public static @Nullable Group getTemplateProject(Database db, @Nullable Group group) throws DatabaseException {
    String template = group == null ? null : getTemplate(group);
    return template == null ? null : DatabaseQuery.getGroupByName(db, template);
  }

  /**
   * Returns the groups an XLink on the URI's content (edit, structure, xref, version, publication)
   * belongs to: every group sharing the URI, plus the given group.
   *
   * @return a new, modifiable collection
   */
  public static Collection<Group> getEditGroups(Database db, @Nullable Group group, URI uri) throws DatabaseException {
    // The query result is copied so that adding the given group never changes it.
    List<Group> groups = new ArrayList<>(DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
    if (group != null && !groups.contains(group)) groups.add(group);
    return groups;
  }

  /**
   * Returns the group in which the URI's content is edited: the given group if it shares the URI,
   * otherwise the URI's default group, otherwise the given group.
   *
   * @throws QueryFailedException if no group can be found
   */
  public static Group getEditGroup(Database db, @Nullable Group group, URI uri) throws QueryFailedException {
    List<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
    // The order of preference is: the given group if it shares the URI, then the default group,
    // then the given group even if it doesn't share it. After that comes the first sharing group
    // that is not public, so the public group on its own is never returned.
    if (group != null && groups.contains(group)) return group;
    Group def = URIRule.getDefaultGroupForURI(uri);
    if (def != null) return def;
    if (group != null) return group;
    for (Group g : groups) {
      if (!isPublicGroup(g.getName())) return g;
    }
    throw new QueryFailedException("No group found to edit URI " + uri.getId());
  }
}
