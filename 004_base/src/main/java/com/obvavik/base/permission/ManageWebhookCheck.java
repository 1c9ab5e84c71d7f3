package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Checks whether the member can manage webhooks (an administrator permission).
 */
public final class ManageWebhookCheck extends PermissionCheck {

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getManageWebhook();
  }

}
