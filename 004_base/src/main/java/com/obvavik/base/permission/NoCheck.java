package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Always grants access: used when there is nothing to check.
 */
public final class NoCheck extends PermissionCheck {

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return true;
  }

}
