package com.obvavik.db.oauth;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * An OAuth scope; {@link #toString()} gives its token as written in requests ("project-manager").
 */
public enum Scope {

  ALL, ADMIN, GUEST, REVIEWER, CONTRIBUTOR, MANAGER, APPROVER,
  SERVER_CONTRIBUTOR, SERVER_MANAGER, SERVER_APPROVER,
  PROJECT_CONTRIBUTOR, PROJECT_MANAGER, SERVER_PROJECT_MANAGER, PROJECT_CREATOR,
  DEVELOPER, ACCOUNT_MANAGER, OAUTH_MANAGER, WEBHOOK_MANAGER;

  /**
   * Computed once per constant: SERVER_PROJECT_MANAGER gives "server-project-manager".
   */
  private final String token = name().toLowerCase(Locale.ROOT).replace('_', '-');

  @Override
  public String toString() {
    return this.token;
  }

  /** @return The scope of that token, or null if unknown. */
  public static @Nullable Scope fromString(String token) {
    for (Scope s : values()) {
      // The match is exact and case-sensitive, so "Admin" is unknown.
      if (s.token.equals(token)) return s;
    }
    return null;
  }

  /** @return A new mutable set of the known scopes in a list separated by spaces or commas. */
  public static Set<Scope> fromDelimitedString(@Nullable String scopes) {
    Set<Scope> found = EnumSet.noneOf(Scope.class);
    if (scopes == null) return found;
    // A leading separator yields an empty first token, which is dropped like any unknown: "
    // admin,,guest" gives {ADMIN, GUEST}.
    for (String token : scopes.split("[\\s,]+")) {
      Scope s = fromString(token);
      if (s != null) found.add(s);
    }
    return found;
  }
}
