/*
 * Carries out one admin action on the embeddings pipeline, chosen by the action parameter: pause,
 * resume, cancel, scan, start or delete. The pause, resume and cancel actions work on the shared
 * queue processor. Scan starts a background scanner thread through the process manager, and start
 * does a scan and then resumes the queue. Delete removes entries from both the documents and the
 * manifest collections. Each action returns an ActionResult that is printed as one embedding
 * object. An unknown action sets a bad-request error instead and prints nothing.
 */
package com.obvavik.ai;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.ProjectsConfig;
import com.obvavik.ai.embedding.EmbeddableScannerThread;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.ai.embedding.EmbeddingQueueProcessor;
import com.obvavik.ai.util.Strings;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The action parameter must be present, which is why process can assert it is non-null.
 */
@Requires(database=true, parameters="action")
@Output(types={OutputType.XML, OutputType.JSON})
public final class ManageEmbeddings implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String action = req.getParameter(StandardParameters.action);
    assert action != null; // Checked by @Requires
    ActionResult result;
    // Each known action returns a non-null result; only the default branch returns null.
    switch (action) {
      case "pause": result = pause(action);              break;
      case "resume": result = resume(action);            break;
      case "cancel": result = cancel(action, req);       break;
      case "scan": result = scan(action, req);           break;
      case "start": result = start(action, req);         break;
      case "delete": result = delete(action, req);       break;
      default:       result = unknownAction(action, res);
    }
    // A null result means an error was already set on the response, so no body is written.
    if (result != null) {
      UniversalPrinter out = res.getUniversalWriter();
      result.print(out);
      out.flush();
    }
  }

  /**
   * Set an error for unknown actions.
   *
   * @param action the name of the unknown action
   * @param res    the generator response to set the error
   * @return {@code null} for unknown actions.
   */
  private @Nullable ActionResult unknownAction(String action, GeneratorResponse res) {
    res.setError(GeneratorStatus.BAD_REQUEST, "Unknown action: "+action);
    return null;
  }

  /**
   * Delete embeddings for the specified groups.
   */
  private ActionResult delete(String action, GeneratorRequest req) {
    EmbeddingManager embeddingManager = EmbeddingManager.getInstance();
    // Only the exact string "true" turns on all groups; any other value, or none, leaves it off.
    boolean allgroups = "true".equals(req.getParameter(StandardParameters.allgroups));
    List<String> groups = Strings.asList(req.getParameter(StandardParameters.groups, ""));
    EmbeddingCollection collection = EmbeddingCollection.DOCUMENTS;
    // Everything is removed only when no groups are named and allgroups is true. Named groups take
    // precedence, and with neither, the loop runs over an empty list and reports 0 groups.
    if (groups.isEmpty() && allgroups) {
      embeddingManager.deleteAllEmbeddings(collection);
      embeddingManager.deleteAllEmbeddings(EmbeddingCollection.MANIFEST);
      return new ActionResult(action, true, "All embeddings deleted");
    } else {
      List<String> deleted = new ArrayList<>();
      for (String groupName : groups) {
        // The "-help" name is not a real group; it removes the entries stored under group id -1
        // and is reported as "help".
        if ("-help".equals(groupName)) {
          embeddingManager.deleteGroupEmbeddings(collection, -1L);
          embeddingManager.deleteGroupEmbeddings(EmbeddingCollection.MANIFEST, -1L);
          deleted.add("help");
        } else {
          // A name that yields no group is skipped silently. That covers both a failed query and a
          // name with no matching group.
          Group group = getGroup(req, groupName);
          if (group != null) {
            embeddingManager.deleteGroupEmbeddings(collection, group);
            embeddingManager.deleteGroupEmbeddings(EmbeddingCollection.MANIFEST, group);
            deleted.add(groupName);
          }
        }
      }
      // The count is the number of names actually removed, "help" included. Named groups a, -help
      // and one that does not resolve report "2 groups deleted!", and the result is still marked
      // successful.
      return new ActionResult(action, true, deleted.size() + " groups deleted!");
    }
  }

  /**
   * Pause the queue.
   */
  private ActionResult pause(String action) {
    // The pause call returns false when the queue was already paused, which picks the second
    // message.
    boolean done = EmbeddingQueueProcessor.getInstance().pause();
    return new ActionResult(action, true, done? "Embeddings processing paused" : "Embeddings processing already paused");
  }

  /**
   * Resume the queue.
   */
  private ActionResult resume(String action) {
    boolean done = EmbeddingQueueProcessor.getInstance().resume();
    return new ActionResult(action, true, done? "Embeddings processing resumed" : "Embeddings processing already resumed");
  }

  /**
   * Perform a scan.
   */
  private ActionResult scan(String action, GeneratorRequest req) {
    ProjectsConfig config = AIConfig.getInstance().getProjects();
    boolean allgroups = "true".equals(req.getParameter(StandardParameters.allgroups));
    List<String> groups = Strings.asList(req.getParameter(StandardParameters.groups, ""));
    // Leaves out "-help" and any name the projects configuration does not include; only these
    // names are passed to the scanner.
    List<String> groupsNotHelp = groups.stream().filter(g -> !g.equals("-help") && config.includes(g)).toList();
    // Perform a scan
    Member member = req.getAuthenticatedMember();
    // An authenticated member is expected here; the admin permission check runs before process.
    assert member != null;
    // The scanner is created under the username of the member who requested it.
    EmbeddableScannerThread thread = EmbeddableScannerThread.newServerInstance(member.getUsername());
    // Because && binds tighter than ||, help is scanned when "-help" is listed, or when no groups
    // are named and allgroups is true.
    thread.setIncludeHelp(groups.contains("-help") || groups.isEmpty() && allgroups);
    // Projects are scanned when at least one configured non-help group remains, or when scanning
    // all groups. Listing only unconfigured names therefore scans no projects.
    thread.setIncludeProjects(!groupsNotHelp.isEmpty() || groups.isEmpty() && allgroups);
    thread.setGroups(groupsNotHelp);
    ProcessManager manager = ProcessManager.getInstance();
    // The scan runs in the background under the process manager, so the result only reports that
    // it started.
    manager.start(thread);
    return new ActionResult(action, true, "Embeddings scanning started");
  }

  /**
   * Resume the processing of the queue and scan for new documents.
   */
  private ActionResult start(String action, GeneratorRequest req) {
    // The scan is started first and its result is returned; the resume that follows does not
    // change the message.
    ActionResult result = scan(action, req);
    EmbeddingQueueProcessor processor = EmbeddingQueueProcessor.getInstance();
    // The boolean from resume is not used, so an already running queue gives the same answer.
    processor.resume();
    return result;
  }

  /**
   * Remove all documents or documents for the specified groups from the
   * processing queue.
   */
  private ActionResult cancel(String action, GeneratorRequest req) {
    // The names are read into a set, so membership tests below are direct lookups.
    Set<String> groups = Strings.asSet(req.getParameter(StandardParameters.groups, ""));
    EmbeddingQueueProcessor processor = EmbeddingQueueProcessor.getInstance();
    if (groups.isEmpty()) {
      // With no groups named, every queued document is removed.
      processor.removeIf(e -> true);
      return new ActionResult(action, true, "Removed all documents from queue");
    } else {
      // A queued document is removed when its group name exactly matches one of the names given.
      processor.removeIf(e -> groups.contains(e.getGroupName()));
      return new ActionResult(action, true, "Removed all documents in specified groups from queue");
    }
  }

  // Looks up a group by name in the request's database. A failed query is logged and returned as
  // null, which delete treats like an absent group.
  private @Nullable Group getGroup(GeneratorRequest req, String groupName) {
    Database db = req.getDatabase();
    try {
      return DatabaseQuery.getGroupByName(db, groupName);
    } catch (QueryFailedException ex) {
      req.getLogger(this).error("Unable to query group", ex);
      return null;
    }
  }

  // Immutable result of one action; print writes the action name, success flag and message inside
  // an "embedding" object.
  private record ActionResult(String action, boolean successful, String message) implements UniversallyPrintable {

    @Override
    public void print(OutputPrinter out) {
      out.startObject("embedding");
      out.field("action", this.action);
      out.field("successful", this.successful);
      out.field("message", this.message);
      out.endObject();
    }
  }
}
