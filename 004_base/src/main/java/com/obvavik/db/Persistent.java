package com.obvavik.db;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A row of one table, bound to the {@link Database} that loaded or stored it.
 *
 * <p>Once a row is stored, its setters write through at once. Links to rows that are not stored yet
 * are written when those rows are inserted, and children added to a row are inserted with it.
 * Relations are read lazily, without a database argument, and failures there are unchecked.
 */
public abstract class Persistent {

  /** An action that needs this row to have an id. */
  @FunctionalInterface
  protected interface Action {
    void run(Database db) throws DatabaseException;
  }

  private final Table<?> table;
  private @Nullable Database db;
  private @Nullable Long id;
  private boolean deleted;
  private final Map<String, @Nullable Object> values = new HashMap<>();
  private final List<Action> pending = new ArrayList<>();

  /**
   * @param table The table of the row.
   * @param db    The database it belongs to, null until inserted.
   */
  protected Persistent(Table<?> table, @Nullable Database db) {
    this.table = table;
    this.db = db;
  }

  /** @return The id of the row, null before it is inserted. */
  public Long getId() {
    return this.id;
  }

  final boolean isStored() {
    return this.id != null && !this.deleted;
  }

  final void bind(Database database, Long rowId) {
    this.db = database;
    this.id = rowId;
  }

  /** Replaces the values with those just read, keeping links to rows that are not stored yet. */
  final void refresh(Map<String, @Nullable Object> row) {
    for (Map.Entry<String, @Nullable Object> e : row.entrySet()) {
      if (!(this.values.get(e.getKey()) instanceof Persistent p && !p.isStored()))
        this.values.put(e.getKey(), e.getValue());
    }
  }

  /** @return The database of this row. */
  protected final Database database() {
    Database d = this.db;
    if (d == null) throw new IllegalStateException(getClass().getSimpleName() + " is not bound to a database");
    return d;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    return o != null && o.getClass() == getClass() && this.id != null && this.id.equals(((Persistent) o).id);
  }

  @Override
  public int hashCode() {
    return this.id != null ? this.id.hashCode() : System.identityHashCode(this);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "#" + this.id;
  }

  // Column values -----------------------------------------------------------------------------

  protected final @Nullable String str(String col) {
    return (String) this.values.get(col);
  }

  protected final @Nullable Date date(String col) {
    return (Date) this.values.get(col);
  }

  protected final @Nullable Boolean bool(String col) {
    return (Boolean) this.values.get(col);
  }

  protected final @Nullable Long lng(String col) {
    return this.values.get(col) instanceof Number n ? n.longValue() : null;
  }

  protected final @Nullable Integer integer(String col) {
    return this.values.get(col) instanceof Number n ? n.intValue() : null;
  }

  protected final byte @Nullable [] bytes(String col) {
    return (byte[]) this.values.get(col);
  }

  /** @return The row that the column refers to, or null. */
  @SuppressWarnings("unchecked")
  protected final <T extends Persistent> @Nullable T ref(Table<T> t, String col) {
    Object v = this.values.get(col);
    if (v == null || v instanceof Persistent) return (T) v;
    return unchecked(() -> database().find(t, ((Number) v).longValue()));
  }

  /** Sets a column, and writes it when the row is stored (a link to an unsaved row waits for its insert). */
  protected final void set(String col, @Nullable Object v) {
    this.values.put(col, v);
    if (!isStored()) return;
    if (v instanceof Persistent p && !p.isStored()) {
      p.whenStoredUnchecked(d -> {
        if (this.values.get(col) == p) set(col, p);
      });
    } else {
      Long ref = v instanceof Persistent p ? p.id : null;
      unchecked(() -> database().update(this.table.name(), this.id, col, ref != null ? ref : v));
    }
  }

  // Lifecycle ---------------------------------------------------------------------------------

  /** Runs the action now if the row is stored, or right after its insert. */
  protected final void whenStored(Action action) throws DatabaseException {
    if (isStored()) action.run(database());
    else this.pending.add(action);
  }

  private void whenStoredUnchecked(Action action) {
    unchecked(() -> {
      whenStored(action);
      return null;
    });
  }

  /** Inserts the row (once), then the children and links that waited for it. */
  protected final void insertRow(Database d) throws DatabaseException {
    if (isStored()) return;
    if (this.deleted) throw new DatabaseException(this + " was deleted");
    this.db = d;
    Map<String, @Nullable Object> row = new LinkedHashMap<>();
    Map<String, Persistent> later = new LinkedHashMap<>();
    for (Map.Entry<String, @Nullable Object> e : this.values.entrySet()) {
      Object v = e.getValue();
      if (v instanceof Persistent p && !p.isStored()) later.put(e.getKey(), p);
      row.put(e.getKey(), v instanceof Persistent p ? (p.isStored() ? p.id : null) : v);
    }
    this.id = d.insert(this.table, row);
    d.register(this.table, this);
    for (Map.Entry<String, Persistent> e : later.entrySet()) {
      Persistent p = e.getValue();
      p.whenStored(x -> {
        if (this.values.get(e.getKey()) == p) set(e.getKey(), p);
      });
    }
    List<Action> actions = new ArrayList<>(this.pending);
    this.pending.clear();
    for (Action a : actions) a.run(d);
  }

  /** Deletes the row; the database removes the link rows that depend on it. */
  protected final void deleteRow(Database d) throws DeleteFailedException {
    this.pending.clear();
    if (!isStored()) return;
    try {
      d.delete(this.table, this.id);
    } catch (DatabaseException ex) {
      throw new DeleteFailedException("Unable to delete " + this + ": " + ex.getMessage(), ex);
    }
    this.deleted = true;
  }

  // Relations ---------------------------------------------------------------------------------

  /** Points the child's column at this row, and inserts the child with this row if it is new and still its child. */
  protected final void addChild(Persistent child, String col) {
    child.set(col, this);
    if (!child.isStored()) whenStoredUnchecked(d -> {
      if (child.values.get(col) == this) child.insertRow(d);
    });
  }

  /** Clears the child's column if it points at this row. */
  protected final void removeChild(Persistent child, String col) {
    Object v = child.values.get(col);
    if (v == this || (this.id != null && this.id.equals(v))) child.set(col, null);
  }

  /** Adds a row to a join table (once), when both rows are stored. */
  protected final void link(String joinTable, String col, String otherCol, Persistent other) {
    whenStoredUnchecked(d -> other.whenStored(x -> d.execute("MERGE INTO " + joinTable + " (" + col + ", "
        + otherCol + ") KEY (" + col + ", " + otherCol + ") VALUES (?, ?)", this.id, other.id)));
  }

  /** Removes a row from a join table. */
  protected final void unlink(String joinTable, String col, String otherCol, Persistent other) {
    whenStoredUnchecked(d -> other.whenStored(x -> d.execute("DELETE FROM " + joinTable + " WHERE " + col + " = ? AND "
        + otherCol + " = ?", this.id, other.id)));
  }

  /**
   * Loads the rows of a relation, oldest first; none while this row is not stored.
   *
   * @param t      The table of the related rows.
   * @param where  The SQL condition on them (alias {@code t}).
   * @param filter An extra filter from {@link Predicates}, or null.
   * @param params The parameters of the condition.
   */
  protected final <T extends Persistent> List<T> list(Table<T> t, String where, @Nullable Predicate filter, Object... params) {
    if (!isStored()) return new ArrayList<>();
    List<Object> all = new ArrayList<>(List.of(params));
    String sql = "SELECT t.* FROM " + t.name() + " t WHERE (" + where + ")";
    if (filter != null) {
      sql += " AND (" + filter.where() + ")";
      all.addAll(filter.params());
    }
    String query = sql + " ORDER BY t.id";
    return unchecked(() -> database().select(t, query, all.toArray()));
  }

  /** @return The first row of a relation (see {@link #list}), or null. */
  protected final <T extends Persistent> @Nullable T one(Table<T> t, String where, Object... params) {
    List<T> found = list(t, where, null, params);
    return found.isEmpty() ? null : found.get(0);
  }

  /** A database call whose errors become unchecked. */
  @FunctionalInterface
  protected interface Call<T> {
    T call() throws DatabaseException;
  }

  /** Runs a call in a place that allows no checked exception. */
  protected static <T> T unchecked(Call<T> call) {
    try {
      return call.call();
    } catch (DatabaseException ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
}
