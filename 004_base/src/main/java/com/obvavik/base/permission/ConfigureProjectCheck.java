package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.jspecify.annotations.Nullable;

/**
 * Checks whether the member can configure some aspects of a project
 */
public final class ConfigureProjectCheck extends PermissionCheck {

  public ConfigureProjectCheck(@Nullable Group group) {
    super.grp = group;
  }
 
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Only the flag decides; the group is only used to load project permissions.
    return perm.getConfigProject();
  }

}
