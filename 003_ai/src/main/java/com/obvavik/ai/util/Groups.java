package com.obvavik.ai.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class Groups {
  private Groups() {
  }

  /**
   * From groups like "com-obvavik-ui", return only the "highest" scope: if
   * we have "com-obvavik-ui-field", we will get only "com-obvavik-ui".
   *
   * <p><b>Hyphens ('-' U+002D) only.</b></p>
   *
   * @param groups the group names to process
   * @return a specialised collection containing the highest level of scope
   */
  public static List<String> highest(List<String> groups) {
    // Inputs of size 0 or 1 are returned as is, without removing an empty string.
    if (groups.size() <= 1)
      return groups;

    // Copy and sort
    Set<String> sortedUnique = new TreeSet<>(groups);
    List<String> result = new ArrayList<>(sortedUnique.size());
    Set<String> picked = new HashSet<>(sortedUnique.size());

    // pick only highest ancestors in sorted order
    for (String g : sortedUnique) {
      // Empty names are dropped.
      if (g.isEmpty())
        continue;
      if (hasPickedAncestor(g, picked))
        continue;

      result.add(g);
      picked.add(g);
    }

    return result;
  }

  /**
   * @return true if any ancestor (by hyphen boundary) is already picked
   */
  private static boolean hasPickedAncestor(String name, Set<String> picked) {
    int lastHyphenIndex = name.lastIndexOf('-');
    // Checks every hyphen-delimited prefix. For "a-b-c" it tries "a-b", then "a". A leading hyphen
    // at index 0 produces no empty ancestor.
    while (lastHyphenIndex > 0) {
      String ancestor = name.substring(0, lastHyphenIndex);
      if (picked.contains(ancestor))
        return true;
      lastHyphenIndex = name.lastIndexOf('-', lastHyphenIndex - 1);
    }
    return false;
  }

}
