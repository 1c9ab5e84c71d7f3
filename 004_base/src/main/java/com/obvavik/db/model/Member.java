package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.Persistent;
import com.obvavik.db.Predicate;
import com.obvavik.db.Table;

import java.util.Collection;
import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * A user account.
 */
public final class Member extends Persistent {

  /** The table of members. */
  public static final Table<Member> TABLE = new Table<>("member", () -> new Member(null));

  /**
   * Private, so members come only from the table's factory. There is no create or insert here.
   */
  private Member(@Nullable Database db) {
    super(TABLE, db);
  }

  public String getUsername() { return str("username"); }

  /** @return The e-mail address ("No Email" when there is none). */
  public String getEmail() { return str("email"); }

  public @Nullable String getFirstName() { return str("first_name"); }

  public @Nullable String getSurname() { return str("surname"); }

  public @Nullable String getExternalUserId() { return str("external_user_id"); }

  /** @return The stored password hash ("code$…"), or null if the member has none. */
  public @Nullable String getPassword() { return str("password"); }

  /** @return The preference flag letters (v vacation, t attachments, p must set password), or null. */
  public @Nullable String getSubmitPref() { return str("submit_pref"); }

  /**
   * Replaces the whole string. To add or drop one flag, read the letters, change them and write
   * the result back.
   */
  public void setSubmitPref(@Nullable String s) { set("submit_pref", s); }

  /** @return Whether the preferences hold that flag. */
  public boolean hasSubmitPref(char flag) {
    String prefs = getSubmitPref();
    // Null means no preference is set. The letter may sit anywhere, so order does not matter.
    return prefs != null && prefs.indexOf(flag) != -1;
  }

  /** @return How many bounced mails were received, or null. */
  public @Nullable Integer getBounceReceived() { return integer("bounce_received"); }

  /**
   * Null clears the count.
   */
  public void setBounceReceived(@Nullable Integer n) { set("bounce_received", n); }

  public @Nullable Date getCreated() { return date("created"); }

  public @Nullable Date getActivated() { return date("activated"); }

  public @Nullable Date getLastPasswordChange() { return date("last_password_change"); }

  public @Nullable Date getLastLogin() { return date("last_login"); }

  /**
   * @param predicate A filter from {@link com.obvavik.db.Predicates}, or null for all.
   * @return The memberships of this member that match.
   */
  public Collection<MemberForGroup> getGroupsForMemberCol(@Nullable Predicate predicate) {
    // A null predicate gives every membership of this member.
    return list(MemberForGroup.TABLE, "t.member_id = ?", predicate, getId());
  }
}
