package com.obvavik.db.model;

/**
 * The role of a member in a group, worked out from the membership flags.
 */
public enum Role {

  GUEST("guest", "Guest"),
  REVIEWER("reviewer", "Reviewer"),
  CONTRIBUTOR("contributor", "Contributor"),
  MANAGER("manager", "Manager"),
  APPROVER("approver", "Approver"),
  MODERATOR("moderator", "Moderator"),
  /**
   * The attribute key "moderator_approve" differs from the constant name. Write attribute(), not
   * name().
   */
  MODERATOR_AND_APPROVER("moderator_approve", "Moderator and approver");

  private final String attribute;
  private final String title;

  /**
   * The attribute is the lower-case key used in attributes; the title is for display.
   */
  Role(String attribute, String title) {
    this.attribute = attribute;
    this.title = title;
  }

  /** @return The lower-case key of the role, as written in attributes. */
  public String attribute() {
    return this.attribute;
  }

  /** @return The display title of the role. */
  public String title() {
    return this.title;
  }
}
