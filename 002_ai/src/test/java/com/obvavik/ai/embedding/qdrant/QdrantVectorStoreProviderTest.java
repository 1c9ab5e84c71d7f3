/*
 * Runs QdrantVectorStoreProvider and QdrantManager against the Qdrant server from the test
 * settings. The settings add an image embedding, so the IMAGES collection exists beside DOCUMENTS.
 * Points are written through the langchain4j embedding store with the payload keys that the admin
 * filters and facets read. The tests then check counts, facets, paging, collection status and
 * health checks. Each test uses its own group ID, so within a run they do not count each other's
 * points. A last test checks that collection creation can be repeated through
 * ensureCollectionExists but fails when forced.
 */
package com.obvavik.ai.embedding.qdrant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.Modality;
import com.obvavik.ai.embedding.AITestSettings;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingException;
import com.obvavik.ai.embedding.store.EmbeddingFilter;
import com.obvavik.ai.embedding.store.VectorStoreAdmin;
import com.obvavik.ai.search.EmbeddingHit;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Qdrant vector store provider and its manager, against the Qdrant stand-in.
 */
class QdrantVectorStoreProviderTest {

  private static final QdrantVectorStoreProvider PROVIDER = QdrantVectorStoreProvider.INSTANCE;

  private static AIConfig config;

  @BeforeAll
  static void settings() {
    // An image embedding with dimension 8 makes IMAGES a configured collection, which the status
    // check and the clean-up rely on.
    config = AITestSettings.config("embedding.image.provider=ollama", "embedding.image.model=pictures", "embedding.image.dimension=8");
  }

  @AfterAll
  static void restore() throws EmbeddingException {
    // Only the IMAGES collection is deleted afterwards; DOCUMENTS keeps its points.
    PROVIDER.admin(config).deleteCollection(EmbeddingCollection.IMAGES);
    AITestSettings.restore();
  }

  /** The provider makes the configured collections, stores embeddings and reports on them. */
  @Test
  void storesAndReportsEmbeddings() {
    EmbeddingStore<TextSegment> documents = PROVIDER.embeddingStores(config).get(EmbeddingCollection.DOCUMENTS);
    VectorStoreAdmin admin = PROVIDER.admin(config);
    // Group 9001 gets two chunks and group 9002 gets one, both with doc_type "aiqd". The count for
    // group 9001 is therefore 2, and the group_name facets under that doc_type are {aiqd-one: 2,
    // aiqd-two: 1}.
    add(documents, 9001L, "aiqd-one", "aiqd", 1, 2);
    add(documents, 9002L, "aiqd-two", "aiqd", 1, 1);
    assertEquals(2, admin.countEmbeddings(EmbeddingCollection.DOCUMENTS, new EmbeddingFilter(9001L, null, null, null)));
    assertEquals(Map.of("aiqd-one", 2L, "aiqd-two", 1L),
        admin.facets(EmbeddingCollection.DOCUMENTS, "group_name", new EmbeddingFilter(null, null, "aiqd", null)));
    // Any URI of group 9002, first page of up to 10, returns its single chunk, whose text and
    // uriid come from add.
    List<EmbeddingHit> hits = admin.listEmbeddings(EmbeddingCollection.DOCUMENTS, 9002L, null, 0, 10);
    assertEquals(1, hits.size());
    assertEquals("Chunk 0 of aiqd-two", hits.get(0).text());
    assertEquals("aiqd-two", hits.get(0).groupName());
    assertEquals(Long.valueOf(1), hits.get(0).uriid());
    assertEquals("green", admin.collectionInfo(config).get(EmbeddingCollection.IMAGES).status());
    // The STANDARD level makes each check contact the server; at BASIC, QdrantStoreCheck would
    // pass without a call.
    for (HealthCheckAction check : PROVIDER.healthChecks(config)) {
      HealthCheck result = check.execute(HealthLevel.STANDARD);
      assertTrue(result.isSuccessful(), result.message());
    }
  }

  /** Listing pages through Qdrant's pages; counts and facets follow the filter. */
  @Test
  void listsCountsAndFacetsByFilter() {
    EmbeddingStore<TextSegment> documents = PROVIDER.embeddingStores(config).get(EmbeddingCollection.DOCUMENTS);
    // Three URIs of 100 chunks each give group 9003 300 points.
    for (int uri = 0; uri < 3; uri++) add(documents, 9003L, "aiqd-many", "aiqd-bulk", uri, 100);
    VectorStoreAdmin admin = PROVIDER.admin(config);
    // Offset 250 and limit 20 must give 20 distinct points; offset 290 leaves 300 − 290 = 10;
    // limit 0 gives none.
    List<EmbeddingHit> page = admin.listEmbeddings(EmbeddingCollection.DOCUMENTS, 9003L, null, 250, 20);
    assertEquals(20, page.stream().map(EmbeddingHit::id).distinct().count());
    assertEquals(10, admin.listEmbeddings(EmbeddingCollection.DOCUMENTS, 9003L, null, 290, 20).size());
    assertEquals(0, admin.listEmbeddings(EmbeddingCollection.DOCUMENTS, 9003L, null, 0, 0).size());
    // URI 2 alone holds 100 of the 300 points.
    assertEquals(100, admin.countEmbeddings(EmbeddingCollection.DOCUMENTS, new EmbeddingFilter(9003L, 2L, null, null)));
    // Facet keys are the uriid values as strings.
    assertEquals(Map.of("0", 100L, "1", 100L, "2", 100L),
        admin.facets(EmbeddingCollection.DOCUMENTS, "uriid", new EmbeddingFilter(9003L, null, null, null)));
  }

  /** Making collections again is harmless; making one that exists fails as an embedding error. */
  @Test
  void collectionsAreMadeOnce() throws EmbeddingException {
    // A manager of its own on the store settings, so createCollection can be called directly.
    QdrantManager manager = QdrantManager.newInstance(config.getStore());
    EmbeddingConfig text = config.getTextEmbeddingConfig();
    manager.ensureCollectionExists(EmbeddingCollection.DOCUMENTS, text);
    // The manifest collection takes a placeholder of size 1, matching
    // AIConfig.getEmbeddingConfig(NONE).
    manager.ensureCollectionExists(EmbeddingCollection.MANIFEST, new EmbeddingConfig(Modality.NONE, "", "", 1));
    assertTrue(manager.checkCollectionExists(EmbeddingCollection.DOCUMENTS));
    // ensureCollectionExists skips an existing collection, but createCollection on it must throw
    // EmbeddingException.
    assertThrows(EmbeddingException.class, () -> manager.createCollection(EmbeddingCollection.DOCUMENTS, text));
  }

  /** Adds chunks of one document as the embedding service stores them. */
  private static void add(EmbeddingStore<TextSegment> store, long groupId, String groupName, String docType, long uriId, int count) {
    List<String> ids = new ArrayList<>();
    List<Embedding> embeddings = new ArrayList<>();
    List<TextSegment> segments = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      UUID id = UUID.randomUUID();
      float[] vector = new float[384];
      // A 384-entry vector with a single 1 at i mod 384, so each chunk of up to 384 gets its own
      // direction; the length must fit the DOCUMENTS collection.
      vector[i % 384] = 1;
      // doc_key is "group:uri" and key adds the chunk index, for example 9001:2:1 for the second
      // chunk of URI 2 in group 9001; group_id, uriid, doc_type, mediatype and group_name are the
      // fields the filters and facets read.
      Metadata metadata = new Metadata().put("id", id).put("doc_key", groupId + ":" + uriId).put("key", groupId + ":" + uriId + ":" + i)
          .put("path", "/x.psml").put("mediatype", "application/vnd.obvavik.psml+xml").put("modified", "2026-01-01T10:00")
          .put("doc_type", docType).put("group_id", groupId).put("group_name", groupName).put("uriid", uriId).put("fragment", "f" + i);
      ids.add(id.toString());
      embeddings.add(Embedding.from(vector));
      segments.add(TextSegment.from("Chunk " + i + " of " + groupName, metadata));
    }
    // The three lists are parallel: index i pairs an ID, an embedding and a segment.
    store.addAll(ids, embeddings, segments);
  }

}
