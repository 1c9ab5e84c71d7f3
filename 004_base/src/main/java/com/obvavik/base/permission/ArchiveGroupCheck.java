package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.jspecify.annotations.Nullable;

/**
 * Checks whether the member can archive the group
 */
public final class ArchiveGroupCheck extends PermissionCheck {

  /**
   * Set of permissions to archive a group
   *
   * @param group The group
   */
  public ArchiveGroupCheck(@Nullable Group group) {
    super.grp = group;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Only the permission flag is checked; the group is kept only so the right permissions get
    // loaded.
    return perm.getArchiveGroup();
  }

}
