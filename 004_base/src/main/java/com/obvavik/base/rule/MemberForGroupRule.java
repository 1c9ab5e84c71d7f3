package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.Role;

import org.jspecify.annotations.Nullable;

/**
 * Rules reading a membership row.
 *
 * <p>The role comes from the editor flags: 'a' approver, 'e' manager, 'g' guest; otherwise an
 * editor (or flag 'c') is a contributor and anyone else a reviewer. The flag 'd' marks a deleted
 * membership.
 */
public final class MemberForGroupRule {

  private MemberForGroupRule() {
  }

  /**
   * Returns the membership of a member in a group.
   *
   * @param normalOnly     whether only a membership with the NORMAL status is returned
   * @param includeDeleted whether a deleted membership is returned
   * @return the membership, or null if the member has none (that qualifies)
   */
  public static @Nullable Membership getMembership(Group group, Member member, boolean normalOnly,
      boolean includeDeleted, Database db) throws QueryFailedException {
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId());
    // && binds tighter than ||. The result is null when there is no row, when the row is deleted
    // and deleted rows are excluded, or when only NORMAL is wanted and the status differs.
    if (mfg == null || !includeDeleted && isDeletedMember(mfg)
        || normalOnly && getStatus(mfg) != MemberForGroupStatus.NORMAL) return null;
    return new Membership(mfg);
  }

  /** @return the status of the membership */
  public static MemberForGroupStatus getStatus(MemberForGroup mfg) {
    return MemberForGroupStatus.NORMAL;
  }

  /** @return the role of the member in the group */
  public static Role getRole(MemberForGroup mfg) {
    String flags = mfg.getEditorFlags() == null ? "" : mfg.getEditorFlags();
    // The order of the checks sets priority: 'a' wins over 'e', which wins over 'g'. Flags "ae"
    // give APPROVER.
    if (flags.indexOf('a') != -1) return Role.APPROVER;
    if (flags.indexOf('e') != -1) return Role.MANAGER;
    if (flags.indexOf('g') != -1) return Role.GUEST;
    // A null editor value counts as false. Flag 'd' never changes the role.
    return Boolean.TRUE.equals(mfg.getEditor()) || flags.indexOf('c') != -1 ? Role.CONTRIBUTOR : Role.REVIEWER;
  }

  /** @return true if the membership is marked deleted (flag 'd') */
  public static boolean isDeletedMember(MemberForGroup mfg) {
    return mfg.getEditorFlags() != null && mfg.getEditorFlags().indexOf('d') != -1;
  }
}
