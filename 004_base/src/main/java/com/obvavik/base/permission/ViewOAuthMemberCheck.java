package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

import org.jspecify.annotations.Nullable;

/**
 * This class is used to represent permission control on the process of viewing an OAuth client.
 */
public final class ViewOAuthMemberCheck extends PermissionCheck {
  private final @Nullable Member member;

  /**
   * @param member The member to check permission on
   */
  public ViewOAuthMemberCheck(@Nullable Member member) {
    this.member = member;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    Long memberId = perm.getMemberId();
    // The member itself may always view its own OAuth details. Anyone else needs manage-OAuth
    // rights.
    if (this.member != null && memberId != null && memberId.equals(this.member.getId())) {
      return true;
    }
    return perm.getManageOAuth();
  }

}
