package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Check whether member can archive links to the URI
 */
public final class ArchiveXLinkCheck extends PermissionCheck {

  public ArchiveXLinkCheck(@Nullable Group grp, @Nullable URI uri, XLink xl) {
    super.grp = grp;
    super.uri = uri;
    super.xl = xl;
  }

  public ArchiveXLinkCheck(@Nullable URI uri, XLink xl) {
    super.uri = uri;
    super.xl = xl;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // With archive-all, the link's owner and status are not checked.
    if (perm.getArchiveAllXLinks())
      return true;
    boolean access = false;
    try {
      Long memberId = perm.getMemberId();
      Member mem = null;
      if (memberId != null)
        mem = DatabaseQuery.getMemberById(db, memberId);
      // An id with no matching member ends up as a logged error and a denial.
      if (memberId != null && mem == null)
        throw new DatabaseException("Member not found with ID: " + memberId);
      // The permission, author-only or documentation-draft condition must be met, and the caller
      // must also own the link or match its external user. Ownership is compared as rows.
      access = (perm.getArchiveXLinks() || xl.isAuthorOnly() || 
               ("Documentation-Draft".equals(xl.getStatus()) && xl.getContentRole().startsWith("Documentation"))) && 
               ((mem != null && mem.equals(xl.getMember())) || perm.matchExternalUserId(xl.getExternalUserId()));
    } catch (DatabaseException ex) {
      LoggerFactory.getLogger(ArchiveXLinkCheck.class).error("Unable to perform check", ex);
    }
    return access;
  }

}
