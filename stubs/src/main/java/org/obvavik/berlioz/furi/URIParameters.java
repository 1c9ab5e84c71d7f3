// Small replacement for the outside library org.obvavik.berlioz, written from the project's callers.
package org.obvavik.berlioz.furi;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * URI template variables held in a map.
 */
public final class URIParameters implements Parameters {

  private final Map<String, String> values = new HashMap<>();

  @Override
  public void set(String name, String value) {
    this.values.put(name, value);
  }

  @Override
  public @Nullable String get(String name) {
    return this.values.get(name);
  }

}
