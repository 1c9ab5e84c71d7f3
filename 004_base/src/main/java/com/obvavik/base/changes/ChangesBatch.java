package com.obvavik.base.changes;

/**
 * A named group of change events, bracketed by {@link ChangesListener#startBatch} and
 * {@link ChangesListener#completeBatch}.
 */
public final class ChangesBatch {

  private final String name;

  /**
   * @param name a description of the batch, for example "Indexing 12 URIs modified by upload"
   */
  public ChangesBatch(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return this.name;
  }
}
