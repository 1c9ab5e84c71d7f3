/*
 * Decides whether the current user may view a member's group memberships. The member themself and
 * holders of system-admin or account-management rights are allowed. Anyone else is allowed only if
 * the member belongs, with normal status, to a group the user manages.
 */
package com.obvavik.base.permission;

import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;

import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * This class is used to represent permission control on the viewing groups.
 */
public final class ViewMemberGroupsCheck extends PermissionCheck {

  private final @Nullable Member member;

  /**
   * @param member  The member to check
   */
  public ViewMemberGroupsCheck(@Nullable Member member) {
    this.member = member;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    Long memberId = perm.getMemberId();
    if (memberId != null && this.member != null && memberId.equals(this.member.getId())) {
      return true;
    }

    if (perm.getAdminSystem() || perm.getManageAccount()) {
      return true;
    } else {
      // Each managed group name is looked up and the member's membership in it fetched; the first
      // NORMAL membership grants access. For example, a user managing groups A and B, where the
      // member is NORMAL only in B, is granted access at B.
      Collection<String> mgroupnames = MemberRule.getManagerGroupnames(perm.getUserDetails());

      for (String groupname : mgroupnames) {
        Group gp;
        try {
          gp = DatabaseQuery.getGroupByName(db, groupname);
        } catch (QueryFailedException ex) {
          LoggerFactory.getLogger(ViewMemberGroupsCheck.class).error("Unable to perform check", ex);
          return false;
        }
        // A group name with no row is skipped, and so is every group when the member is null, so a
        // null member is denied unless the admin rights above apply.
        if (gp != null && this.member != null) {
          MemberForGroup mfg;
          try {
            mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, gp.getId(), this.member.getId());
          } catch (QueryFailedException ex) {
            LoggerFactory.getLogger(ViewMemberGroupsCheck.class).error("Unable to perform check", ex);
            return false;
          }
          if (mfg != null && MemberForGroupRule.getStatus(mfg) == MemberForGroupStatus.NORMAL) {
            return true;
          }
        }
      }

      return false;
    }
  }
}
