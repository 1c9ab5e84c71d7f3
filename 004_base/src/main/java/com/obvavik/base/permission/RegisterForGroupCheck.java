/*
 * Decides whether the current user may register for a given group, and keeps a message explaining
 * any refusal for getMessage.
 */
package com.obvavik.base.permission;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import org.jspecify.annotations.Nullable;

/**
 * This class is used to represent permission control on the process for registering for groups.
 */
public final class RegisterForGroupCheck extends PermissionCheck {

  public RegisterForGroupCheck(Group group) {
    this.grp = group;
  }

  private @Nullable Member mem = null;
  private @Nullable String message = null;

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    boolean res = false;
    // Branches are tried in order: group-edit rights grant access outright, then come a member
    // mismatch, a public control group, and finally a user-details flag named after the control
    // group.
    if (perm.getEditGroup()) {
        res = true;
      } else if (this.mem != null && !this.mem.getId().equals(perm.getMemberId())) {
        this.message = "Your login does not match the registration details.";
      } else if (GroupRule.isPublicGroup(this.grp.getControlGroupName())) {
        res = true;
      } else if ((perm.getUserDetails() != null) && (this.grp.getControlGroupName() != null)
          && perm.getUserDetails().flags().containsKey(this.grp.getControlGroupName())) {
        res = true;
      } else {
        this.message = "You do not have access to register for this group.";
      }
    return res;
  }

  @Override
  public String getMessage() {
    // Null when access was granted or hasAccess has not run yet.
    return this.message;
  }

}
