/*
 * Exercises the AI embedding administration generators against the test web application. A
 * one-time setup creates a manager, a contributor and an administrator in the "admin" group, and a
 * team group holding one PSML document. It then embeds that group and waits until the document's
 * manifest entry is ready. Each test either checks that requests through the host are refused
 * (403, or 400 for a missing parameter) or calls a generator directly through AITests.process and
 * checks its status, message or XML. The member IDs, group and document key are static and shared
 * by all tests, as are the manifest and vector store, so count assertions rely on what setup and
 * the other tests embed.
 */
package com.obvavik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.ai.AITests.Result;
import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.AITestSettings;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.ai.embedding.HelpArticleReference;
import com.obvavik.ai.embedding.ManifestEntry;
import com.obvavik.ai.embedding.ManifestStore;
import com.obvavik.ai.util.Help;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.testing.TestWebApp;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.rag.query.Query;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Embedding a group and the administration of the embeddings (behind the licence check):
 * documents embedded into the Qdrant stand-in by the program's own queue.
 */
class EmbeddingAdminTest {

  /**
   * Member IDs created once in setup and used as the caller of every generator call.
   */
  static long manager;
  static long contributor;
  static long root;
  static long teamId;
  /**
   * The team's ID as a decimal string, the form the "group" parameter takes.
   */
  static String team;
  /**
   * Manifest key of the harbour document, "groupId:uriId"; group 17 and URI 42 would give "17:42".
   * awaitReady and the manifest assertions look the document up by this key.
   */
  static String harbour;

  @BeforeAll
  static void documents() throws Exception {
    TestWebApp.url("/");
    // Writes AI settings that point at the local model and Qdrant servers and starts the AI
    // module, before anything is embedded.
    AITestSettings.load();
    manager = AITests.member("aiadm-mgr");
    contributor = AITests.member("aiadm-ann");
    root = AITests.member("aiadm-root");
    teamId = TestWebApp.group("aiadm-team");
    team = Long.toString(teamId);
    // The manager joins with "e" and the contributor with an empty value; embedAGroup relies on
    // this difference, since CreateGroupEmbeddings allows the manager and refuses the contributor.
    TestWebApp.join(manager, teamId, "e");
    TestWebApp.join(contributor, teamId, "");
    // Root joins the "admin" group and is the caller of every administration generator below.
    TestWebApp.join(root, TestWebApp.group("admin"), "e");
    harbour = teamId + ":" + AITests.load(manager, "aiadm-team", "harbour.psml",
        AITests.psml("Harbour", "The harbour opens at six.")).getId();
    // The thread only starts the work, and the document is embedded later by the queue, so its
    // manifest entry is polled until READY before any test runs.
    AITests.awaitThread(AITests.process(new CreateGroupEmbeddings(), manager, "group", team));
    awaitReady(harbour);
  }

  @AfterAll
  static void restore() {
    AITestSettings.restore();
  }

  /** An administrator is refused by the licence check; a missing action is refused first. */
  @Test
  void theAdministrationIsRefusedThroughTheHost() {
    // Even an administrator gets 403 on every administration path sent through the host, GET and
    // POST alike.
    AITests.login("aiadm-root");
    for (String path : new String[] {"/admin/ai/embeddings/create", "/admin/ai/status", "/admin/ai/manifest",
        "/admin/ai/facets", "/admin/ai/embeddings", "/admin/ai/config"}) {
      // The path is the failure message, so a failing assertion names the refused endpoint.
      assertEquals(403, TestWebApp.request("GET", "/service" + path).statusCode(), path);
    }
    assertEquals(403, TestWebApp.request("POST", "/service/admin/ai/embeddings/manage", "action", "pause").statusCode());
    // Without an action the answer is 400 and not 403: the missing parameter is checked before the
    // licence.
    var missing = TestWebApp.request("POST", "/service/admin/ai/embeddings/manage");
    assertEquals(400, missing.statusCode());
    assertTrue(missing.body().contains("Missing required parameter 'action'"), missing.body());
  }

  /** Refused through the host; behind it, the group's vectors are cleared and its documents embedded again. */
  @Test
  void embedAGroup() throws Exception {
    AITests.login("aiadm-mgr");
    assertEquals(403, TestWebApp.request("POST", "/service/groups/aiadm-team/embeddings/create").statusCode());
    // Behind the host the generator's own permission check decides, by membership in the group.
    assertTrue(AITests.allowed(new CreateGroupEmbeddings(), manager, "group", team));
    assertFalse(AITests.allowed(new CreateGroupEmbeddings(), contributor, "group", team));

    // clearing first drops what the documents no longer give
    EmbeddingManager.getInstance().getEmbeddingStore(EmbeddingCollection.DOCUMENTS).add(
        EmbeddingManager.getInstance().getEmbeddingModel().embed("stale").content(),
        TextSegment.from("stale", Metadata.from(Map.of("group_id", teamId, "doc_key", "stale"))));
    // The retriever returns two vectors for the harbour document plus the stale one just added, so
    // 3.
    assertEquals(3, vectors());
    // With clear=true the group's vectors are removed before the documents are embedded again. The
    // stale vector, whose doc_key matches no document, is therefore not recreated.
    Result res = AITests.process(new CreateGroupEmbeddings(), manager, "group", team, "clear", "true");
    // ACCEPTED with a thread element: the work runs in the background, so the thread and then the
    // manifest are awaited.
    assertEquals(GeneratorStatus.ACCEPTED, res.status());
    assertTrue(res.xml().startsWith("<group-embeddings><thread "), res.xml());
    AITests.awaitThread(res);
    awaitReady(harbour);
    // Only the harbour document's two vectors remain.
    assertEquals(2, vectors());
  }

  /** Help and the named groups are embedded. */
  @Test
  void embedTheServer() throws Exception {
    // A help article is written under the help root, so the server scan has help to embed.
    Path help = Help.getHelpRoot().resolve("aiadm/tides.psml");
    Files.createDirectories(help.getParent());
    Files.writeString(help, AITests.psml("Tides", "High tide is at noon."));
    String ferry = TestWebApp.group("aiadm-srv") + ":" + AITests.load(manager, "aiadm-srv", "ferry.psml",
        AITests.psml("Ferry", "The ferry leaves hourly.")).getId();
    // The server scan is asked for help and for the named group aiadm-srv only.
    Result res = AITests.process(new CreateServerEmbeddings(), root, "include", "help", "groups", "aiadm-srv");
    assertEquals(GeneratorStatus.ACCEPTED, res.status());
    assertTrue(res.xml().startsWith("<server-embeddings><thread "), res.xml());
    AITests.awaitThread(res);
    awaitReady(ferry);
    // A help article's manifest key comes from HelpArticleReference over its relative path, not
    // from the "group:uri" form.
    awaitReady(new HelpArticleReference(Path.of("aiadm/tides.psml")).getKey());
  }

  /** Pause, resume, empty the queue; delete and scan a group again; the status. */
  @Test
  void controlTheQueue() throws Exception {
    // Resume sits in finally so the queue runs again even if an assertion fails. Otherwise later
    // waits on READY would run until they time out.
    try {
      assertMessage("Embeddings processing paused", "action", "pause");
      // Pausing twice succeeds but reports "already paused"; resume below behaves the same way.
      assertMessage("Embeddings processing already paused", "action", "pause");
      // The status XML carries the paused flag.
      assertTrue(AITests.process(new GetEmbeddingStatus(), root).xml().contains("paused=\"true\""));
      assertMessage("Removed all documents from queue", "action", "cancel");
      // Cancel with groups is limited to the named groups; "x" names no group created here, and
      // the call still succeeds.
      assertMessage("Removed all documents in specified groups from queue", "action", "cancel", "groups", "x");
    } finally {
      assertMessage("Embeddings processing resumed", "action", "resume");
    }
    assertMessage("Embeddings processing already resumed", "action", "resume");
    // Called directly, not through manage, because manage asserts OK and an unknown action gives
    // BAD_REQUEST.
    Result unknown = AITests.process(new ManageEmbeddings(), root, "action", "restart");
    assertEquals(GeneratorStatus.BAD_REQUEST, unknown.status());
    assertEquals("Unknown action: restart", unknown.message());

    String quay = TestWebApp.group("aiadm-del") + ":" + AITests.load(manager, "aiadm-del", "quay.psml",
        AITests.psml("Quay", "The quay is closed in winter.")).getId();
    // The scan action embeds the named groups, and the new document is then awaited.
    assertMessage("Embeddings scanning started", "action", "scan", "groups", "aiadm-del");
    awaitReady(quay);
    assertTrue(facets().contains("<facet group=\"aiadm-del\" count=\"2\"/>"), facets());
    // Two groups are named but only one is counted in the reply.
    assertMessage("1 groups deleted!", "action", "delete", "groups", "aiadm-del,aiadm-none");
    assertFalse(facets().contains("aiadm-del"), facets());
    // Deleting a group removes its vectors from the facets and also its manifest entries.
    assertNull(manifest().findEntry(quay));
    // The start action embeds the deleted group again, so the store is back in its earlier state.
    manage("action", "start", "groups", "aiadm-del");
    awaitReady(quay);

    String status = AITests.process(new GetEmbeddingStatus(), root).xml();
    // The model name and dimension 384 come from the settings AITestSettings writes. The store
    // size must be at least 1, as [1-9][0-9]* allows no zero.
    assertTrue(status.matches("<embedding datetime=\"[^\"]+\" paused=\"false\" disabled=\"false\"><models>"
        + "<text name=\"all-minilm\" dimension=\"384\"/>.*"), status);
    assertTrue(status.matches(".*<store type=\"qdrant\" id=\"[^\"]*_documents\" name=\"documents\" status=\"green\" size=\"[1-9][0-9]*\"/>.*"), status);
  }

  /** The manifest by state, the vectors per group, the (empty) list. */
  @Test
  void reportTheEmbeddings() throws Exception {
    // view=facet counts manifest entries per state; at least the harbour document is ready.
    Result facets = AITests.process(new GetManifestInfo(), root, "view", "facet");
    assertTrue(facets.xml().matches("<manifest><facets>.*<facet status=\"ready\" count=\"[1-9][0-9]*\"/>.*"), facets.xml());
    Result ready = AITests.process(new GetManifestInfo(), root, "view", "ready");
    assertTrue(ready.xml().startsWith("<manifest status=\"ready\"><entries><manifest-entry "), ready.xml());
    assertTrue(ready.xml().contains("doc-key=\"" + harbour + "\" state=\"ready\""), ready.xml());
    // Without a view parameter the generator answers with this message.
    assertEquals("Invalid view parameter", AITests.process(new GetManifestInfo(), root).message());

    // Per group, the facets count the team's two vectors.
    assertTrue(facets().contains("<facet group=\"aiadm-team\" count=\"2\"/>"), facets());

    assertEquals("<embeddings><embeddings/></embeddings>",
        AITests.process(new ListEmbeddings(), root, "group", team, "uri", harbour.split(":")[1]).xml());
  }

  /** The settings shown, and reloaded from the file: then they apply to the AI jobs. */
  @Test
  void showAndReloadTheSettings() throws Exception {
    // Settings as loaded at setup: AI on, Qdrant store.
    assertTrue(AITests.process(new GetAIConfig(), root).xml().matches("<ai-config enabled=\"true\".*<store type=\"qdrant\".*"));
    Path file = TestWebApp.folder().toPath().resolve("WEB-INF/config/" + AIConfig.FILE);
    // The original text is kept so finally can write it back.
    String settings = Files.readString(file);
    try {
      // The appended lines come after the earlier keys and replace their values when the
      // properties are read.
      Files.writeString(file, settings + "store.type=none\nprojects.exclude=aiadm-team\n");
      // Editing the file alone changes nothing: the settings shown stay the loaded ones until a
      // reload.
      assertTrue(AITests.process(new GetAIConfig(), root).xml().contains("<store type=\"qdrant\""));
      String reloaded = AITests.process(new GetAIConfig(), root, "reload", "true").xml();
      assertTrue(reloaded.contains("<store type=\"none\""), reloaded);
      assertTrue(reloaded.contains("<projects exclude=\"aiadm-team\"/>"), reloaded);
      // With store type none the search finds nothing.
      assertEquals("<semantic-search><embeddings/></semantic-search>", search());
      // The excluded project's group can no longer be embedded.
      assertEquals("Embeddings are not supported for this group",
          AITests.process(new CreateGroupEmbeddings(), manager, "group", team).message());
      Files.writeString(file, settings + "enabled=false\n");
      assertTrue(AITests.process(new GetAIConfig(), root, "reload", "true").xml().startsWith("<ai-config enabled=\"false\""));
      // With AI disabled both the assistant and the search are refused.
      assertEquals("AI not enabled", AITests.process(new AskAssistant(), root, "question", "q").message());
      assertEquals("AI not enabled", AITests.process(new SearchEmbeddings(), root, "question", "q").message());
    } finally {
      // The original file is restored and reloaded, and the queue is set running again, before the
      // search check below.
      Files.writeString(file, settings);
      AITests.process(new GetAIConfig(), root, "reload", "true");
      manage("action", "resume");
    }
    // After restoring, the earlier vectors are found again.
    assertTrue(search().contains("The harbour opens at six."), search());
  }

  /**
   * Asks as the manager, within the team group.
   */
  private static String search() throws Exception {
    return AITests.process(new SearchEmbeddings(), manager, "question", "When does the harbour open?", "group", team).xml();
  }

  private static void assertMessage(String message, String... parameters) throws Exception {
    String xml = manage(parameters).xml();
    // manage has already asserted OK; the message must also be the last attribute of the XML,
    // since endsWith is used.
    assertTrue(xml.endsWith("successful=\"true\" message=\"" + message + "\"/>"), xml);
  }

  private static Result manage(String... parameters) throws Exception {
    // res.toString() is the failure message, so a wrong status shows the whole result.
    Result res = AITests.process(new ManageEmbeddings(), root, parameters);
    assertEquals(GeneratorStatus.OK, res.status(), res.toString());
    return res;
  }

  private static String facets() throws Exception {
    return AITests.process(new GetStoreFacets(), root).xml();
  }

  private static ManifestStore manifest() {
    // Fetched anew on each call with the current configuration, which reloads can change.
    return ManifestStore.getInstance(AIConfig.getInstance());
  }

  /**
   * Polls every 100 ms for at most 60 s. A missing entry or a thrown exception counts as not ready
   * yet.
   */
  private static void awaitReady(String key) {
    AITestSettings.await(key + " is embedded", () -> {
      ManifestEntry entry = manifest().findEntry(key);
      return entry != null && entry.state() == ManifestStore.State.READY;
    });
  }

  /** @return the number of vectors of the group */
  private static int vectors() throws Exception {
    // Counts what a retriever limited to the team group returns for "harbour", at most 100
    // results, so a larger group would be counted as 100.
    try (Database db = Database.open()) {
      return EmbeddingManager.getInstance().getRetriever(DatabaseQuery.getGroupById(db, teamId), 100).retrieve(Query.from("harbour")).size();
    }
  }

}
