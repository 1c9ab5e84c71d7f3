// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.config;

/**
 * Options for loading XML into token sequences; the only one is the default (namespace-aware,
 * whitespace kept for the caller to strip), which {@link org.obvavik.diffx.load.SAXLoader} applies.
 */
public final class DiffConfig {

  private static final DiffConfig DEFAULT = new DiffConfig();

  private DiffConfig() {
  }

  /** @return the default options */
  public static DiffConfig getDefault() {
    return DEFAULT;
  }
}
