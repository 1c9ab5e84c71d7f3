package com.obvavik.db.util;

import com.obvavik.db.model.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Group helpers.
 */
public final class Groups {

  private Groups() {
  }

  /** @return The names of the groups, in order, in a new list. */
  public static List<String> getGroupNames(Collection<Group> groups) {
    // Keeps the collection's order and any duplicate names.
    List<String> names = new ArrayList<>(groups.size());
    for (Group g : groups) names.add(g.getName());
    return names;
  }
}
