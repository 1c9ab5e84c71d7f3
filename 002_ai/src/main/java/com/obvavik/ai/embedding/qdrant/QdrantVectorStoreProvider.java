/*
 * Supplies Qdrant-backed vector storage from the store section of the AI config: a single shared
 * instance builds one langchain4j store per embedding collection and hands out a manifest store,
 * an admin facade and two health checks. The admin facade keeps only the store config and builds a
 * fresh QdrantManager for each call, delegating to it. Its collection-info lookup is cached in
 * static fields, so every admin instance shares one snapshot for up to five seconds.
 */
package com.obvavik.ai.embedding.qdrant;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.StoreConfig;
import com.obvavik.ai.config.StoreType;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingException;
import com.obvavik.ai.embedding.store.EmbeddingFilter;
import com.obvavik.ai.embedding.ManifestStore;
import com.obvavik.ai.embedding.store.VectorCollectionInfo;
import com.obvavik.ai.embedding.store.VectorStoreAdmin;
import com.obvavik.ai.embedding.store.VectorStoreProvider;
import com.obvavik.ai.search.EmbeddingHit;
import com.obvavik.base.health.HealthCheckAction;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.qdrant.QdrantEmbeddingStore;

import io.qdrant.client.QdrantClient;
import io.qdrant.client.grpc.Collections;

import java.time.Duration;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link VectorStoreProvider} backed by Qdrant. Vector access goes through langchain4j's
 * {@link QdrantEmbeddingStore}; collection management, listing/faceting and counting use the raw
 * {@code io.qdrant.client.QdrantClient} via {@link QdrantManager}.
 */
public final class QdrantVectorStoreProvider implements VectorStoreProvider {

  /**
   * Only instance, since the constructor is private.
   */
  public static final QdrantVectorStoreProvider INSTANCE = new QdrantVectorStoreProvider();

  private static final Logger LOGGER = LoggerFactory.getLogger(QdrantVectorStoreProvider.class);

  private QdrantVectorStoreProvider() {
    // singleton
  }

  @Override
  public StoreType type() {
    return StoreType.QDRANT;
  }

  @Override
  public EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> embeddingStores(AIConfig config) {
    // One manager and its client back every store built in this call.
    QdrantManager manager = QdrantManager.newInstance(config.getStore());
    QdrantClient client = manager.getClient();
    EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> stores =
        new EnumMap<>(EmbeddingCollection.class);
    // Every collection gets a store, but only those whose modality has an embedding config are
    // created in Qdrant.
    for (EmbeddingCollection collection : EmbeddingCollection.values()) {
      QdrantEmbeddingStore store =
          QdrantEmbeddingStore.builder().client(client).collectionName(collection.toId()).build();
      stores.put(collection, store);
      // A failure to create one collection is logged rather than thrown, so the remaining
      // collections are still processed and the map is still returned.
      try {
        EmbeddingConfig ec = config.getEmbeddingConfig(collection.modality());
        if (ec != null) {
          manager.ensureCollectionExists(collection, ec);
        }
      } catch (EmbeddingException ex) {
        LOGGER.error("Unable to ensure embedding collection {} exists", collection, ex);
      }
    }
    return stores;
  }

  @Override
  public ManifestStore manifestStore(AIConfig config) {
    return new ManifestStore(QdrantManager.getClient(config.getStore()));
  }

  @Override
  public VectorStoreAdmin admin(AIConfig config) {
    return new QdrantAdmin(config.getStore());
  }

  @Override
  public List<HealthCheckAction> healthChecks(AIConfig config) {
    StoreConfig store = config.getStore();
    return List.of(new QdrantStoreCheck(store), new QdrantCollectionsCheck(store));
  }

  /**
   * Holds no manager between calls; each method resolves one from the stored config on demand.
   */
  private static final class QdrantAdmin implements VectorStoreAdmin {

    private final StoreConfig config;

    private QdrantAdmin(StoreConfig config) {
      this.config = config;
    }

    @Override
    public void ensureCollectionExists(EmbeddingCollection collection, EmbeddingConfig config)
        throws EmbeddingException {
      QdrantManager.newInstance(this.config).ensureCollectionExists(collection, config);
    }

    @Override
    public boolean checkCollectionExists(EmbeddingCollection collection) throws EmbeddingException {
      return QdrantManager.newInstance(this.config).checkCollectionExists(collection);
    }

    @Override
    public void deleteCollection(EmbeddingCollection collection) throws EmbeddingException {
      QdrantManager.newInstance(this.config).deleteCollection(collection);
    }

    @Override
    public Map<String, Long> facetsByGroupName(EmbeddingCollection collection) {
      return QdrantManager.newInstance(this.config).facetsByGroupName(collection);
    }

    @Override
    public Map<String, Long> facets(EmbeddingCollection collection, String field, EmbeddingFilter filter) {
      return QdrantManager.newInstance(this.config).facets(collection, field, filter);
    }

    @Override
    public List<EmbeddingHit> listEmbeddings(EmbeddingCollection collection, @Nullable Long groupId,
                                             @Nullable Long uriId, int offset, int limit) {
      return QdrantManager.newInstance(this.config).listEmbeddings(collection, groupId, uriId, offset, limit);
    }

    @Override
    public List<EmbeddingHit> listEmbeddings(EmbeddingCollection collection, EmbeddingFilter filter,
                                             int offset, int limit) {
      return QdrantManager.newInstance(this.config).listEmbeddings(collection, filter, offset, limit);
    }

    @Override
    public long countEmbeddings(EmbeddingCollection collection, EmbeddingFilter filter) {
      return QdrantManager.newInstance(this.config).countEmbeddings(collection, filter);
    }

    /**
     * Here the bare name config is the AIConfig parameter, used for embedding configs, while
     * this.config is the StoreConfig used to reach Qdrant.
     */
    @Override
    public Map<EmbeddingCollection, VectorCollectionInfo> collectionInfo(AIConfig config) {
      // Short-lived cache to avoid a Qdrant round-trip on every call.
      long now = System.currentTimeMillis();
      // The timestamp and snapshot are static, so a call with any admin instance or AI config
      // inside the window returns whatever the last refresh stored.
      long cachedAt = STORE_INFO_CACHE_AT.get();
      // Example: a refresh at 10,000 ms is reused for a call at 14,999 ms (difference 4,999),
      // while a call at 15,000 ms queries Qdrant again.
      if (now - cachedAt < STORE_INFO_CACHE_TTL_MS) {
        return storeInfoCache;
      }
      QdrantClient client = QdrantManager.getClient(this.config);
      // Collections whose modality has no embedding config get no entry at all.
      Map<EmbeddingCollection, @Nullable VectorCollectionInfo> collectionInfoMap =
          new EnumMap<>(EmbeddingCollection.class);
      for (EmbeddingCollection collection : EmbeddingCollection.values()) {
        EmbeddingConfig ec = config.getEmbeddingConfig(collection.modality());
        if (ec != null) {
          // Defaults to UNKNOWN so a failed or timed-out lookup still leaves an entry, written by
          // the finally block.
          VectorCollectionInfo info = VectorCollectionInfo.UNKNOWN;
          try {
            info = toInfo(QdrantFutures.await(client.getCollectionInfoAsync(collection.toId()),
                               "Get Qdrant collection info for " + collection.toId(), STORE_INFO_TIMEOUT));
          } catch (QdrantFutures.QdrantOperationException ex) {
            LOGGER.warn("Unable to get collection info for {}", collection, ex);
          } finally {
            collectionInfoMap.put(collection, info);
          }
        }
      }
      // Publishes an immutable copy before the timestamp moves. Two threads past the TTL can both
      // query Qdrant, and the last to finish sets the snapshot.
      storeInfoCache = Map.copyOf(collectionInfoMap);
      STORE_INFO_CACHE_AT.set(now);
      return storeInfoCache;
    }

    /**
     * A null response from the client maps to UNKNOWN.
     */
    private static VectorCollectionInfo toInfo(Collections.@Nullable CollectionInfo info) {
      if (info == null) {
        return VectorCollectionInfo.UNKNOWN;
      }
      // The status enum is turned into a lowercase string and paired with the point count.
      return new VectorCollectionInfo(info.getStatus().toString().toLowerCase(), info.getPointsCount());
    }

  }

  /**
   * Lifetime in milliseconds of the shared collection-info snapshot.
   */
  private static final long STORE_INFO_CACHE_TTL_MS = 5000;

  // Hard cap on the collection-info call so an unresponsive Qdrant can't stall callers.
  private static final Duration STORE_INFO_TIMEOUT = Duration.ofSeconds(1);

  /**
   * Volatile so a snapshot published by one thread is visible to readers on others; it starts
   * empty.
   */
  private static volatile Map<EmbeddingCollection, VectorCollectionInfo> storeInfoCache = Map.of();

  /**
   * Starts at zero, so the first collectionInfo call always queries Qdrant.
   */
  private static final AtomicLong STORE_INFO_CACHE_AT = new AtomicLong(0);

}
