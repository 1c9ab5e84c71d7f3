package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Grants access to any logged-in member, whatever their groups; external users identified only by
 * an external ID are refused.
 */
public final class AuthenticatedInternalCheck extends PermissionCheck {

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.isLoggedIn();
  }

}
