// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.xml;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A mutable set of namespaces keyed by URI, where the first prefix added for a URI is kept.
 */
public final class NamespaceSet implements Iterable<Namespace> {

  private final Map<String, Namespace> namespaces = new LinkedHashMap<>();

  private NamespaceSet() {
  }

  /**
   * @return a new set holding only the empty namespace (no URI, no prefix)
   */
  public static NamespaceSet noNamespace() {
    NamespaceSet set = new NamespaceSet();
    set.add(new Namespace("", ""));
    return set;
  }

  /**
   * Adds a namespace unless its URI is already in the set.
   *
   * @param namespace the namespace to add
   */
  public void add(Namespace namespace) {
    this.namespaces.putIfAbsent(namespace.getUri(), namespace);
  }

  /**
   * Adds all the namespaces of another set.
   *
   * @param other the namespaces to add
   */
  public void add(NamespaceSet other) {
    for (Namespace ns : other) add(ns);
  }

  @Override
  public Iterator<Namespace> iterator() {
    return this.namespaces.values().iterator();
  }
}
