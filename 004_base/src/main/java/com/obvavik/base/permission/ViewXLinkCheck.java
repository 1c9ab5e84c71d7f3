package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Iterator;

import org.slf4j.LoggerFactory;

/**
 * This class is used to represent permission control on the viewing XLink process.
 */
public final class ViewXLinkCheck extends PermissionCheck
{

  /**
   *
   * @param xl XLink being checked
   */
  public ViewXLinkCheck(XLink xl)
  {
    this.xl = xl;
  }

  /**
   *
   * @param xl  XLink being checked
   * @param uri URI being checked
   */
  public ViewXLinkCheck(URI uri, XLink xl)
  {
    this.uri = uri;
    this.xl = xl;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm)
  {
    Iterator<GroupForXLink> gfxi = this.xl.getGroupsForXLink();
    while (gfxi.hasNext())
    {
      Group grp = gfxi.next().getGroup();
      // A group counts when it has the 'p' flag or when it is among the user's display groups.
      boolean groupValid = grp.hasFlag('p') || perm.getDisplayGroups().contains(grp.getName());
      // An unaccepted XLink is only visible to users who can edit all XLinks.
      if (groupValid && (xl.isAccepted() || perm.getEditAllXLinks()))
      {
        return true;
      }
    }
    // If no group grants access, only author-only XLinks can still be viewed, and only by their
    // author.
    if (this.xl.isAuthorOnly())
    {
      if (this.xl.getMember() == null && this.xl.getExternalUserId() == null)
      {
        // An author-only XLink with neither a member nor an external author is visible to everyone.
        return true;
      }
      try
      {
        Long memberid = perm.getMemberId();
        Member mem = null;
        if (memberid != null)
        {
          mem = DatabaseQuery.getMemberById(db, memberid);
          if (mem == null)
          {
            // A member ID that matches no member is treated as an error and denies access.
            throw new DatabaseException("Member not found with ID: " + memberid);
          }
        }
        // Compared as rows, so the author matches whichever database loaded the XLink.
        if ((mem != null && mem.equals(this.xl.getMember()))
            || perm.matchExternalUserId(this.xl.getExternalUserId()))
        {
          return true;
        }
      }
      catch (DatabaseException ex)
      {
        LoggerFactory.getLogger(ViewXLinkCheck.class).error("Unable to perform check", ex);
      }
      return false;
    }
    return false;
  }

}
