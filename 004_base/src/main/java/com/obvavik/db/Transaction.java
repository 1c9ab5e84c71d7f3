package com.obvavik.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transaction on the connection of a {@link Database}.
 *
 * <p>The state belongs to the connection, so a new {@code Transaction} on the same database commits
 * or aborts the work of the one that began it.
 */
public final class Transaction {

  private static final Logger LOGGER = LoggerFactory.getLogger(Transaction.class);

  private final Database db;

  /** @param db The database whose work this transaction groups. */
  public Transaction(Database db) {
    this.db = db;
  }

  /**
   * Starts a transaction: statements are no longer committed one by one.
   *
   * @throws StartTransactionException If the connection refuses.
   */
  public void begin() throws StartTransactionException {
    try {
      // Auto-commit being off is the only mark of an open transaction; commit and abort both test
      // it.
      this.db.connection().setAutoCommit(false);
    } catch (SQLException ex) {
      throw new StartTransactionException("Unable to start transaction: " + ex.getMessage(), ex);
    }
  }

  /**
   * Commits the work and ends the transaction.
   *
   * @throws CommitTransactionException If the commit fails.
   */
  public void commit() throws CommitTransactionException {
    Connection c = this.db.connection();
    try {
      // With auto-commit on there is nothing to commit, so a second commit does nothing.
      if (!c.getAutoCommit()) {
        c.commit();
        // Restoring auto-commit ends the transaction, so later statements commit one by one again.
        c.setAutoCommit(true);
      }
    } catch (SQLException ex) {
      throw new CommitTransactionException("Unable to commit transaction: " + ex.getMessage(), ex);
    }
  }

  /**
   * Commits the work done so far and starts a new transaction (or just starts one if none is open).
   *
   * @throws CommitTransactionException If the commit fails.
   * @throws StartTransactionException  If the new transaction cannot be started.
   */
  public void commitAndStart() throws CommitTransactionException, StartTransactionException {
    Connection c = this.db.connection();
    boolean open;
    try {
      open = !c.getAutoCommit();
      if (open) c.commit();
    } catch (SQLException ex) {
      throw new CommitTransactionException("Unable to commit transaction: " + ex.getMessage(), ex);
    }
    // Auto-commit stays off after a commit, so the next work is already in a new transaction;
    // begin is needed only when none was open.
    if (!open) begin();
  }

  /** Rolls back the open transaction, if any; does nothing after a commit. Never throws. */
  public void abort() {
    Connection c = this.db.connection();
    try {
      // The closed check comes first, because JDBC calls on a closed connection throw.
      if (!c.isClosed() && !c.getAutoCommit()) {
        c.rollback();
        c.setAutoCommit(true);
      }
    } catch (SQLException ex) {
      // The error is only logged, so abort can run in cleanup code without hiding the first error.
      LOGGER.warn("Unable to roll back transaction: {}", ex.getMessage());
    }
  }
}
