// Small replacement for the outside library org.obvavik.berlioz, written from the project's callers.
package org.obvavik.berlioz.util;

/**
 * An immutable pair of values.
 *
 * @param first  The first value.
 * @param second The second value.
 */
public record Pair<A, B>(A first, B second) {
}
