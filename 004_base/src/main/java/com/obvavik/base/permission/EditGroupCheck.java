package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.jspecify.annotations.Nullable;

/**
 * Checks whether the member can edit the group.
 */
public final class EditGroupCheck extends PermissionCheck {

  /**
   * Set of permissions to edit a group
   *
   * @param group The group
   */
  public EditGroupCheck(@Nullable Group group) {
    super.grp = group;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getEditGroup();
  }

}
