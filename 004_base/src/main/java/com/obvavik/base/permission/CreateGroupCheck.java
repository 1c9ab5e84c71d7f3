package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.jspecify.annotations.Nullable;

/**
 * Checks whether the member can create a group.
 */
public final class CreateGroupCheck extends PermissionCheck {

  /**
   * Checks permission to create a new group.
   *
   * @param project The project group
   */
  public CreateGroupCheck(@Nullable Group project) {
    super.grp = project;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Creating a group is gated on the edit-links permission, not on a group-specific permission.
    return perm.getEditXLinks();
  }

}
