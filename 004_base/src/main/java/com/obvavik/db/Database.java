package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One connection to the embedded database, for one request or job; never shared between threads.
 *
 * <p>A database hands out one instance per row: loading a row twice gives the same object, so
 * loaded objects can be compared with {@code ==}. Without a {@link Transaction} the connection
 * commits each statement.
 */
public final class Database implements AutoCloseable {

  private static final Logger LOGGER = LoggerFactory.getLogger(Database.class);

  /** The schema resource, run at each initialisation (every statement is "if not exists"). */
  static final String SCHEMA = "/com/obvavik/db/schema.sql";

  private static volatile @Nullable String url;
  private static volatile @Nullable String disabled;
  private static @Nullable Connection keeper;

  private final Connection connection;
  private final Map<String, Map<Long, Persistent>> rows = new HashMap<>();
  private boolean closed;

  private Database(Connection connection) {
    this.connection = connection;
  }

  /**
   * Opens the database file that the global setting {@code databasePath} names (default
   * {@code WEB-INF/state/database/obvavik}, relative to the web application folder), creating the
   * tables that are absent.
   */
  public static void init() {
    String path = GlobalSettings.getString("databasePath", "WEB-INF/state/database/obvavik");
    File file = new File(path);
    if (!file.isAbsolute()) file = new File(Settings.getContextPath(), path);
    File folder = file.getAbsoluteFile().getParentFile();
    if (folder != null && !folder.isDirectory() && !folder.mkdirs())
      throw new IllegalStateException("Unable to create database folder " + folder);
    init("jdbc:h2:file:" + file.getAbsolutePath() + ";LOCK_TIMEOUT=10000;DB_CLOSE_ON_EXIT=FALSE");
  }

  /**
   * Opens the database at a JDBC URL (such as {@code jdbc:h2:mem:test}), creates the tables that
   * are absent, and enables {@link #open()}. The database stays open until {@link #shutdown()}.
   *
   * @param jdbcUrl The JDBC URL of the database.
   * @throws IllegalStateException If the database cannot be opened or its schema created.
   */
  public static synchronized void init(String jdbcUrl) {
    shutdown();
    try {
      Connection c = DriverManager.getConnection(jdbcUrl, "sa", "");
      createTables(c);
      keeper = c;
    } catch (SQLException | IOException ex) {
      throw new IllegalStateException("Unable to initialise the database: " + ex.getMessage(), ex);
    }
    url = jdbcUrl;
    disabled = null;
    LOGGER.info("Database ready at {}", jdbcUrl);
  }

  /** Closes the database for good: {@link #open()} fails until the next {@link #init()}. */
  public static synchronized void shutdown() {
    Connection c = keeper;
    keeper = null;
    url = null;
    if (c != null) {
      try (Statement st = c.createStatement()) {
        st.execute("SHUTDOWN");
      } catch (SQLException ex) {
        LOGGER.warn("Database shutdown: {}", ex.getMessage());
      }
    }
  }

  /**
   * Makes {@link #open()} fail from now on.
   *
   * @param reason The message of the {@link OpenDatabaseException} that open will throw.
   */
  public static void disable(String reason) {
    disabled = reason;
    LOGGER.error("Database disabled: {}", reason);
  }

  /**
   * Opens a connection to the database.
   *
   * @return A new database, to close after use.
   * @throws OpenDatabaseException If the database is disabled, not initialised or cannot be reached.
   */
  public static Database open() throws OpenDatabaseException {
    String reason = disabled;
    if (reason != null) throw new OpenDatabaseException(reason);
    String u = url;
    if (u == null) throw new OpenDatabaseException("The database is not initialised");
    try {
      return new Database(DriverManager.getConnection(u, "sa", ""));
    } catch (SQLException ex) {
      throw new OpenDatabaseException("Unable to open database: " + ex.getMessage(), ex);
    }
  }

  private static void createTables(Connection c) throws IOException, SQLException {
    String sql;
    try (InputStream in = Database.class.getResourceAsStream(SCHEMA)) {
      if (in == null) throw new IOException("Missing schema " + SCHEMA);
      sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    try (Statement st = c.createStatement()) {
      for (String statement : sql.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
        if (!statement.isBlank()) st.execute(statement);
      }
    }
  }

  /** @return The JDBC connection of this database. */
  public Connection connection() {
    return this.connection;
  }

  /** Closes the connection, rolling back a transaction still open. Never throws; can be repeated. */
  @Override
  public void close() {
    if (this.closed) return;
    this.closed = true;
    this.rows.clear();
    try {
      if (!this.connection.getAutoCommit()) this.connection.rollback();
    } catch (SQLException ex) {
      LOGGER.warn("Unable to roll back on close: {}", ex.getMessage());
    }
    try {
      this.connection.close();
    } catch (SQLException ex) {
      LOGGER.warn("Unable to close database: {}", ex.getMessage());
    }
  }

  // Rows -----------------------------------------------------------------------------------------

  /**
   * Runs a query for rows of a table, which must select all of their columns.
   *
   * @return The rows, as the instances this database already holds for them where it does.
   */
  public <T extends Persistent> List<T> select(Table<T> t, String sql, @Nullable Object... params) throws QueryFailedException {
    try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
      ResultSetMetaData md = rs.getMetaData();
      List<T> found = new ArrayList<>();
      while (rs.next()) {
        Map<String, @Nullable Object> row = new HashMap<>();
        Long id = null;
        for (int i = 1; i <= md.getColumnCount(); i++) {
          String col = md.getColumnLabel(i).toLowerCase(Locale.ROOT);
          Object v = read(rs, i);
          if ("id".equals(col)) id = ((Number) v).longValue();
          else row.put(col, v);
        }
        found.add(row(t, id, row));
      }
      return found;
    } catch (SQLException ex) {
      throw new QueryFailedException("Query failed: " + ex.getMessage(), ex);
    }
  }

  /** @return The first row of the query, or null. */
  public <T extends Persistent> @Nullable T first(Table<T> t, String sql, @Nullable Object... params) throws QueryFailedException {
    List<T> found = select(t, sql, params);
    return found.isEmpty() ? null : found.get(0);
  }

  /** @return The row with that id, or null. */
  public <T extends Persistent> @Nullable T find(Table<T> t, @Nullable Long id) throws QueryFailedException {
    if (id == null) return null;
    Persistent known = this.rows.getOrDefault(t.name(), Map.of()).get(id);
    if (known != null) return cast(known);
    return first(t, "SELECT * FROM " + t.name() + " WHERE id = ?", id);
  }

  /** @return The values of each row, column by column. */
  public List<@Nullable Object[]> rows(String sql, @Nullable Object... params) throws QueryFailedException {
    try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
      int n = rs.getMetaData().getColumnCount();
      List<@Nullable Object[]> found = new ArrayList<>();
      while (rs.next()) {
        Object[] row = new Object[n];
        for (int i = 0; i < n; i++) row[i] = read(rs, i + 1);
        found.add(row);
      }
      return found;
    } catch (SQLException ex) {
      throw new QueryFailedException("Query failed: " + ex.getMessage(), ex);
    }
  }

  /** @return The values of the first column of each row. */
  public List<@Nullable Object> column(String sql, @Nullable Object... params) throws QueryFailedException {
    List<@Nullable Object> found = new ArrayList<>();
    for (Object[] row : rows(sql, params)) found.add(row[0]);
    return found;
  }

  /** @return The number in the first column of the first row, 0 if none. */
  public long count(String sql, @Nullable Object... params) throws QueryFailedException {
    List<@Nullable Object> found = column(sql, params);
    return !found.isEmpty() && found.get(0) instanceof Number n ? n.longValue() : 0;
  }

  /** @return The number of rows changed. */
  public int execute(String sql, @Nullable Object... params) throws QueryFailedException {
    try (PreparedStatement ps = prepare(sql, params)) {
      return ps.executeUpdate();
    } catch (SQLException ex) {
      throw new QueryFailedException("Update failed: " + ex.getMessage(), ex);
    }
  }

  long insert(Table<?> t, Map<String, @Nullable Object> row) throws QueryFailedException {
    String sql = row.isEmpty() ? "INSERT INTO " + t.name() + " DEFAULT VALUES"
        : "INSERT INTO " + t.name() + " (" + String.join(", ", row.keySet()) + ") VALUES ("
            + String.join(", ", java.util.Collections.nCopies(row.size(), "?")) + ")";
    try (PreparedStatement ps = this.connection.prepareStatement(sql, new String[] { "ID" })) {
      bind(ps, row.values().toArray());
      ps.executeUpdate();
      try (ResultSet keys = ps.getGeneratedKeys()) {
        if (!keys.next()) throw new QueryFailedException("No id for new row in " + t.name());
        return keys.getLong(1);
      }
    } catch (SQLException ex) {
      throw new QueryFailedException("Insert into " + t.name() + " failed: " + ex.getMessage(), ex);
    }
  }

  int update(String table, Long id, String col, @Nullable Object v) throws QueryFailedException {
    return execute("UPDATE " + table + " SET " + col + " = ? WHERE id = ?", v, id);
  }

  void delete(Table<?> t, Long id) throws QueryFailedException {
    execute("DELETE FROM " + t.name() + " WHERE id = ?", id);
    this.rows.getOrDefault(t.name(), new HashMap<>()).remove(id);
  }

  void register(Table<?> t, Persistent p) {
    this.rows.computeIfAbsent(t.name(), k -> new HashMap<>()).put(p.getId(), p);
  }

  private <T extends Persistent> T row(Table<T> t, Long id, Map<String, @Nullable Object> values) {
    Map<Long, Persistent> known = this.rows.computeIfAbsent(t.name(), k -> new HashMap<>());
    Persistent p = known.get(id);
    if (p == null) {
      p = t.factory().get();
      p.bind(this, id);
      known.put(id, p);
    }
    p.refresh(values);
    return cast(p);
  }

  @SuppressWarnings("unchecked")
  private static <T> T cast(Persistent p) {
    return (T) p;
  }

  private PreparedStatement prepare(String sql, @Nullable Object... params) throws SQLException {
    PreparedStatement ps = this.connection.prepareStatement(sql);
    try {
      bind(ps, params);
    } catch (SQLException ex) {
      ps.close();
      throw ex;
    }
    return ps;
  }

  private static void bind(PreparedStatement ps, @Nullable Object... params) throws SQLException {
    for (int i = 0; i < params.length; i++) {
      Object v = params[i];
      if (v instanceof Date d && !(v instanceof Timestamp)) ps.setTimestamp(i + 1, new Timestamp(d.getTime()));
      else if (v instanceof Persistent p) ps.setObject(i + 1, p.getId());
      else if (v instanceof Enum<?> e) ps.setString(i + 1, e.name());
      else ps.setObject(i + 1, v);
    }
  }

  private static @Nullable Object read(ResultSet rs, int i) throws SQLException {
    Object v = rs.getObject(i);
    if (v instanceof Timestamp ts) return new Date(ts.getTime());
    if (v instanceof java.sql.Date d) return new Date(d.getTime());
    if (v instanceof Clob) return rs.getString(i);
    if (v instanceof Blob) return rs.getBytes(i);
    return v;
  }
}
