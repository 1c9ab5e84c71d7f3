package com.obvavik.base.diff;

import java.util.AbstractList;
import java.util.List;

import org.obvavik.diffx.xml.NamespaceSet;

/**
 * The result of tracking the origins of a content: its tokens in order, each with its origin,
 * and the namespaces of the last version.
 *
 * @param <T> the type of origin
 */
public final class TrackedSequence<T> extends AbstractList<TrackedToken<T>> {

  private final NamespaceSet namespaces;
  private final List<TrackedToken<T>> tokens;

  /**
   * @param namespaces the namespaces used by the tokens
   * @param tokens     the tracked tokens
   */
  public TrackedSequence(NamespaceSet namespaces, List<TrackedToken<T>> tokens) {
    this.namespaces = namespaces;
    // The tokens are copied into an unmodifiable list, so later changes to the caller's list have
    // no effect; List.copyOf rejects null tokens.
    this.tokens = List.copyOf(tokens);
  }

  /** @return the namespaces used by the tokens */
  public NamespaceSet getNamespaces() {
    return this.namespaces;
  }

  /**
   * Only get and size are overridden, so AbstractList makes add, set and remove throw
   * UnsupportedOperationException.
   */
  @Override
  public TrackedToken<T> get(int index) {
    return this.tokens.get(index);
  }

  @Override
  public int size() {
    return this.tokens.size();
  }
}
