package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;

import org.jspecify.annotations.Nullable;

/**
 * Checks whether the member can edit the URI
 */
public final class EditURICheck extends PermissionCheck {

  /**
   * Set of permissions to edit a URI
   *
   * @param uri The URI
   */
  public EditURICheck(@Nullable URI uri) {
    super.uri = uri;
  }

  /**
   * Set of permissions to edit a URI
   *
   * @param guri The URI
   */
  public EditURICheck(@Nullable GroupURI guri) {
    super.guri = guri;
  }

  /**
   * Set of permissions to edit URIs in a group
   *
   * @param grp The group
   */
  public EditURICheck(@Nullable Group grp) {
    super.grp= grp;
  }

  /**
   * Set of permissions to edit a URI
   *
   * @param group The group
   * @param uri   The URI
   */
  public EditURICheck(@Nullable Group group, @Nullable URI uri) {
    super.grp= group;
    super.uri= uri;
  }

  /**
   * Set of permissions to edit a URI
   *
   * @param group     The group
   * @param uriString The URI string
   */
  public EditURICheck(@Nullable Group group, @Nullable String uriString) {
    super.grp= group;
    super.uriString = uriString;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Only the flag decides; the constructor used only changes which context the permissions are
    // loaded for.
    return perm.getEditURI();
  }

}
