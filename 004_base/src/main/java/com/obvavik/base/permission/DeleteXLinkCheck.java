package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Checks whether the member can delete the inbound link
 */
public final class DeleteXLinkCheck extends PermissionCheck {

  /**
   * Delete xlink check
   *
   * @param uri The uri of the link to delete
   * @param xl  The link to delete
   */
  public DeleteXLinkCheck(@Nullable URI uri, @Nullable XLink xl) {
    super.uri= uri;
    super.xl = xl;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Stays false if the lookup throws, so a database failure denies access.
    boolean access=false;
    try {
      Long memberid = perm.getMemberId();
      Member mem = null;
      if (memberid != null)
        mem = DatabaseQuery.getMemberById(db, memberid);
      if (memberid != null && mem == null)
        throw new DatabaseException("Member not found with ID: " + memberid);
      // A null member id always denies, even with delete-all. Ownership is compared as rows, so it
      // holds whichever database loaded the XLink.
      access = (memberid != null && (

          // ...ignoring author and approve status
          (perm.getDeleteAllXLinks() ||

          // ...with the correct permission
          (perm.getDeleteXLinks() && 
            
              // ...and they either own the xlink or have been given access to 
              // perform actions against the xlink as an external user
              ((mem != null && mem.equals(xl.getMember())) ||
                perm.matchExternalUserId(xl.getExternalUserId()))))
              
          ));
    } catch (DatabaseException ex) {
      LoggerFactory.getLogger(DeleteXLinkCheck.class).error("Unable to perform check", ex);
    }
    return access;
  }

}
