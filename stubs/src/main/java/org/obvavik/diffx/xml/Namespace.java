// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.xml;

/**
 * A namespace URI with the prefix it is written with.
 */
public final class Namespace {

  private final String uri;
  private final String prefix;

  /**
   * @param uri    the namespace URI
   * @param prefix the prefix, empty for the default namespace
   */
  public Namespace(String uri, String prefix) {
    this.uri = uri;
    this.prefix = prefix;
  }

  /** @return the namespace URI */
  public String getUri() {
    return this.uri;
  }

  /** @return the prefix */
  public String getPrefix() {
    return this.prefix;
  }
}
