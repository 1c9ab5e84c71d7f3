/*
 * Starts EmbeddableScannerThread through ProcessManager, waits until it has finished, then checks
 * the manifest or the retriever. The PerClass extension loads the AI settings before the class and
 * restores them after it. The two tests that load other settings load the defaults again in
 * finally, so the next test sees the usual store. Groups and documents come from
 * EmbeddingPipelineTest's helpers.
 */
package com.obvavik.ai.embedding;

import static com.obvavik.ai.embedding.EmbeddingPipelineTest.document;
import static com.obvavik.ai.embedding.EmbeddingPipelineTest.group;
import static com.obvavik.ai.embedding.EmbeddingPipelineTest.psml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.ManifestStore.State;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.db.model.Group;
import com.obvavik.testing.TestWebApp;

import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.content.retriever.ContentRetriever;
import dev.langchain4j.rag.query.Query;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The scan thread for help and group documents, through the process manager; and the
 * memory store end to end.
 */
@ExtendWith(AITestSettings.PerClass.class)
class EmbeddableScannerThreadTest {

  /** A group's PSML documents are queued by the thread, then embedded. */
  @Test
  void scansAGroup() throws Exception {
    long groupId = TestWebApp.group("aiscan-team");
    long uriId = document("aiscan-team", "notes.psml", psml("Notes", "The office closes at six on Fridays."));
    // The thread only queues the document; its manifest entry is then polled until READY.
    EmbeddableScannerThread thread = run(EmbeddableScannerThread.newGroupInstance("tester", group(groupId)));
    assertFalse(thread.hasError());
    ManifestStore manifest = ManifestStore.getInstance(AIConfig.getInstance());
    AITestSettings.await("the document is embedded", () -> manifest.findEntry(groupId + ":" + uriId).state() == State.READY);
  }

  /** A server scan takes the help if asked, and only the groups that the settings allow. */
  @Test
  void serverScanKeepsToTheAllowedGroups() throws Exception {
    // Only projects named aiscan are allowed, so aiscan-docs is in and aiother-docs is out.
    AITestSettings.load("projects.include=aiscan");
    try {
      EmbeddingPipelineTest.writeHelp("scan/start.psml", "Start", "Sign in with your email address.");
      long allowed = TestWebApp.group("aiscan-docs");
      long allowedUri = document("aiscan-docs", "a.psml", psml("A", "Allowed."));
      long other = TestWebApp.group("aiother-docs");
      long otherUri = document("aiother-docs", "b.psml", psml("B", "Not allowed."));
      // First with aiother named explicitly, then with no groups: in both runs the aiother
      // document gets no entry, so the settings filter applies even to a named group.
      for (List<String> groups : List.of(List.of("aiscan", "aiother"), List.<String>of())) {
        EmbeddableScannerThread thread = EmbeddableScannerThread.newServerInstance("tester");
        thread.setIncludeHelp(true);
        thread.setIncludeProjects(true);
        thread.setGroups(groups);
        assertFalse(run(thread).hasError());
        ManifestStore manifest = ManifestStore.getInstance(AIConfig.getInstance());
        assertNotNull(manifest.findEntry(allowed + ":" + allowedUri), groups.toString());
        assertNull(manifest.findEntry(other + ":" + otherUri), groups.toString());
        // A help article's manifest key is its relative path.
        assertNotNull(manifest.findEntry(Path.of("scan/start.psml").toString()));
      }
    } finally {
      AITestSettings.load();
    }
  }

  /** With the memory store, a group's documents are embedded in memory and found there. */
  @Test
  void memoryStoreEndToEnd() throws Exception {
    // no Qdrant for this store
    AITestSettings.load("store.type=memory", "store.port=1");
    try {
      long groupId = TestWebApp.group("aimem-team");
      document("aimem-team", "menu.psml", psml("Menu", "The canteen serves soup every Tuesday."));
      Group group = group(groupId);
      assertFalse(run(EmbeddableScannerThread.newGroupInstance("tester", group)).hasError());
      // A retriever for this group returning one result; the wait is needed because embedding goes
      // on after the thread ends.
      ContentRetriever retriever = EmbeddingManager.getInstance().getRetriever(group, 1);
      Query query = Query.from("What is for lunch on Tuesday?");
      AITestSettings.await("the document is in the memory store", () -> !retriever.retrieve(query).isEmpty());
      List<Content> found = retriever.retrieve(query);
      assertTrue(found.get(0).textSegment().text().contains("soup"), found.toString());
      // The group ID in the found segment's metadata matches the group.
      assertEquals(groupId, found.get(0).textSegment().metadata().getLong(Embeddings.GROUP_ID_FIELD));
    } finally {
      AITestSettings.load();
    }
  }

  /**
   * Waits at most 60 s for the thread to finish and returns it so callers can check hasError.
   */
  private static EmbeddableScannerThread run(EmbeddableScannerThread thread) {
    ProcessManager.getInstance().start(thread);
    AITestSettings.await("the thread ends", thread::isFinished);
    return thread;
  }

}
