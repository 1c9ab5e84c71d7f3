/*
 * Grants URI archiving from the archive-URI permission alone; the URI and group only set the
 * context that permissions are loaded for.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.jspecify.annotations.Nullable;

/**
 * Check whether member can archive URIs
 */
public final class ArchiveURICheck extends PermissionCheck {

  public ArchiveURICheck(@Nullable URI uri, @Nullable Group grp) {
    super.uri =uri;
    super.grp =grp;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getArchiveURI();
  }

}
