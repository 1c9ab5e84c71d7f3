package com.obvavik.db;

import java.util.List;

/**
 * A filter for the rows of a relation: a SQL condition on the rows (alias {@code t}) and its parameters.
 *
 * @param where  The SQL condition, using {@code t} for the filtered table.
 * @param params The values of its parameters, in order.
 */
public record Predicate(String where, List<Object> params) {
}
