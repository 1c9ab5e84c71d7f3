package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

import org.jspecify.annotations.Nullable;

/**
 * This class is used to represent permission control on the viewing the process of viewing a member.
 */
public final class ViewMemberCheck extends PermissionCheck
{
  /**
   * A null member never matches the logged-in user, so only the admin-system or manage-account
   * rights can grant access.
   */
  private final @Nullable Member member;
  final @Nullable PermissionCheck check;

  /**
   * @param member  The member to check
   */
  public ViewMemberCheck(@Nullable Member member) {
    this(member, null);
  }

  /**
   * @param member  The member to check
   * @param check   Will access be granted if this permission check is granted?
   */
  public ViewMemberCheck(@Nullable Member member, @Nullable PermissionCheck check)
  {
    this.member = member;
    this.check = check;
    if (this.check != null) {
      // These targets are copied so the lookup for this check fetches the permissions the wrapped
      // check needs.
      this.grp = this.check.grp;
      this.guri = this.check.guri;
      this.uri = this.check.uri;
      this.isFolder = this.check.isFolder;
      this.uriString = this.check.uriString;
      this.xl = this.check.xl;
    }
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm)
  {
    // The && clause binds tighter than the ||, so being the member yourself, admin-system rights,
    // or manage-account rights each pass this gate alone.
    if (perm.getMemberId() != null && this.member != null && perm.getMemberId().equals(this.member.getId())
        || perm.getAdminSystem() || perm.getManageAccount())
    {
      if (this.check == null)
      {
        return true;
      }
      boolean access = this.check.hasAccess(db, perm);
      this.check.access = access;
      // This is set like PermissionManager.check would set it, so getAccessPermission ranks the
      // wrapped check correctly.
      this.check.authenticated = perm.isLoggedIn();
      return access;
    }
    else
    {
      return false;
    }
  }

}
