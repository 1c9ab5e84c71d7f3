package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.Persistent;
import com.obvavik.db.Table;

import org.jspecify.annotations.Nullable;

/**
 * A member's answers to a group's details form, shared by the groups of one owner and form.
 */
public final class MemberGroupDetails extends Persistent {

  /** The table of member details. */
  public static final Table<MemberGroupDetails> TABLE = new Table<>("member_group_details", () -> new MemberGroupDetails(null));

  /** The number of fields. */
  private static final int FIELDS = 15;

  /**
   * Private, so details come only from the table's factory.
   */
  private MemberGroupDetails(@Nullable Database db) {
    super(TABLE, db);
  }

  /** @return The value of a field (1 to 15), or null. */
  public @Nullable String getField(int position) {
    // Positions outside 1 to 15, such as 0 or 16, give null without reading any column. Position 3
    // reads column field3.
    return position >= 1 && position <= FIELDS ? str("field" + position) : null;
  }
}
