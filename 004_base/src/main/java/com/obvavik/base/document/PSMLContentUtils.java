/*
 * Helpers that recognise PSML fragment element names and read or write the ps-type entry in an
 * XLink's properties string.
 */
package com.obvavik.base.document;

import com.obvavik.db.model.XLink;
import com.obvavik.db.util.ObjectProperties;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

public final class PSMLContentUtils {

  public static final String STRUCTURE_FRAGMENT_ELEMENT_NAME = "fragment-ref";

  /**
   * Anchored at the start, so it tests only the first element name of a fragment's XML text.
   */
  public static final Pattern FRAGMENT_PATTERN = Pattern.compile("^<(fragment|media-fragment|xref-fragment|properties-fragment)");

  private PSMLContentUtils() {
  }

  public static boolean isMediaFragmentElement(final String name) {
    return "media-fragment".equals(name);
  }

  public static boolean isFragmentElement(final String name) {
    return("fragment".equals(name) || "xref-fragment".equals(name) || "properties-fragment".equals(name)
        || isMediaFragmentElement(name));
  }

  // utility to get the fragment type (properties)
  public static @Nullable String getFragmentType(final @Nullable XLink edit) {
    final String props = edit == null ? null : edit.getProperties();
    if (props == null)
      return null;
    // Example: properties "a=1|ps-type=note|b=2" yield "note". The lazy group stops at the first
    // pipe, so an entry with no pipe after it yields null.
    final Pattern typePattern = Pattern.compile("ps-type=(.*?)\\|");
    final Matcher matcher = typePattern.matcher(props);
    if (!matcher.find())
      return null;
    return matcher.group(1);
  }

  // utility to set the fragment type (properties)
  public static void setFragmentType(final @Nullable XLink edit, final @Nullable String type) {
    // A null XLink or type leaves the properties unchanged.
    if (edit == null || type == null)
      return;
    ObjectProperties.setXLinkProperty(edit, "ps-type", List.of(type));
  }

}
