/*
 * Allows member deletion solely from the loaded delete-member permission.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;

public final class DeleteMemberCheck extends PermissionCheck{

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getDeleteMember();
  }
  
}
