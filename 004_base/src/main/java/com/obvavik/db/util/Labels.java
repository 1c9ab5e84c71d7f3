package com.obvavik.db.util;

import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Labels: comma-separated on a URI, the "label" property of an XLink.
 */
public final class Labels {

  private static final String LABEL = "label";

  private Labels() {
  }

  /** Replaces the labels of the URI. */
  public static void setLabels(URI uri, String[] labels) {
    List<String> clean = clean(labels);
    // Clears the column instead of storing "" when no label is left.
    uri.setLabels(clean.isEmpty() ? null : String.join(",", clean));
  }

  /** Replaces the labels of the XLink. */
  public static void setLabels(XLink xl, String[] labels) {
    // No labels removes the property.
    ObjectProperties.setXLinkProperty(xl, LABEL, clean(labels));
  }

  /** Adds labels to the XLink, keeping those it has; null adds none. */
  public static void addLabels(XLink xl, String @Nullable [] labels) {
    if (labels == null || labels.length == 0) return;
    // Existing labels stay first and new ones go after them, without duplicates.
    Set<String> all = new LinkedHashSet<>(Arrays.asList(getLabels(xl)));
    all.addAll(clean(labels));
    ObjectProperties.setXLinkProperty(xl, LABEL, new ArrayList<>(all));
  }

  /** @return The labels of the XLink, none if it has none. */
  public static String[] getLabels(XLink xl) {
    List<String> labels = ObjectProperties.toMap(xl.getProperties()).get(LABEL);
    return labels == null ? new String[0] : labels.toArray(new String[0]);
  }

  private static List<String> clean(String[] labels) {
    Set<String> clean = new LinkedHashSet<>();
    for (String label : labels) {
      // Null and blank entries are skipped, and the rest are trimmed before duplicates are
      // dropped, so " a" and "a" give one "a".
      if (label != null && !label.isBlank()) clean.add(label.trim());
    }
    return new ArrayList<>(clean);
  }
}
