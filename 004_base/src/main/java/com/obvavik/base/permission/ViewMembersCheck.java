package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.jspecify.annotations.Nullable;

/**
 * This class is used to represent permission control on the viewing group members process.
 */
public final class ViewMembersCheck extends PermissionCheck {

  public ViewMembersCheck(@Nullable Group grp) {
    this.grp = grp;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // The result depends only on the view-members flag from the lookup for this group.
    return perm.getViewMembers();
  }

}
