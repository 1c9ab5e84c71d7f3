package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Checks whether the member can use the developer functions (an administrator permission).
 */
public final class DevelopCheck extends PermissionCheck {

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getDevelop();
  }

}
