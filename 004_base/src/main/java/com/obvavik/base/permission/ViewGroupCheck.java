package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.jspecify.annotations.Nullable;

/**
 * This class is used to represent permission control on the viewing group process.
 *
 */
public final class ViewGroupCheck extends PermissionCheck {

  /**
   * The group is stored for the permission lookup. hasAccess only reads the view-group flag.
   */
  public ViewGroupCheck(@Nullable Group group) {
    this.grp = group;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getViewGroup();
  }
}
