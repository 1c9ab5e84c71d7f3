// Small replacement for the outside library org.obvavik.berlioz, written from the project's callers.
package org.obvavik.berlioz.furi;

import org.jspecify.annotations.Nullable;

/**
 * The values of the variables of a URI template.
 */
public interface Parameters {

  /**
   * @param name  The variable name.
   * @param value The value.
   */
  void set(String name, String value);

  /**
   * @param name The variable name.
   *
   * @return The value; <code>null</code> if undefined.
   */
  @Nullable String get(String name);

}
