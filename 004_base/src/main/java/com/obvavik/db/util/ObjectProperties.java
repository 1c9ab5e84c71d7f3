package com.obvavik.db.util;

import com.obvavik.db.model.XLink;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The properties of an XLink, stored as URL-encoded {@code name=value} pairs joined by {@code &}; a
 * name may repeat.
 */
public final class ObjectProperties {

  private ObjectProperties() {
  }

  /** @return A new mutable map of the properties, in stored order; empty for null. */
  public static Map<String, List<String>> toMap(@Nullable String props) {
    Map<String, List<String>> map = new LinkedHashMap<>();
    if (props == null || props.isEmpty()) return map;
    for (String pair : props.split("&")) {
      // Skips the empty pieces that "&&" or a trailing "&" leave.
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      // A pair without "=" becomes a name with an empty value: "a&b=1" gives a=[""] and b=["1"].
      String name = decode(eq == -1 ? pair : pair.substring(0, eq));
      String value = eq == -1 ? "" : decode(pair.substring(eq + 1));
      map.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }
    return map;
  }

  /** @return The encoded properties, or null if there are none. */
  public static @Nullable String toString(Map<String, List<String>> map) {
    StringBuilder s = new StringBuilder();
    for (Map.Entry<String, List<String>> e : map.entrySet()) {
      for (String value : e.getValue()) {
        // A name repeats once per value, so a=[1,2] becomes "a=1&a=2". A name with no values
        // writes nothing and is lost.
        if (s.length() > 0) s.append('&');
        s.append(encode(e.getKey())).append('=').append(encode(value));
      }
    }
    // Null rather than "" when there are no properties.
    return s.length() == 0 ? null : s.toString();
  }

  /** Sets a property of the XLink, replacing its values (none removes it). */
  public static void setXLinkProperty(XLink xl, String name, List<String> values) {
    Map<String, List<String>> map = toMap(xl.getProperties());
    if (values.isEmpty()) map.remove(name);
    else map.put(name, new ArrayList<>(values));
    xl.setProperties(toString(map));
  }

  private static String encode(String s) {
    // Encodes "&" and "=" as %26 and %3D, so values can hold the separators. Space becomes "+",
    // which decode turns back into a space.
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  private static String decode(String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }
}
