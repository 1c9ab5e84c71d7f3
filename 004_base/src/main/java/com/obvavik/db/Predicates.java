package com.obvavik.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Filters for the relations of model objects ({@code uri.getLocators(p)}, {@code loc.getXLinksForLocator(p)}, …).
 * The database argument is not used: no query runs until the relation is read.
 */
public final class Predicates {

  private Predicates() {
  }

  /** @return Locators whose fragment is that one, ignoring case. */
  public static Predicate predicateLocatorFragment(Database db, String fragment) {
    // LOWER on both sides makes the match ignore case.
    return new Predicate("LOWER(t.fragment) = LOWER(?)", List.of(fragment));
  }

  /** @return Locator links whose role contains that text. */
  public static Predicate predicateXLinkForLocatorRoleContains(Database db, String text) {
    // The text is wrapped in %, but any % or _ inside it still acts as a wildcard.
    return new Predicate("t.role LIKE ?", List.of("%" + text + "%"));
  }

  /** @return Locator links whose XLink has a content role like one of those (SQL LIKE patterns). */
  public static Predicate predicateXLinkForLocatorContentRoleLike(Database db, String[] roles) {
    // No roles matches nothing; an empty OR would not be valid SQL.
    if (roles.length == 0) return new Predicate("FALSE", List.of());
    // For example, two roles give "x.content_role LIKE ? OR x.content_role LIKE ?".
    String likes = String.join(" OR ", Collections.nCopies(roles.length, "x.content_role LIKE ?"));
    return new Predicate("t.xlink_id IN (SELECT x.id FROM xlink x WHERE " + likes + ")", List.of((Object[]) roles));
  }

  /** @return Group links to a group of those names. */
  public static Predicate predicateGroupsForXLinkByGroups(Database db, Collection<String> names) {
    return groupIn(names);
  }

  /** @return Locator links whose XLink was written by that e-mail address after that date. */
  public static Predicate predicateXLinkForLocatorAuthorEmailDateAfter(Database db, String email, Date after) {
    return new Predicate("t.xlink_id IN (SELECT x.id FROM xlink x WHERE LOWER(x.author_email) = LOWER(?) AND x.date > ?)",
        List.of(email, after));
  }

  /** @return Memberships of a group of those names. */
  public static Predicate predicateMemberForGroupByGroups(Database db, Collection<String> names) {
    return groupIn(names);
  }

  private static Predicate groupIn(Collection<String> names) {
    // No names matches nothing; an empty IN () would not be valid SQL.
    if (names.isEmpty()) return new Predicate("FALSE", List.of());
    String marks = String.join(", ", Collections.nCopies(names.size(), "?"));
    // For example, three names give "?, ?, ?". The parameters follow the collection's iteration
    // order, as the marks do.
    return new Predicate("t.group_id IN (SELECT g.id FROM grp g WHERE g.name IN (" + marks + "))", new ArrayList<>(names));
  }
}
