package com.obvavik.ai.embedding;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.ProjectsConfig;
import com.obvavik.ai.util.Groups;
import com.obvavik.ai.util.Strings;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread to scan for embeddable objects and processing them. This class
 * is responsible for creating a list of embeddable objects and scheduling
 * them for embedding. Note that this doesn't perform the actual embedding.
 *
 */
public final class EmbeddableScannerThread extends ProcessThread {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddableScannerThread.class);

  private boolean includeHelp = false;
  private boolean includeProjects = false;
  /**
   * An empty list means every group, scanned with the prefix "".
   */
  private List<String> groups = new ArrayList<>();

  private EmbeddableScannerThread(String username, String name, @Nullable Group group) {
    super(username, name, group);
  }

  /**
   * Create a new instance of the thread for a specific group and the user.
   *
   * @param username the username of the user
   * @param group    the group
   *
   * @return a new instance of this thread
   */
  public static EmbeddableScannerThread newGroupInstance(String username, Group group) {
    EmbeddableScannerThread thread = new EmbeddableScannerThread(username, "Create embeddings for \"" + group.getName() + "\"", group);
    // The documents of the group (and of its subgroups)
    thread.setIncludeProjects(true);
    thread.setGroups(List.of(group.getName()));
    return thread;
  }

  /**
   * Create a new instance of the thread for the server and the user.
   *
   * @param username the username of the user
   *
   * @return a new instance of this thread
   */
  public static EmbeddableScannerThread newServerInstance(String username) {
    return new EmbeddableScannerThread(username, "Create embeddings for server", null);
  }

  /**
   * Sets the group/project prefix to use when scanning for documents.
   *
   * <p>This is a helper method to ensure we always get a list of groups.
   *
   * @param prefix the prefix to use
   */
  public void setGroups(String prefix) {
    // The prefix string is turned into a list by Strings.asList.
    this.groups = Strings.asList(prefix);
  }

  /**
   * Sets the groups/projects to use when scanning for documents.
   *
   * <p>The embedding will be restricted to documents within these groups (or their subgroups)
   * and must be allowed by the embedding configuration.
   *
   * @param groups the groups to use
   */
  public void setGroups(List<String> groups) {
    this.groups = groups;
  }

  /**
   * Set whether to include help documents in the scan.
   *
   * @param includeHelp true to include help documents, false otherwise
   */
  public void setIncludeHelp(boolean includeHelp) {
    this.includeHelp = includeHelp;
  }

  /**
   * Set whether to include projects in the scan.
   *
   * @param includeProjects true to include projects, false otherwise
   */
  public void setIncludeProjects(boolean includeProjects) {
    this.includeProjects = includeProjects;
  }

  @Override
  public void process() {
    Database db;
    try {
      // If the database cannot be opened, the method returns before the try block, so neither
      // fail() nor complete() is called.
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open database connection", ex);
      return;
    }
    Transaction tr = new Transaction(db);
    try {

      // Start the transaction
      tr.begin();

      // Get the embedding queue
      EmbeddingScheduler scheduler = EmbeddingScheduler.getInstance();

      // First the help
      boolean proceed = !this.includeHelp || processHelp(scheduler, tr);
      // Help is processed first. If help processing was cancelled, the method returns early and
      // the projects are skipped.
      if (!proceed) return;

      // Then the projects
      proceed = !this.includeProjects;
      // proceed is reused here: it is false exactly when projects should be scanned.
      if (!proceed) {
        // Do we need to iterate over several groups?
        if (!groups.isEmpty()) {
          // Only prefixes allowed by the projects configuration are kept. Groups.highest then
          // reduces them, presumably so that nested prefixes are not scanned twice.
          List<String> allowed = Groups.highest(filterAllowed(groups));
          for (String pref : allowed) {
            if (!processProject(DatabaseQuery.getGroupsByPrefix(db, pref), tr, db)) {
              // Returning here still runs the finally block, which aborts the transaction only if
              // the thread was cancelled. Work already committed by commitAndStart is kept.
              return;
            }
          }
        } else {
          proceed = processProject(DatabaseQuery.getGroupsByPrefix(db, ""), tr, db);
          if (!proceed) return;
        }
      }
      // Commits the last transaction segment. Earlier segments were committed along the way by
      // commitAndStart.
      tr.commit();
    } catch (StartTransactionException ex) {
      fail("Failed to open transaction: " + ex.getMessage());
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to connect to the database", ex);
      fail("Failed to connect to the database: " + ex.getMessage());
      tr.abort();
    } catch (Exception ex) {
      LOGGER.error("Failed to create embeddings for server", ex);
      fail("Failed to create embeddings for server: " + ex.getMessage());
      tr.abort();
    } finally {
      // Safety
      if (wasCancelled()) {
        // Aborts whatever is still open after a cancellation. Because of the intermediate commits,
        // batches that were already committed stay committed.
        tr.abort();
      }

      // Close db
      db.close();

      // Complete
      complete("Finished adding objects to the embedding queue");
    }
  }

  private boolean processHelp(EmbeddingScheduler scheduler, Transaction tr) throws EmbeddingException, StartTransactionException, CommitTransactionException {
    updateStatus(ProcessStage.Status.INPROGRESS, "Scanning documents to embedded in help");

    HelpScanner scanner = new HelpScanner();
    List<HelpArticleReference> refs = scanner.scan();
    scheduler.enqueueScanned(refs);
    updateStatus(ProcessStage.Status.INPROGRESS, "Found " + refs.size() + " documents to embed in help");
    // Commits the help work and starts a new transaction, so a later failure in the projects does
    // not roll back the help enqueueing.
    tr.commitAndStart();
    return !wasCancelled();
  }

  private boolean processProject(Collection<Group> groups, Transaction tr, Database db) throws DatabaseException, EmbeddingException {
    updateStatus(ProcessStage.Status.INPROGRESS, "Found " + groups.size() + " groups to index");
    for (Group group : groups) {
      // Groups that are not embeddable, or not allowed by the projects configuration, are skipped
      // without a commit.
      if (Embeddings.isEmbeddable(group) && AIConfig.getInstance().getProjects().includes(group.getName())) {
        boolean proceed = processGroup(group, tr, db);
        if (!proceed) return false;
        // Commits after each group, so progress survives a cancellation or failure in a later
        // group.
        tr.commitAndStart();
        if (wasCancelled()) {
          return false;
        }
      }
    }
    return true;
  }

  private boolean processGroup(Group group, Transaction tr, Database db) throws DatabaseException, EmbeddingException {

    // Do a scan of the group to est. the number of documents
    updateStatus(ProcessStage.Status.INPROGRESS, "Scanning documents to embedded in group " + group.getName());
    GroupPSMLScanner scanner = new GroupPSMLScanner(db, group);
    List<PSMLDocumentReference> documents = scanner.scan();
    if (wasCancelled()) {
      // processGroup aborts the transaction and calls complete() itself when cancelled. The
      // finally block in process() then aborts and completes again.
      tr.abort();
      complete("Could not scan documents in group " + group.getName());
      return false;
    }
    updateStatus(ProcessStage.Status.INPROGRESS, "Found " + documents.size() + " documents to embed in group " + group.getName());
    EmbeddingScheduler scheduler = EmbeddingScheduler.getInstance();
    scheduler.enqueueScanned(documents);
    tr.commitAndStart();

    return true;

  }

  /**
   * Keeps the input order and any duplicates. Prefixes that the projects configuration does not
   * include are dropped without any message.
   */
  private static List<String> filterAllowed(List<String> groups) {
    ProjectsConfig config = AIConfig.getInstance().getProjects();
    List<String> prefixes = new ArrayList<>();
    for (String pref : groups) {
      if (config.includes(pref)) {
        prefixes.add(pref);
      }
    }
    return prefixes;
  }

}
