package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import org.jspecify.annotations.Nullable;

/**
 * Checks whether the member can delete the uri
 */
public final class DeleteURICheck extends PermissionCheck {

  /**
   * Delete uri check
   *
   * @param uri The uri to delete
   */
  public DeleteURICheck(@Nullable URI uri) {
    super.uri= uri;
  }

  /**
   * Delete uri check
   *
   * @param group The group
   * @param uri   The uri to delete
   */
  public DeleteURICheck(@Nullable Group group, @Nullable URI uri) {
    super.grp= group;
    super.uri= uri;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // External URIs also need edit rights on all URLs; for internal ones, delete permission alone
    // decides.
    if (URIs.isExternal(this.uri) && !perm.getEditAllURLs())
      return false;
    return perm.getDeleteURI();
  }

}
