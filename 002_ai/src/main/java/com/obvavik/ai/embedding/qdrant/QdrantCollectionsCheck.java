/*
 * Health check, run after QdrantStoreCheck, that reports whether Qdrant holds a collection for
 * each embedding collection whose modality has an embedding configuration. At the basic level it
 * passes without contacting Qdrant. Otherwise it asks Qdrant about each collection in turn,
 * waiting at most the store's timeout, and fails with the names of the missing collections or the
 * error met.
 */
package com.obvavik.ai.embedding.qdrant;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.StoreConfig;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import io.qdrant.client.QdrantClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Checks that Qdrant holds a collection for each configured embedding collection.
 */
public final class QdrantCollectionsCheck implements HealthCheckAction {

  /**
   * Supplies both the Qdrant client and the timeout of each call.
   */
  private final StoreConfig store;

  public QdrantCollectionsCheck(StoreConfig store) {
    this.store = store;
  }

  @Override
  public String id() {
    return "qdrant-collections";
  }

  @Override
  public String category() {
    return "ai";
  }

  @Override
  public Set<String> dependencies() {
    return Set.of(QdrantStoreCheck.ID);
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    if (level == HealthLevel.BASIC) return pass(level, "Qdrant collections are not checked for basic health level");
    try {
      QdrantClient client = QdrantManager.getClient(this.store);
      Duration timeout = QdrantStoreCheck.timeout(this.store);
      List<String> missing = new ArrayList<>();
      int count = 0;
      for (EmbeddingCollection collection : EmbeddingCollection.values()) {
        // Collections with no embedding configuration for their modality are neither checked nor
        // counted, so with 3 of 5 configured the message reads "The 3 Qdrant collections exist".
        if (AIConfig.getInstance().getEmbeddingConfig(collection.modality()) == null) continue;
        count++;
        String id = collection.toId();
        // A call that times out is cancelled and throws QdrantOperationException, a
        // RuntimeException caught below, so the check fails instead of blocking.
        if (!QdrantFutures.await(client.collectionExistsAsync(id, timeout), "Check Qdrant collection " + id, timeout)) {
          missing.add(id);
        }
      }
      if (!missing.isEmpty()) return fail(level, "Missing Qdrant collections: " + String.join(", ", missing));
      return pass(level, "The " + count + " Qdrant collections exist");
    } catch (RuntimeException ex) {
      return fail(level, "Unable to check the Qdrant collections: " + ex.getMessage());
    }
  }

}
