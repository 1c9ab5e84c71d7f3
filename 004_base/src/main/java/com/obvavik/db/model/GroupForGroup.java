package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.Persistent;
import com.obvavik.db.Table;

import org.jspecify.annotations.Nullable;

/**
 * A subgroup link: the members of {@link #getMemberGroup()} belong to {@link #getGroup()}.
 */
public final class GroupForGroup extends Persistent {

  /** The table of subgroup links. */
  public static final Table<GroupForGroup> TABLE = new Table<>("group_for_group", () -> new GroupForGroup(null));

  /**
   * Private: links come only from the table's factory. There is no create or insert here, so this
   * class only reads.
   */
  private GroupForGroup(@Nullable Database db) {
    super(TABLE, db);
  }

  /**
   * The group that gains members through this link.
   */
  public Group getGroup() { return ref(Group.TABLE, "group_id"); }

  /**
   * The subgroup whose members are counted in getGroup().
   */
  public Group getMemberGroup() { return ref(Group.TABLE, "member_group_id"); }

  /** @return Whether listed, null to inherit. */
  public @Nullable Boolean getListed() { return bool("listed"); }

  /** @return The notification kind, null to inherit. */
  public @Nullable String getNotification() { return str("notification"); }

  /** @return The role flag letters, null to inherit. */
  public @Nullable String getRoleFlags() { return str("role_flags"); }
}
