package com.obvavik.base.rule;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Groups all details of a user for a specific group,
 * including subgroup role and inheritance.
 *
 * <p>The memberForGroup may be null! This indicates that the row has a subgroup but the member
 * is not a member of the main group.
 */
public final class Membership {

  private final Group parentGroup;
  private final Map<GroupForGroup, MemberForGroup> subgroups = new HashMap<>();

  private final Member member;
  private final @Nullable MemberForGroup memberForGroup;

  /**
   * The computed role for subgroups
   */
  private @Nullable SubGroupRole role = null;

  /**
   * If true - no subgroup defines an explicit role.
   */
  private boolean inheritRole = true;

  /**
   * The computed notification for subgroups
   */
  private @Nullable Notification notification = null;

  /**
   * If true - no subgroup defines an explicit notification.
   */
  private boolean inheritNotification = true;

  /**
   * The computed listed for subgroups
   */
  private boolean listed = false;

  /**
   * If true - no subgroup defines an explicit listed flag.
   */
  private boolean inheritListed = true;

  /**
   * Creates a new object with a {@link MemberForGroup}.
   *
   * @param mfg the member for group relationship
   */
  public Membership(MemberForGroup mfg) {
    this.member = mfg.getMember();
    this.parentGroup = mfg.getGroup();
    this.memberForGroup = mfg;
  }

  /**
   * Return true if the role is inherited, that is,
   * if no role is explicitly defined for the subgroup.
   */
  public boolean isInheritRole() {
    return this.inheritRole;
  }

  /**
   * Return true if the notification is inherited, that is,
   * if no notification is explicitly defined for the subgroup.
   */
  public boolean isInheritNotification() {
    return this.inheritNotification;
  }

  /**
   * Return true if the listed flag is inherited, that is,
   * if no listed flag is explicitly defined for the subgroup.
   */
  public boolean isInheritListed() {
    return this.inheritListed;
  }

  /**
   * Return true if memberForGroup is null, that is,
   * if the user is a member of a subgroup but not of the main group.
   */
  public boolean isSubGroupMember() {
    return this.memberForGroup == null;
  }

  public @Nullable Long getMemberForGroupID() {
    return this.memberForGroup == null ? null : this.memberForGroup.getId();
  }

  public Collection<GroupForGroup> getSubgroups() {
    return this.subgroups.keySet();
  }

  public @Nullable String getSubgroupsAsString() {
    StringBuilder subgroupsAsString = new StringBuilder();
    for (GroupForGroup subgroup : this.subgroups.keySet()) {
      if (subgroupsAsString.length() > 0) {
        subgroupsAsString.append(',');
      }
      subgroupsAsString.append(subgroup.getMemberGroup().getName());
    }
    return subgroupsAsString.length() > 0 ? subgroupsAsString.toString() : null;
  }

  /**
   * Creates a new object with a {@link Member}.
   * This indicates that the user is only a member of subgroups
   *
   * @param mainGroup the parent group
   * @param m the member of the group
   */
  public Membership(Group mainGroup, Member m) {
    this.member = m;
    this.parentGroup = mainGroup;
    this.memberForGroup = null;
  }

  public Member getMember() {
    return this.member;
  }

  public Group getGroup() {
    return this.parentGroup;
  }

  public void addSubGroup(GroupForGroup subgroup, MemberForGroup mfg) {
    // Only subgroup memberships with NORMAL status are recorded, so pending or other statuses
    // never affect the computed values.
    if (MemberForGroupStatus.NORMAL == MemberForGroupRule.getStatus(mfg))
      this.subgroups.put(subgroup, mfg);
  }

  public @Nullable Role getRole() {
    // A direct membership always wins over subgroup memberships, which are then ignored.
    if (this.memberForGroup != null) return  MemberForGroupRule.getRole(this.memberForGroup);
    computeFields();
    return this.role == null ? null : this.role.role();
  }

  public boolean getListed() {
    // A null listed value on the direct membership counts as not listed.
    if (this.memberForGroup != null) return this.memberForGroup.getListed() == Boolean.TRUE;
    computeFields();
    return this.listed;
  }

  public @Nullable Notification getNotification() {
    if (this.memberForGroup != null) return Notification.forType(this.memberForGroup.getNotification());
    computeFields();
    return this.notification;
  }

  public @Nullable Date getCreated() {
    if (this.memberForGroup != null) return this.memberForGroup.getCreated();
    return null;
  }

  public @Nullable MemberGroupDetails getMemberGroupDetails() {
    if (this.memberForGroup != null) return this.memberForGroup.getMemberGroupDetails();
    return null;
  }

  /**
   * Returns whether this member is deleted for the group, or for all subgroups
   * if the member is only a subgroup member.
   */
  public boolean isDeleted() {
    if (this.memberForGroup != null) return MemberForGroupRule.isDeletedMember(this.memberForGroup);
    // Delete only if all subgroups are deleted
    for (MemberForGroup submfg : this.subgroups.values()) {
      if (!MemberForGroupRule.isDeletedMember(submfg)) return false;
    }
    return true;
  }

  /**
   * Returns the status for this member in this group.
   *
   * <p>This method returns only valid information if the member is an actual member of the group.
   * If the user is only a subgroup member, it always returns <code>NORMAL</code>.
   *
   * @see MemberForGroupRule#getStatus(MemberForGroup)
   */
  public MemberForGroupStatus getStatus() {
    if (this.memberForGroup != null) return MemberForGroupRule.getStatus(this.memberForGroup);
    return MemberForGroupStatus.NORMAL;
  }

  private void computeFields() {
    // Results are cached once both role and notification are set; if either stays null, the loop
    // runs again and may reset the inherit flags.
    if (this.role != null && this.notification != null) return;
    for (Map.Entry<GroupForGroup, MemberForGroup> e : subgroups.entrySet()) {
      GroupForGroup subgroup = e.getKey();
      MemberForGroup mfg = e.getValue();
      SubGroupRole subgroupRole = null;
      if (subgroup.getRoleFlags() != null) {
        subgroupRole = SubGroupRole.forGroupForGroupFlags(subgroup.getRoleFlags());
        // An explicit role on the subgroup link overrides the member's own role in that subgroup.
        this.inheritRole = false;
      } else {
        Role role = MemberForGroupRule.getRole(mfg);
        if (role != null) {
          subgroupRole = SubGroupRole.forAttribute(role.attribute());
        }
      }
      // The highest role is the most permissive
      if (subgroupRole != null && subgroupRole.isHigher(this.role)) {
        this.role = subgroupRole;
      }

      if (subgroup.getNotification() != null) this.inheritNotification = false;
      // A notification set on the link overrides the member's own one in the subgroup.
      Notification subgroupNotification = Notification.forType(subgroup.getNotification() == null ? mfg.getNotification() : subgroup.getNotification());
      // The highest notification is the most permissive
      if (this.notificationIsHigher(subgroupNotification, this.notification)) {
        this.notification = subgroupNotification;
      }

      if (subgroup.getListed() != null) this.inheritListed = false;
      // Listed becomes true if any subgroup lists the member, and it is never reset to false.
      if ((subgroup.getListed() != null && subgroup.getListed()) ||
        (subgroup.getListed() == null && mfg.getListed() != null && mfg.getListed())) {
        this.listed = true;
      }
    }
  }

  /**
   * Order from highest to lowest is IMMEDIATE, ESSENTIAL, DAILY, WEEKLY, NONE; a null n1 never
   * wins and a null n2 always loses.
   */
  private boolean notificationIsHigher(@Nullable Notification n1, @Nullable Notification n2) {
    if (n1 == null) return false;
    if (n2 == null) return true;
    // IMMEDIATE beats everything, including another IMMEDIATE, so ties still replace the current
    // value.
    if (n1 == Notification.IMMEDIATE) return true;
    if (n1 == Notification.ESSENTIAL && (n2 == Notification.DAILY || n2 == Notification.WEEKLY || n2 == Notification.NONE)) {
      return true;
    }
    if (n1 == Notification.DAILY && (n2 == Notification.WEEKLY || n2 == Notification.NONE)) {
      return true;
    }
    if (n1 == Notification.WEEKLY && n2 == Notification.NONE) {
      return true;
    }
    return false;
  }
}
