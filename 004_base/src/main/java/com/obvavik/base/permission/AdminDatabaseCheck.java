package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Checks whether the member can administer the database (an administrator permission).
 */
public final class AdminDatabaseCheck extends PermissionCheck {

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getAdminDatabase();
  }

}
