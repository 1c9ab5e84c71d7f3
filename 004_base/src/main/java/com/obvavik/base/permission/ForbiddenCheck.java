/*
 * A permission check whose hasAccess returns false for any database and permission set.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Always refuses access.
 */
public final class ForbiddenCheck extends PermissionCheck {

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return false;
  }

}
