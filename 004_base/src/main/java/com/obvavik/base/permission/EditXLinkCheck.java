package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import org.slf4j.LoggerFactory;

/**
 * Checks whether the member can edit the inbound link
 */
public final class EditXLinkCheck extends PermissionCheck {

  /**
   * True to ensure edit is permitted if changing the author
   */
  private boolean changeAuthor = false;
  
  /**
   * True to ensure edit is permitted if changing the created date
   */
  private boolean changeCreated = false;
  
  public EditXLinkCheck(URI uri, XLink xl) {
    super.uri = uri;
    super.xl  = xl;
  }
 
  public EditXLinkCheck(String uristring, XLink xl) {
    super.uriString = uristring;
    super.xl = xl;
  }

  public void setChangeAuthor(boolean changeAuthor) {
    this.changeAuthor = changeAuthor;
  }

  public void setChangeCreated(boolean changeCreated) {
    this.changeCreated = changeCreated;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Super permissions
    if (perm.getEditAllXLinks()) return true;
    
    // Cannot change created date of links in general
    assert this.xl != null;
    // Apart from the edit-all case above, changing the created date is always refused.
    if (changeCreated) return false;

    // Author may only change on author-only links without a member
    if (changeAuthor && (xl.getMember() != null || !xl.isAuthorOnly())) return false;
    
    // Check
    boolean access = false;
    try {
      Long memberid = perm.getMemberId();
      Member mem = null;
      if (memberid != null)
        mem = DatabaseQuery.getMemberById(db, memberid);
      if (memberid != null && mem == null)
        throw new DatabaseException("Member not found with ID: " + memberid);
      // Unlike the archive and delete checks, ownership here is tested with equals, not by
      // reference.
      access = (perm.getEditXLinks() || xl.isAuthorOnly()) && 
          // ... and they either own the xlink or have been given access to 
          // perform actions against the xlink as an external user
          ((mem != null && mem.equals(xl.getMember())) || 
              perm.matchExternalUserId(xl.getExternalUserId()));
    } catch (DatabaseException ex) {
      // A lookup failure is logged and access stays false.
      LoggerFactory.getLogger(EditXLinkCheck.class).error("Unable to perform check", ex);
    }
    return access;
  }

}
