package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.jspecify.annotations.Nullable;

/**
 * Checks whether the member can view the URI.
 */
public final class ViewURICheck extends PermissionCheck {

  /**
   * Set of permissions to view a URI in a group
   *
   * @param group The group
   * @param uri   The URI
   */
  public ViewURICheck(@Nullable Group group, @Nullable URI uri) {
    super.grp = group;
    super.uri = uri;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getViewURI();
  }

}
