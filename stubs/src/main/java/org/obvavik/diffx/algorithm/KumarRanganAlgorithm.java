// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.algorithm;

import java.util.Collections;
import java.util.List;

import com.github.difflib.algorithm.Change;
import com.github.difflib.algorithm.myers.MyersDiffWithLinearSpace;
import com.github.difflib.patch.DeltaType;

import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.api.DiffHandler;
import org.obvavik.diffx.api.Operator;

/**
 * Computes a shortest edit script (the complement of a longest common subsequence) between two
 * token lists, comparing tokens with {@code equals}.
 *
 * <p>The common head and tail are matched first; the rest goes to the linear-space Myers diff of
 * java-diff-utils, which gives the same minimal script as the Kumar-Rangan LCS.
 *
 * @param <T> the type of token
 */
public final class KumarRanganAlgorithm<T> {

  private long threshold = Long.MAX_VALUE;

  /**
   * Sets the largest amount of work allowed: the product of the lengths of the two lists once
   * their common head and tail are removed.
   *
   * @param threshold the maximum, beyond which {@link #diff} fails
   */
  public void setThreshold(long threshold) {
    this.threshold = threshold;
  }

  /**
   * Reports the edit script in sequence order: each token of {@code from} once, as MATCH or DEL,
   * and each token of {@code to} once, as MATCH or INS. MATCH and INS pass the token of
   * {@code to}, DEL the token of {@code from}.
   *
   * @param from    the first (older) list
   * @param to      the second (newer) list
   * @param handler receives the script
   * @throws DiffException if the work exceeds the threshold
   */
  public void diff(List<? extends T> from, List<? extends T> to, DiffHandler<T> handler) throws DiffException {
    int n = from.size();
    int m = to.size();
    int head = 0;
    while (head < n && head < m && from.get(head).equals(to.get(head))) head++;
    int tail = 0;
    while (tail < n - head && tail < m - head && from.get(n - 1 - tail).equals(to.get(m - 1 - tail))) tail++;
    long work = (long) (n - head - tail) * (m - head - tail);
    if (work > this.threshold) {
      throw new DiffException("Too many events to compare (" + work + " > " + this.threshold + ")");
    }
    for (int k = 0; k < head; k++) handler.handle(Operator.MATCH, to.get(k));
    List<T> a = Collections.unmodifiableList(from.subList(head, n - tail));
    List<T> b = Collections.unmodifiableList(to.subList(head, m - tail));
    List<Change> changes = a.isEmpty() || b.isEmpty()
        ? List.of(new Change(DeltaType.CHANGE, 0, a.size(), 0, b.size()))
        : new MyersDiffWithLinearSpace<T>().computeDiff(a, b, null);
    int i = 0;
    int j = 0;
    for (Change c : changes) {
      while (i < c.startOriginal) {
        handler.handle(Operator.MATCH, b.get(j++));
        i++;
      }
      while (i < c.endOriginal) handler.handle(Operator.DEL, a.get(i++));
      while (j < c.endRevised) handler.handle(Operator.INS, b.get(j++));
    }
    while (j < b.size()) handler.handle(Operator.MATCH, b.get(j++));
    for (int k = m - tail; k < m; k++) handler.handle(Operator.MATCH, to.get(k));
  }
}
