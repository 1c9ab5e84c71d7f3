// Small replacement for the outside library org.obvavik.psml (package psml.diff), written from the project's callers.
package org.obvavik.psml.diff;

/**
 * What a PSML diff found.
 */
public final class DiffReport {

  private final boolean changes;

  DiffReport(boolean changes) {
    this.changes = changes;
  }

  /**
   * @return whether anything was inserted or deleted
   */
  public boolean hasChanges() {
    return this.changes;
  }
}
