package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.jspecify.annotations.Nullable;

/**
 * This class is used to represent permission control on the viewing or editing group process.
 */
public final class ViewOrEditGroupCheck extends PermissionCheck {

  public ViewOrEditGroupCheck(@Nullable Group group) {
    this.grp = group;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Either right is enough, so an editor without view rights still passes.
    return perm.getViewGroup() || perm.getEditGroup();
  }

}
