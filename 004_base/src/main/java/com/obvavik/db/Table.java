package com.obvavik.db;

import java.util.function.Supplier;

/**
 * The table that holds the rows of one persistent type, and how to make an empty instance of it.
 *
 * @param name    The SQL table name.
 * @param factory Makes an empty instance, which the database binds to a row.
 * @param <T>     The persistent type.
 */
public record Table<T extends Persistent>(String name, Supplier<T> factory) {
}
