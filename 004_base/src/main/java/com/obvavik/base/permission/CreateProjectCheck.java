/*
 * Grants project creation only when AdminRule's license check passes and the loaded permissions
 * include create-project.
 */
package com.obvavik.base.permission;

import com.obvavik.base.rule.AdminRule;
import com.obvavik.db.Database;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

/**
 * Check whether the member can create new project
 */
public final class CreateProjectCheck extends PermissionCheck {

  /**
   * Stays null with the no-argument constructor, so the license check then runs without a request.
   */
  private @Nullable HttpServletRequest req = null;
  
  public CreateProjectCheck( ){
  }

  public CreateProjectCheck(HttpServletRequest req){
    this.req = req;
  }
  
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    if (!AdminRule.checkLicense(db, perm, this.req))
      return false;
    return perm.getCreateProject();
  }


}
