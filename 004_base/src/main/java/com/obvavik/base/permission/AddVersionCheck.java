package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.jspecify.annotations.Nullable;

/**
 * Checks whether the member can add new version of a link.
 */
public final class AddVersionCheck extends PermissionCheck {

  /**
   * Set of permissions to add new version
   *
   * @param group The group
   * @param uri   The uri
   */
  public AddVersionCheck(@Nullable Group group, @Nullable URI uri) {
    super.grp = group;
    super.uri = uri;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
     // A null uri always denies access. Internal URIs need edit rights on the URI, and external
     // ones need edit rights on all URLs, both on top of approving all links.
     return perm.getApproveAllXLinks() && this.uri != null && 
      ((!this.uri.getExternal() && perm.getEditURI()) || 
       (this.uri.getExternal() && perm.getEditAllURLs()));
  }

}
