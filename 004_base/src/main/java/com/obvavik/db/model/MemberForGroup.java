package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Persistent;
import com.obvavik.db.Table;

import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * The membership of a member in a group.
 */
public final class MemberForGroup extends Persistent {

  /** The table of memberships. */
  public static final Table<MemberForGroup> TABLE = new Table<>("member_for_group", () -> new MemberForGroup(null));

  /**
   * Private, so memberships come only from create or the table's factory.
   */
  private MemberForGroup(@Nullable Database db) {
    super(TABLE, db);
  }

  /** @return A new membership, stored when added to a group. */
  public static MemberForGroup create(Database db) {
    return new MemberForGroup(db);
  }

  /** Stores the membership (once); returns it. */
  public MemberForGroup insert(Database db) throws DatabaseException {
    insertRow(db);
    return this;
  }

  public @Nullable Date getCreated() { return date("created"); }

  /**
   * There is no setter here. group_id is filled when the membership is added through
   * Group.addMembersForGroup.
   */
  public Group getGroup() { return ref(Group.TABLE, "group_id"); }

  public Member getMember() { return ref(Member.TABLE, "member_id"); }

  /** Sets the member, and the creation date if not set yet. */
  public void setMember(Member m) {
    set("member_id", m);
    // Fills the date only when it is missing, so calling setMember again on an existing membership
    // keeps the first creation date.
    if (getCreated() == null) set("created", new Date());
  }

  public @Nullable Boolean getListed() { return bool("listed"); }

  public void setListed(@Nullable Boolean b) { set("listed", b); }

  /** @return The notification kind ("Immediate", …), or null. */
  public @Nullable String getNotification() { return str("notification"); }

  public void setNotification(@Nullable String s) { set("notification", s); }

  /**
   * A single yes-or-no value. The finer editor roles are read from getEditorFlags.
   */
  public @Nullable Boolean getEditor() { return bool("editor"); }

  public void setEditor(@Nullable Boolean b) { set("editor", b); }

  /** @return The editor flag letters ("e" manager, "a" approver, …), or null. */
  public @Nullable String getEditorFlags() { return str("editor_flags"); }

  public void setEditorFlags(@Nullable String s) { set("editor_flags", s); }

  /** @return The member's answers to the group's details form, or null. */
  public @Nullable MemberGroupDetails getMemberGroupDetails() { return ref(MemberGroupDetails.TABLE, "member_group_details_id"); }
}
