package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.jspecify.annotations.Nullable;

/**
 * Checks whether the member can delete the group
 */
public final class DeleteGroupCheck extends PermissionCheck {

  /**
   * Delete group check
   *
   * @param group The group
   */
  public DeleteGroupCheck(@Nullable Group group) {
    super.grp = group;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Only the delete-group flag decides access.
    return perm.getDeleteGroup();
  }

}
