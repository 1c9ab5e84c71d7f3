package com.obvavik.db.model;

/**
 * The status of a membership, worked out from the membership row.
 */
public enum MemberForGroupStatus {

  /** An active membership. */
  NORMAL;

  @Override
  public String toString() {
    // The lower-case name, so NORMAL prints as "normal".
    return name().toLowerCase();
  }
}
