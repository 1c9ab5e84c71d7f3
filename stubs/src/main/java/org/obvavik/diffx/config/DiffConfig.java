// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.config;

/**
 * Options for loading XML into token sequences.
 */
public final class DiffConfig {

  private static final DiffConfig DEFAULT = new DiffConfig(true, true);

  private final boolean namespaceAware;
  private final boolean whitespacePreserved;

  private DiffConfig(boolean namespaceAware, boolean whitespacePreserved) {
    this.namespaceAware = namespaceAware;
    this.whitespacePreserved = whitespacePreserved;
  }

  /**
   * @return the default: namespace-aware, whitespace preserved (stripped later by the caller).
   */
  public static DiffConfig getDefault() {
    return DEFAULT;
  }

  /** @return whether elements and attributes are loaded with their namespace URI. */
  public boolean isNamespaceAware() {
    return this.namespaceAware;
  }

  /** @return whether whitespace-only text is kept. */
  public boolean isWhitespacePreserved() {
    return this.whitespacePreserved;
  }
}
