package com.obvavik.base.rule;

import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Static checks of a user's rights, where the user details map goes from group name to a string of
 * single-letter flags, with the key "admin" marking an administrator.
 */
public final class MemberRule {

  private MemberRule() {
  }

  /**
   * Only the presence of the "admin" key counts; its value is never read, so even an empty string
   * grants admin.
   */
  public static boolean isAdministrator(Map<String, String> userDetails) {
    return userDetails.get("admin") != null;
  }

  public static boolean isProjectManager(String projectname, Map<String, String> userDetails) {
    // Project managers are those with the 'e' flag on the group named exactly after the project;
    // sub-groups are not checked here, unlike isManagerForProject.
    return isContributorForGroupNameFlag(userDetails, projectname, "e");
  }

  /**
   * Returns whether the member is member of the <code>admin</code> group.
   *
   * @param db The database to query
   * @param mem The member to test.
   *
   * @return whether the member is member of the <code>admin</code> group.
   *
   * @throws QueryFailedException if the query fails
   */
  public static boolean isAdministrator(Database db, Member mem) throws QueryFailedException {
    // Builds a predicate limited to the "admin" group, so a non-empty result means the member
    // belongs to it.
    return !mem.getGroupsForMemberCol(Predicates.predicateMemberForGroupByGroups(
        db, Collections.singleton("admin"))).isEmpty();
  }

  public static boolean hasEmail(Member member) {
    // Members without an address store the literal "No Email", so only that exact value counts as
    // missing; a null email is treated as having one.
    return !"No Email".equals(member.getEmail());
  }

  public static boolean onVacation(Member member) {
    return member.hasSubmitPref('v');
  }

  /**
   * Returns the privilege the user has on a particular group.
   *
   * @param userDetails The details of the user.
   * @param group       The group we are checking the access for.
   * @param flag        The privilege we are checking access for.
   *
   * @return whether the user has the specified flag in the specified group..
   */
  public static boolean isContributorForGroupNameFlag(Map<String, String> userDetails, String group, String flag) {
    // Administrators pass every flag check without their group flags being read.
    if (MemberRule.isAdministrator(userDetails)) return true;
    String flags = userDetails.get(group);
    // The flag is matched as a substring, so a multi-letter flag string such as "ce" passes for
    // "c" and for "e".
    return flags != null && flags.contains(flag);
  }

  /**
   * Returns <code>true</code> if the user has the specified privilege for the specified item.
   *
   * @param db The database to query
   * @param userDetails The details of the user.
   * @param uriId       The Id of the URI to check the access for.
   * @param flag        The privilege to check for (e.g. 'e')
   *
   * @return whether the user has the specified flag privileges.
   *
   * @throws DatabaseException If unable to retrieve the information for the URI with specified URI Id
   */
  public static boolean isContributorForURIIdFlag(Database db, Map<String, String> userDetails, Long uriId, String flag) throws DatabaseException {
    if (MemberRule.isAdministrator(userDetails)) return true; // user is an admin
    // get URI!
    URI uri = DatabaseQuery.getURIById(db, uriId);
    // An unknown id is an error rather than a denial, so callers must handle the exception.
    if (uri == null) throw new DatabaseException("URI not found: "+uriId);
    // Get corresponding groups
    Collection<Group> grpc = null;
    if (!"folder".equals(uri.getType())) {
      grpc = DatabaseQuery.getGroupsByURIIdCol(db, uriId);
    } else {
      // A folder, so we need to check all its Group-URI
      grpc = new ArrayList<>();
      Iterator<GroupURI> gurii = uri.getGroupURIs();
      while (gurii.hasNext()) {
        GroupURI guri = gurii.next();
        // Check if the uri path matches
        if (guri.getPath() != null && guri.getPath().endsWith("/*")) {
          Iterator<Group> grpi = guri.getGroups();
          while (grpi.hasNext()) {
            Group grp = grpi.next();
            // Skips groups already collected, so a group linked through several wildcard
            // Group-URIs is checked once.
            if (!grpc.contains(grp)) grpc.add(grp);
          }
        }
      }
    }
    // check whether any group is enough
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      String flags = userDetails.get(grp.getName());
      // Any single group holding the flag is enough; the groups are not combined.
      if (flags != null && flags.contains(flag)) return true;
    }
    // An empty group collection always gives false for non-admins.
    return false;
  }

  /**
   * Checks whether the user can edit the URIs restricted to this group.
   * @param userDetails The user's privileges.
   * @param gurifgs     The Collection of GroupURIForGroup
   * @param flag        The type of action (e.g. 'e' for edit, 'g' for get)
   * @param groupname   The only group name to check, or <code>null</code> to check all groups
   *
   * @return <code>true</code> if the flag is defined for one of the perspective group;
   */
  public static boolean isContributorForEditableGroupURI(Map<String, String> userDetails, Collection<GroupURIForGroup> gurifgs, String flag, @Nullable String groupname) {
    // Only Group-URIs that allow editing are considered; groupname narrows the check to one group,
    // and null checks them all.
    if (MemberRule.isAdministrator(userDetails)) return true; // user is an admin
    for (GroupURIForGroup gurifg : gurifgs) {
      if (!gurifg.getEditURIs()) continue;
      // Check the corresponding group
      Group grp = gurifg.getGroup();
      // Skip if we check against a specific group name and it's not that group name
      if (groupname != null && !groupname.equals(grp.getName())) continue;
      // Check the flags for this group
      String flags = userDetails.get(grp.getName());
      if (flags != null && flags.contains(flag)) return true;
    }
    return false;
  }

  public static boolean isReviewerForGroupName(Map<String, String> userDetails, String group) {
    if (MemberRule.isAdministrator(userDetails)) return true;
    final String flags = userDetails.get(group);
    // Any membership without the guest flag 'g' counts as a reviewer, including an empty flag
    // string.
    return flags != null && flags.indexOf('g') == -1;
  }

  /**
   * Returns whether the member has manager privileges in any group.
   *
   * @param userDetails    The map of user details.
   *
   * @return whether the member has manager privileges.
   */
  public static boolean isManager(Map<String, String> userDetails) {
    if (userDetails.get("admin") != null) return true;
    for (String flags : userDetails.values()) {
      // Any group carrying the 'e' flag is enough; group names are not checked.
      if (flags.indexOf('e') != -1) return true;
    }
    return false;
  }

  /**
   * Returns whether the member has manager privileges for the specified project.
   *
   * <p>Any group name matching the project name or a sub-group of the project
   * with a flag for managers will return true.
   *
   * @param projectName  The name of the project.
   * @param userDetails The map of user information.
   *
   * @return whether the member has manager privileges in the specified project.
   */
  public static boolean isManagerForProject(Map<String, String> userDetails, String projectName) {
    if (userDetails.get("admin") != null) return true;
    for (Map.Entry<String, String> e : userDetails.entrySet()) {
      String groupName = e.getKey();
      // The "-" separator keeps a project "abc" from matching a group "abcd" while still matching
      // "abc-team".
      if (groupName.equals(projectName) || groupName.startsWith(projectName + "-")) {
        if (e.getValue().indexOf('e') != -1) return true;
      }
    }
    return false;
  }

  public static boolean isApproverForGroup(UserDetails userdetails, String group) {
    return isContributorForGroupNameFlag(userdetails.flags(), group, "a");
  }

  public static boolean isContributorForGroup(UserDetails userdetails, String group) {
    return isContributorForGroupNameFlag(userdetails.flags(), group, "c");
  }

  public static boolean isManagerForGroup(UserDetails userdetails, String group) {
    return isContributorForGroupNameFlag(userdetails.flags(), group, "e");
  }

  /**
   * Returns true at the first group where the user has 'c' (or is admin); an empty collection
   * gives false.
   */
  public static boolean isContributorForGroups(UserDetails userdetails, Collection<Group> groups) {
    boolean contributor = false;
    for (Group group : groups) {
      if (isContributorForGroup(userdetails, group.getName())) {
        contributor = true;
        break;
      }
    }
    return contributor;
  }

  /**
   * Returns true at the first group where the user has 'e' (or is admin); an empty collection
   * gives false.
   */
  public static boolean isManagerForGroups(UserDetails userdetails, Collection<Group> groups) {
    boolean manager = false;
    for (Group group : groups) {
      if (isManagerForGroup(userdetails, group.getName())) {
        manager = true;
        break;
      }
    }
    return manager;
  }

  /**
   * Returns the groupnames for this user details.
   *
   * @param userDetails The user's flags (may be <code>null</code>)
   *
   * @return the list of groupnames.
   */
  public static List<String> getGroupnames(@Nullable UserDetails userDetails) {
    // A null user gives a new empty list rather than null, so callers can always add to the
    // result.
    if (userDetails == null) return new ArrayList<>();
    return new ArrayList<>(userDetails.flags().keySet());
  }

  /**
   * Returns the names of groups this member is a manager of.
   *
   * @param userDetails The user's flags (may be <code>null</code>)
   *
   * @return the list of groupnames for groups where the user is a manager.
   */
  public static List<String> getManagerGroupnames(@Nullable UserDetails userDetails) {
    // Same null handling as getGroupnames; groups are kept when their flags contain 'e'.
    ArrayList<String> groupnames = new ArrayList<>();
    if (userDetails == null) return groupnames;
    Map<String, String> flags = userDetails.flags();
    for (Map.Entry<String, String> details: flags.entrySet()) {
      if (details.getValue().indexOf('e') != -1) {
        groupnames.add(details.getKey());
      }
    }
    return groupnames;
  }

  /**
   * Removes the groups the member cannot comment on.
   *
   * @param grpc        The collection of groups.
   * @param userDetails The map of user details for a user.
   *
   * @return the groups in the specified collection the member can comment on.
   */
  public static Collection<Group> removeNonCommentGroups(Collection<Group> grpc, Map<String, String> userDetails) {
    boolean admin = MemberRule.isAdministrator(userDetails);
    List<Group> resc = new ArrayList<>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      String flags = grp.getFlags() != null? grp.getFlags() : "";
      String access = userDetails.get(grp.getName());
      // Filter groups
      boolean group_ok = true;
      // Public groups are never commentable, whatever the group flags or the user's access.
      if (GroupRule.isPublicGroup(grp.getName())) {
        group_ok = false;
      } else if (flags.indexOf('a') != -1
          || admin
          || access != null
          && access.indexOf('g') == -1
          && (flags.indexOf('o') == -1
              || access.indexOf('c') != -1)) {
        // Commentable when the group has flag 'a', the user is admin, or the user is a non-guest
        // member and either the group lacks 'o' or the user has 'c'. For example, flags "o" with
        // access "r" is rejected, while access "rc" is accepted.
        group_ok = true;
      } else {
        group_ok = false;
      }
      // Remove if deleted
      if (flags.indexOf('d') != -1) {
        // Checked last, so a group with 'd' is dropped even for administrators or groups with 'a'.
        group_ok = false;
      }
      if (group_ok) resc.add(grp);
    }
    return resc;
  }

  /**
   * Returns the groups the current user has access to, which means the groups he is part of or groups
   * that allow public access.
   *
   * @param groups   The groups.
   * @param userDetails The user details for the user.
   *
   * @return the groups accessible to a given member.
   */
  public static Collection<Group> removeNonAccessibleGroups(Collection<Group> groups, Map<String, String> userDetails) {
    boolean admin = MemberRule.isAdministrator(userDetails);
    List<Group> resc = new ArrayList<>();
    boolean publicAccess = userDetails.containsKey("public");
    for (Group group: groups) {
      String access = userDetails.get(group.getName());
      // Filter groups
      if (GroupRule.isPublicGroup(group.getName())) {
        continue;
      } else if (group.hasFlag('p') && publicAccess
          || admin || (access != null)) {
        resc.add(group);
      } else {
        // No access to this group
        continue;
      }
    }
    return resc;
  }

  /**
   * Returns the groups a member is a member of knowing that they have been filtered to the groups
   * the member has access to.
   *
   * @param groups  The groups.
   * @param userDetails The details of the user.
   *
   * @return the groups a member is actually a member of directly (excluding public/admin)
   */
  public static Collection<Group> removeNonMemberGroups(Collection<Group> groups, Map<String, String> userDetails) {
    List<Group> resc = new ArrayList<>();
    Iterator<Group> grpi = groups.iterator();
    while (grpi.hasNext()) {
      Group group = grpi.next();
      String access = userDetails.get(group.getName());
      // Filter groups
      if (GroupRule.isPublicGroup(group.getName()) || GroupRule.isAdminGroup(group.getName()) || access == null) {
        // Skip public and admin groups, and groups we have no flags for
      } else resc.add(group);
    }
    return resc;
  }

  /**
   * Populates the map of all group names for this user.
   *
   * <p>We assume the groups from the session have already been filtered.
   *
   * @param names       A set of group names.
   * @param userDetails User details with groups from the session.
   */
  public static void addMemberGroupNames(Collection<String> names, Map<String, String> userDetails) {
    Iterator<String> gni = userDetails.keySet().iterator();
    while (gni.hasNext()) {
      String name = gni.next();
      // Names already present are skipped, so the collection holds no duplicates even when it is a
      // List.
      if (!GroupRule.isPublicGroup(name) && !names.contains(name)) names.add(name);
    }
  }

  public static boolean isMemberActivated(@Nullable Member member) {
    // A null member counts as not activated; the 'u' submit pref marks a member who has not been
    // activated yet.
    return member != null && !member.hasSubmitPref('u');
  }

  public static boolean isMemberDisabled(@Nullable Member member) {
    return member != null && member.hasSubmitPref('d');
  }

  /**
   * Check if the name is within the allowed size.
   *
   * @param name The name to check
   *
   * @return <code>true</code> if name is valid;
   *         <code>false</code> either.
   */
  public static boolean isNameValid(@Nullable String name) {
    // A null name is accepted; other names must have at most 19 characters, since the check uses
    // strictly less than 20.
    if (name == null) return true;
    int maxLengthForName = 20;
    return name.length() < maxLengthForName;
  }

  public static String getFullName(Member member) {
    if (member == null) return null;
    StringBuilder fullname = new StringBuilder();
    String firstname = member.getFirstName();
    String surname  = member.getSurname();
    if (firstname != null && !firstname.isEmpty()) fullname.append(firstname);
    // The surname is only added after a non-empty first name, so a member with only a surname
    // gives "".
    if (fullname.length() > 0 && surname != null && !surname.isEmpty()) fullname.append(' ').append(surname);
    return fullname.toString();
  }

  /**
   * Returns the member matching the username or user id specified.
   *
   * @param db The database to query
   * @param usernameOrId The username or userid.
   *
   * @return the member matching the specified username or user id.
   *
   * @throws QueryFailedException if thrown by the query
   */
  public static @Nullable Member getMember(Database db, @Nullable String usernameOrId) throws QueryFailedException {
    if (usernameOrId == null || usernameOrId.isEmpty()) return null;
    // A string made only of digits is looked up as an id, so a username made only of digits can
    // never be found through this method.
    boolean isId = Strings.isDigits(usernameOrId);
    return isId ? DatabaseQuery.getMemberById(db, Long.parseLong(usernameOrId)) : DatabaseQuery.getMemberByUsername(db, usernameOrId);
  }

}
