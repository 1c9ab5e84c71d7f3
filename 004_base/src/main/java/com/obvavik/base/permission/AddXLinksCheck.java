package com.obvavik.base.permission;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.jspecify.annotations.Nullable;

/**
 * Checks whether the member can add in-bound links
 */
public final class AddXLinksCheck extends PermissionCheck {

  /**
   * Set of permissions to add editable in-bound links
   *
   * @param grp The group
   */
  public AddXLinksCheck(@Nullable Group grp) {
    super.grp = grp;
  }

  /**
   * Set of permission to add editable in-bound links
   *
   * @param uri        The uri to add the link to
   * @param groupnames The group names for the link to add
   */
  public AddXLinksCheck(@Nullable URI uri, @Nullable String groupnames) {
    super.uri = uri;
    this.groupNames = groupnames;
  }

  /**
   * Set of permission to add editable in-bound links
   *
   * @param uristring  The uri string to add the link to
   * @param groupnames The group names for the link to add
   */
  public AddXLinksCheck(String uristring, String groupnames) {
    super.uriString = uristring;
    this.groupNames = groupnames;
  }

  private @Nullable String groupNames = null;

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // The exception only applies to a single group name, with no comma, that matches the member's
    // own personal group ignoring case and spaces; in that case viewing the URI is enough.
    Long memberId = perm.getMemberId();
    // can add links to own member records without addxlinks if only adding links in own personal group
    if (this.groupNames != null &&
        !this.groupNames.contains(",") &&
        memberId != null &&
        this.groupNames.trim().equalsIgnoreCase(GroupRule.getMemberPersonalGroupName(memberId))) {
      return perm.getViewURI();
    }
    return perm.getAddXLinks();
  }

}
