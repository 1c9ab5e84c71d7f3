package com.obvavik.ai.embedding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.data.FragmentChunk;
import com.obvavik.ai.data.PSMLFragmentChunker;
import com.obvavik.ai.embedding.ManifestStore.State;
import com.obvavik.ai.util.Help;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.lifecycle.AIModule;
import com.obvavik.testing.TestWebApp;

import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.query.Query;

import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.qdrant.QdrantStandIn;

/**
 * The embedding pipeline (start-up, change events, queue, service, manifest, chunks).
 */
@ExtendWith(AITestSettings.PerClass.class)
class EmbeddingPipelineTest {

  /** At start-up with AI on, the help is embedded into the store and the manifest. */
  @Test
  void startUpEmbedsTheHelp() throws Exception {
    writeHelp("ai/passwords.psml", "Reset a password", "To reset your password, open your profile and choose a new password.");
    new AIModule().init(AITestSettings.context());
    ManifestStore manifest = ManifestStore.getInstance(AIConfig.getInstance());
    String key = new HelpArticleReference(Path.of("ai/passwords.psml")).getKey();
    AITestSettings.await("the help article is embedded", () -> manifest.findEntry(key).state() == State.READY);
    List<Content> found = EmbeddingManager.getInstance().getHelpRetriever(1).retrieve(Query.from("How can I change my password?"));
    assertEquals(1, found.size());
    assertTrue(found.get(0).textSegment().text().contains("open your profile"), found.toString());
    assertEquals(key, found.get(0).textSegment().metadata().getString(Embeddings.DOC_KEY_FIELD));
    assertEquals("Reset a password", found.get(0).textSegment().metadata().getString(Embeddings.DOC_TITLE_FIELD));
  }

  /** Each document of a group goes queued, then ready (or error), then deleted. */
  @Test
  void theManifestFollowsEachDocument() throws Exception {
    long groupId = TestWebApp.group("aipipe-docs");
    long uriId = document("aipipe-docs", "guide.psml", psml("Guide", "Invoices are sent on the first day of each month."));
    EmbeddingScheduler scheduler = EmbeddingScheduler.getInstance();
    ManifestStore manifest = ManifestStore.getInstance(AIConfig.getInstance());
    PSMLDocumentReference doc = new PSMLDocumentReference(uriId, groupId);
    // a change is debounced: the document is queued in the manifest only, not for the public group
    Group pub;
    try (Database db = Database.open()) {
      pub = GroupRule.getPublicGroup(db);
      ChangesManager.getInstance().modifyURI(db, null, DatabaseQuery.getURIById(db, uriId), List.of(group(groupId), pub));
    }
    AITestSettings.await("the document is marked queued", () -> manifest.findEntry(doc.getKey()).state() == State.QUEUED);
    assertEquals(1, manifest.listEmbeddablesByStatus(State.QUEUED, true).stream().filter(e -> e.getKey().equals(doc.getKey())).count());
    assertEquals(1, scheduler.enqueueScanned(List.of(doc, new PSMLDocumentReference(uriId, groupId))));
    AITestSettings.await("the document is embedded", () -> manifest.findEntry(doc.getKey()).state() == State.READY);
    assertNull(manifest.findEntry(new PSMLDocumentReference(uriId, pub.getId()).getKey()));
    List<Content> found = EmbeddingManager.getInstance().getRetriever(group(groupId), 5).retrieve(Query.from("When are invoices sent?"));
    assertEquals(2, found.size());
    assertTrue(found.get(0).textSegment().text().contains("first day"), found.toString());
    // a help article that is not PSML fails
    writeHelp("ai/broken.psml", "Broken", "<unclosed>");
    HelpArticleReference broken = new HelpArticleReference(Path.of("ai/broken.psml"));
    scheduler.enqueueScanned(List.of(broken));
    AITestSettings.await("the broken article is marked in error", () -> manifest.findEntry(broken.getKey()).state() == State.ERROR);
    assertEquals("Unable to generate chunks from document", manifest.findEntry(broken.getKey()).error());
    // a deleted document: its vectors go
    try (Database db = Database.open()) {
      List<Group> groups = groups(db, groupId);
      DatabaseQuery.getURIById(db, uriId).delete(db);
      ChangesManager.getInstance().deleteDocument(db, null, uriId, null, "/aipipe/docs/guide.psml", groups);
    }
    AITestSettings.await("the document is deleted", () -> manifest.findEntry(doc.getKey()).state() == State.DELETED);
    assertEquals(0, EmbeddingManager.getInstance().getRetriever(group(groupId), 5).retrieve(Query.from("When are invoices sent?")).size());
  }

  /** After a reload that moves the store, the queue pauses and marks documents in the new store. */
  @Test
  void aReloadMovesTheStore() throws Exception {
    try (QdrantStandIn moved = new QdrantStandIn()) {
      AIConfig config = AITestSettings.reload("store.port=" + moved.start(0));
      assertTrue(EmbeddingQueueProcessor.getInstance().isPaused());
      HelpArticleReference ref = new HelpArticleReference(Path.of("ai/moved.psml"));
      EmbeddingScheduler.getInstance().enqueueScanned(List.of(ref));
      assertEquals(State.QUEUED, ManifestStore.getInstance(config).findEntry(ref.getKey()).state());
    } finally {
      EmbeddingQueueProcessor.getInstance().removeIf(e -> true);
      AITestSettings.load();
      EmbeddingQueueProcessor.getInstance().resume();
    }
  }

  /** The queue takes each key once, holds while paused, and can be emptied or rebuilt. */
  @Test
  void theQueueTakesEachKeyOnce() throws Exception {
    EmbeddingScheduler scheduler = EmbeddingScheduler.getInstance();
    EmbeddingQueueProcessor queue = EmbeddingQueueProcessor.getInstance();
    // documents that are gone: processing them marks them deleted
    PSMLDocumentReference a = new PSMLDocumentReference(990001, 990001);
    PSMLDocumentReference b = new PSMLDocumentReference(990002, 990001);
    PSMLDocumentReference c = new PSMLDocumentReference(990003, 990001);
    queue.pause();
    try {
      // a worker already waiting for the next item takes one more before it pauses
      scheduler.enqueueScanned(List.of(c));
      Thread.sleep(500);
      queue.removeIf(e -> e.getKey().equals(c.getKey()));
      assertEquals(2, scheduler.enqueueScanned(List.of(a, b, a)));
      assertEquals(0, scheduler.enqueueScanned(List.of(b)));
      scheduler.enqueueDelete(b);
      Map<String, Long> queued = queue.getQueueStatsBy(Embeddable::getKey);
      assertEquals(List.of(1L, 1L), List.of(queued.get(a.getKey()), queued.get(b.getKey())));
      assertTrue(queue.removeIf(e -> e.getKey().equals(a.getKey())));
      assertFalse(queue.containsKey(a.getKey()));
      // what the manifest holds as queued comes back (after a restart)
      scheduler.rebuildQueueFromManifest();
      assertTrue(queue.containsKey(a.getKey()));
    } finally {
      queue.resume();
    }
    ManifestStore manifest = ManifestStore.getInstance(AIConfig.getInstance());
    AITestSettings.await("the queue is processed", () -> manifest.findEntry(a.getKey()).state() == State.DELETED
        && manifest.findEntry(b.getKey()).state() == State.DELETED);
  }

  /** Chunks: one per fragment directly in a section, blank ones dropped; ids stable per chunk. */
  @Test
  void chunksAndTheirIds() throws Exception {
    List<FragmentChunk> chunks = new PSMLFragmentChunker().process(new StringReader("<document><section id='s'>"
        + "<fragment id='1'><para>First</para></fragment><fragment id='2'> </fragment>"
        + "<xref-fragment id='3'><blockxref frag='default' uriid='1'>Other</blockxref></xref-fragment></section>"
        + "<section id='t'><properties-fragment id='4'><property name='a' title='A' value='b'/></properties-fragment></section></document>"));
    assertEquals(List.of("1", "3", "4"), chunks.stream().map(FragmentChunk::fragmentId).toList());
    assertEquals("First", chunks.get(0).text());
    assertTrue(chunks.get(1).text().startsWith("- "), chunks.get(1).text());
    assertEquals(StableIds.toUUID(1, 2, "3", 0), StableIds.toUUID(1, 2, "3", 0));
    assertNotEquals(StableIds.toUUID(1, 2, "3", 0), StableIds.toUUID(2, 1, "3", 0));
    assertNotEquals(StableIds.toUUID("ab", "c", 0), StableIds.toUUID("a", "bc", 0));
    assertEquals(5, StableIds.toUUID("a", "b", 1).version());
  }

  static void writeHelp(String path, String title, String text) throws Exception {
    Path file = Help.getHelpRoot().resolve(path);
    Files.createDirectories(file.getParent());
    Files.writeString(file, text.startsWith("<") ? text : psml(title, text));
  }

  static String psml(String title, String text) {
    return "<document type='default'><documentinfo><uri title='" + title + "'><displaytitle>" + title
        + "</displaytitle></uri></documentinfo><section id='title'><fragment id='1'><heading level='1'>" + title
        + "</heading></fragment></section><section id='content'><fragment id='2'><para>" + text
        + "</para></fragment></section></document>";
  }

  /** Writes a PSML document into a group's folder and makes its URI, as loading does. */
  static long document(String group, String name, String psml) throws Exception {
    String prefix = GlobalSettings.getSitePrefix();
    String path = prefix + "/" + group.replace('-', '/') + "/" + name;
    Path file = Path.of(Settings.getDocumentPath() + path.substring(prefix.length()));
    Files.createDirectories(file.getParent());
    Files.writeString(file, psml);
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI uri = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, tr, new URL("http://" + TestWebApp.HOST + path),
          null, null, null, name, DocumentContentResolver.PSML_MEDIA_TYPE);
      uri.setLastModified(new Date());
      tr.commit();
      return uri.getId();
    }
  }

  static Group group(long id) throws Exception {
    try (Database db = Database.open()) {
      return DatabaseQuery.getGroupById(db, id);
    }
  }

  private static List<Group> groups(Database db, long id) throws Exception {
    return List.of(DatabaseQuery.getGroupById(db, id));
  }

}
