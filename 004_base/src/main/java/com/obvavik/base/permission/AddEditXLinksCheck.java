package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.jspecify.annotations.Nullable;

/**
 * Checks whether the member can add/edit in-bound links with a user specified approval process
 */
public final class AddEditXLinksCheck extends PermissionCheck {

  /**
   * Whether the permission is approver or just editor
   * Default: false
   */
  private boolean approver = false;

  /**
   * Set of permissions to add/edit in-bound links
   *
   * @param group The group
   * @param uri   The uri
   */
  public AddEditXLinksCheck(@Nullable Group group, @Nullable URI uri) {
    super.grp = group;
    super.uri = uri;
  }

  /**
   * Set of permissions to add/edit in-bound links with a user specified approval process
   *
   * @param group    The group
   * @param uri      The uri
   * @param approver Set if links are added as approved
   */
  public AddEditXLinksCheck(@Nullable Group group, @Nullable URI uri, boolean approver) {
    super.grp = group;
    super.uri = uri;
    this.approver = approver;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // The editor permission is always required, and the approve permission is required only when
    // links are added as approved.
    return perm.getAddEditXLinks() && (!this.approver || perm.getApproveAllXLinks());
  }

}
