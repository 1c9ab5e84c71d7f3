package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Checks whether the member can manage member accounts (an administrator permission).
 */
public final class ManageAccountCheck extends PermissionCheck {

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getManageAccount();
  }

}
