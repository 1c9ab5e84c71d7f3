/*
 * Grants system administration only when AdminRule's license check passes and the loaded
 * permissions include admin-system; the optional request is handed to that license check.
 */
package com.obvavik.base.permission;

import com.obvavik.base.rule.AdminRule;
import com.obvavik.db.Database;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

/**
 * Check whether member can administer system.
 */
public final class AdminSystemCheck extends PermissionCheck {

  private final @Nullable HttpServletRequest req;
  
  public AdminSystemCheck(){
    this.req = null;
  }

  public AdminSystemCheck(HttpServletRequest req){
    this.req = req;
  }
  
  /**
   * Also replaces the inherited checkAllowed flag, which otherwise stays true.
   */
  public AdminSystemCheck(boolean checkAllowed){
    this.req = null;
    super.checkAllowed = checkAllowed;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    if (!AdminRule.checkLicense(db, perm, this.req))
      return false;
    return perm.getAdminSystem();
  }
}
