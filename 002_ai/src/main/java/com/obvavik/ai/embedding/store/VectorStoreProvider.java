package com.obvavik.ai.embedding.store;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.StoreType;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.ManifestStore;
import com.obvavik.base.health.HealthCheckAction;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.util.EnumMap;
import java.util.List;

/**
 * A vector store of one {@link StoreType}: its embedding stores, manifest, administration and
 * health checks.
 */
public interface VectorStoreProvider {

  /**
   * The store type this provider serves; there is one provider per type.
   */
  StoreType type();

  /** @return one embedding store per collection, the collections being created if needed */
  EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> embeddingStores(AIConfig config);

  ManifestStore manifestStore(AIConfig config);

  VectorStoreAdmin admin(AIConfig config);

  List<HealthCheckAction> healthChecks(AIConfig config);

}
