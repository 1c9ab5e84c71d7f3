package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Checks whether the member can manage OAuth clients (an administrator permission).
 */
public final class ManageOAuthCheck extends PermissionCheck {

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getManageOAuth();
  }

}
