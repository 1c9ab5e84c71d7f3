// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.xml;

import java.util.ArrayList;

import org.obvavik.diffx.token.XMLToken;

/**
 * A sequence of XML tokens in document order, with the namespaces it declares.
 */
public class Sequence extends ArrayList<XMLToken> {

  private static final long serialVersionUID = 1L;

  private final transient NamespaceSet namespaces = NamespaceSet.noNamespace();

  /** An empty sequence. */
  public Sequence() {
  }

  /**
   * @param namespace a namespace used in this sequence
   */
  public void addNamespace(Namespace namespace) {
    this.namespaces.add(namespace);
  }

  /** @return the namespaces used in this sequence */
  public NamespaceSet getNamespaces() {
    return this.namespaces;
  }
}
