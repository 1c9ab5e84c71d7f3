/*
 * Pairs each Role with a flag string and a rank so that subgroup roles can be compared and looked
 * up from a role attribute or an exact flag string; isHigher lets callers keep the highest role
 * seen.
 */
package com.obvavik.base.rule;

import com.obvavik.db.model.Role;

import org.jspecify.annotations.Nullable;

public enum SubGroupRole {

  GUEST(Role.GUEST, "g", 0),
  REVIEWER(Role.REVIEWER, "r", 1),
  CONTRIBUTOR(Role.CONTRIBUTOR, "c", 2),
  MANAGER(Role.MANAGER, "e", 3),
  APPROVER(Role.APPROVER, "a", 4);

  private final Role role;
  private final String groupForGroupFlags;
  private final int priority;

  SubGroupRole(Role role, String flags, int priority) {
    this.role = role;
    this.groupForGroupFlags = flags;
    this.priority = priority;
  }

  public String title() {
    return this.role.title();
  }

  public String attribute() {
    return this.role.attribute();
  }

  public Role role() {
    return this.role;
  }

  public String groupForGroupFlags() {
    return this.groupForGroupFlags;
  }

  public boolean isHigher(@Nullable SubGroupRole other) {
    // A null other ranks lowest, so the first non-null role always wins; equal ranks give false,
    // keeping the earlier role.
    return other == null || this.priority > other.priority;
  }

  public static @Nullable SubGroupRole forAttribute(String attribute) {
    // Manager and moderator are the same
    if (Role.MODERATOR.attribute().equals(attribute)) return MANAGER;
    // Approver and moderator_approve are the same
    if (Role.MODERATOR_AND_APPROVER.attribute().equals(attribute)) return APPROVER;

    for (SubGroupRole r : values()) {
      if (r.attribute().equals(attribute)) return r;
    }
    return null;
  }

  /**
   * Needs an exact match, so "ce" gives null rather than CONTRIBUTOR or MANAGER.
   */
  public static @Nullable SubGroupRole forGroupForGroupFlags(String flags) {
    for (SubGroupRole r : values()) {
      if (r.groupForGroupFlags().equals(flags)) return r;
    }
    return null;
  }
}
