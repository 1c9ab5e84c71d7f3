/*
 * Manages one process-wide Qdrant gRPC client and wraps collection administration calls on it.
 * Static getClient caches a single client together with the StoreConfig that built it, and
 * replaces it when a different config arrives or its channel has shut down; newInstance wraps that
 * shared client in an instance. Instance methods turn each asynchronous client call into a
 * blocking one with get(), converting InterruptedException and ExecutionException into
 * EmbeddingException. Both collection creation paths create the collection first and then its
 * payload indexes.
 */
package com.obvavik.ai.embedding;

import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.StoreConfig;

import io.grpc.ManagedChannel;
import io.qdrant.client.QdrantClient;
import io.qdrant.client.QdrantGrpcClient;
import io.qdrant.client.grpc.Collections;
import io.qdrant.client.grpc.Points;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to interact with Qdrant collections.
 * <p>
 * The Java client connects over gRPC (default port 6334) with optional TLS and API key.
 */
public final class QdrantManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(QdrantManager.class);

  /**
   * The store configuration used to create the current shared client.
   */
  private static @Nullable StoreConfig currentStore = null;

  /**
   * The single shared client connection held in memory.
   */
  private static @Nullable QdrantClient currentClient = null;

  /**
   * The client every instance method uses; it may be the shared client, so shutdown or a getClient
   * call with a different config closes the connection this instance still holds.
   */
  private final QdrantClient _client;

  public QdrantManager(QdrantClient client) {
    _client = client;
  }

  /**
   * Because the client comes from getClient, instances made with equal configs share one
   * connection.
   */
  public static QdrantManager newInstance(StoreConfig config) {
    QdrantClient client = getClient(config);
    return new QdrantManager(client);
  }

  /**
   * Reads host, port, secure flag and timeout from the config with defaults localhost, 6334, false
   * and zero. The API key is attached only when non-empty and the timeout only when positive, so a
   * zero timeout sets no timeout on the builder.
   */
  private static QdrantClient newClient(StoreConfig store) {
    String apiKey = store.getApiKey();
    String host = store.getProperty("host", "localhost");
    int port = store.getProperty("port", 6334);
    boolean useTls = store.getProperty("secure", false);
    Duration timeout = store.getProperty("timeout", Duration.ZERO);

    // Build low-level gRPC client
    QdrantGrpcClient.Builder builder = QdrantGrpcClient.newBuilder(host, port, useTls);

    if (!apiKey.isEmpty())
      builder.withApiKey(apiKey);
    if (timeout.compareTo(Duration.ZERO) > 0)
      builder.withTimeout(timeout);

    QdrantGrpcClient grpcClient = builder.build();
    return new QdrantClient(grpcClient);
  }

  /**
   * Synchronized together with shutdown so that replacing the shared client happens as one step. A
   * new client is built when the config differs by equals from the cached one, which includes the
   * first call when the cache is null, or when the cached client's channel is closed; otherwise
   * the same client is returned.
   */
  public static synchronized QdrantClient getClient(StoreConfig store) {
    if (!store.equals(currentStore) || isClosed(currentClient)) {
      // We need to create a new client, so shut down the current one first if necessary
      shutdown();
      currentClient = newClient(store);
      currentStore = store;
    }
    return currentClient;
  }

  /**
   * Treats a missing client, or a missing, shut down or terminated channel, as closed, which makes
   * getClient rebuild the client.
   */
  private static boolean isClosed(@Nullable QdrantClient client) {
    if (client == null) return true;
    ManagedChannel channel = client.grpcClient().channel();
    return channel == null || channel.isShutdown() || channel.isTerminated();
  }

  /**
   * currentStore is cleared even when no client exists, so the next getClient call builds a new
   * client for whatever config it receives.
   */
  public static synchronized void shutdown() {
    if (currentClient != null) {
      closeClient(currentClient);
      currentClient = null;
    }
    currentStore = null;
  }

  /**
   * Closes the client, then drains its channel: a graceful shutdown with up to five seconds to
   * finish, then a forced shutdownNow with another five seconds, logging if it still has not
   * terminated, so this can block for about ten seconds. On interrupt it forces shutdown and
   * restores the thread's interrupt flag so callers can still see it.
   */
  private static void closeClient(QdrantClient client) {
    LOGGER.warn("Closing Qdrant client");
    client.close();
    QdrantGrpcClient grpc = client.grpcClient();
    ManagedChannel channel = grpc.channel();
    if (channel != null && !channel.isTerminated()) {
      if (!channel.isShutdown())
        channel.shutdown();
      try {
        if (!channel.awaitTermination(5, TimeUnit.SECONDS)) {
          channel.shutdownNow();
          if (!channel.awaitTermination(5, TimeUnit.SECONDS)) {
            LOGGER.warn("Timed out waiting for gRPC channel to terminate");
          }
        }
      } catch (InterruptedException ex) {
        LOGGER.error("Interrupted while waiting for channel to terminate");
        channel.shutdownNow();
        Thread.currentThread().interrupt();
      }
    }
  }

  public QdrantClient getClient() {
    return _client;
  }

  /**
   * Creates the collection and its payload indexes only when the existence check returns false; an
   * existing collection is left as it is, so its vector size and indexes are not compared with
   * config.
   */
  public void ensureCollectionExists(EmbeddingCollection collection, EmbeddingConfig config) throws EmbeddingException {
    try {
      boolean exists = doCheckCollectionExists(collection);
      if (!exists) {
        doCreateCollection(collection, config);
        doCreatePayloadIndexes(collection);
      }
    } catch (InterruptedException ex) {
      throw handleInterrupted(ex);
    } catch (ExecutionException ex) {
      throw new EmbeddingException("Unable to check collection", ex);
    }
  }

  public boolean checkCollectionExists(EmbeddingCollection collection) throws EmbeddingException {
    try {
      return doCheckCollectionExists(collection);
    } catch (InterruptedException ex) {
      throw handleInterrupted(ex);
    } catch (ExecutionException ex) {
      throw new EmbeddingException("Unable to check collection", ex);
    }
  }

  public void deleteCollection(EmbeddingCollection collection) throws EmbeddingException {
    try {
      doDeleteCollection(collection);
    } catch (InterruptedException ex) {
      throw handleInterrupted(ex);
    } catch (ExecutionException ex) {
      throw new EmbeddingException("Unable to delete collection", ex);
    }
  }

  /**
   * Does not check for an existing collection first. A failure in the create call or in any index
   * call is wrapped as EmbeddingException, and indexes created before the failure remain.
   */
  public void createCollection(EmbeddingCollection collection, EmbeddingConfig config) throws EmbeddingException {
    try {
      doCreateCollection(collection, config);
      doCreatePayloadIndexes(collection);
    } catch (InterruptedException ex) {
      throw handleInterrupted(ex);
    } catch (ExecutionException ex) {
      throw new EmbeddingException("Unable to create collection", ex);
    }
  }

  private Boolean doCheckCollectionExists(EmbeddingCollection collection) throws InterruptedException, ExecutionException {
    return _client.collectionExistsAsync(collection.toId()).get();
  }

  private void doDeleteCollection(EmbeddingCollection collection) throws InterruptedException, ExecutionException {
    _client.deleteCollectionAsync(collection.toId()).get();
  }

  /**
   * Vectors use cosine distance. The MANIFEST collection gets vectors of size 1 while every other
   * collection uses config.dimension(), so the embedding config only affects non-manifest
   * collections.
   */
  private Collections.CollectionOperationResponse doCreateCollection(EmbeddingCollection collection, EmbeddingConfig config) throws InterruptedException, ExecutionException {
    String collectionName = collection.toId();

    // Determine vector size
    int size = collection == EmbeddingCollection.MANIFEST ? 1 : config.dimension();

    // Describe the vectors config
    Collections.VectorsConfig vectorsConfig = Collections.VectorsConfig.newBuilder()
        .setParams(
            Collections.VectorParams.newBuilder()
                .setDistance(Collections.Distance.Cosine)
                .setSize(size)
                .build()
        ).build();

    // Describe the collection
    Collections.CreateCollection createCollection =
        Collections.CreateCollection.newBuilder()
            .setCollectionName(collectionName)
            .setVectorsConfig(vectorsConfig)
            .build();

    // Call Qdrant
    // result is a Grpc Collections.CollectionOperationResponse instance
    return _client.createCollectionAsync(createCollection).get();
  }

  /**
   * Asks Qdrant for a count per distinct group_name value in the collection and returns the counts
   * keyed by each value's string form. Any failure, including interruption, is rethrown as
   * ManifestStore.ManifestStoreException, which needs no throws clause, unlike the
   * EmbeddingException used by the other methods.
   */
  public Map<String, Long> facetsByGroupName(EmbeddingCollection collection) {
    Map<String, Long> out = new HashMap<>();
    try {
      List<Points.FacetHit> facets = _client.facetAsync(Points.FacetCounts.newBuilder()
          .setCollectionName(collection.toId())
          .setKey("group_name")
          .build()).get();

      for (Points.FacetHit h : facets) {
        Points.FacetValue v = h.getValue();
        long count = h.getCount();
        out.put(v.getStringValue(), count);
      }
      return out;
    } catch (Exception ex) {
      throw new ManifestStore.ManifestStoreException("Failed to list facets from " + collection, ex);
    }
  }

  /**
   * Indexes are created one at a time, each call waiting for completion. Every collection gets id,
   * doc_key, doc_type, is_help, group_id and group_name, plus state for MANIFEST or modified for
   * the others; group_id and group_name are keyword indexes marked as tenant keys.
   */
  private void doCreatePayloadIndexes(EmbeddingCollection collection) throws InterruptedException, ExecutionException {
    String collectionName = collection.toId();

    _client.createPayloadIndexAsync(collectionName, "id", Collections.PayloadSchemaType.Uuid, null, false, null, null).get();
    _client.createPayloadIndexAsync(collectionName, "doc_key", Collections.PayloadSchemaType.Keyword, null, false,null, null).get();
    _client.createPayloadIndexAsync(collectionName, "doc_type", Collections.PayloadSchemaType.Keyword, null, false, null, null).get();
    _client.createPayloadIndexAsync(collectionName, "is_help", Collections.PayloadSchemaType.Integer, null, false, null, null).get();

    // Optimize these indices for group-based tiered multitenancy.
    Collections.PayloadIndexParams tenantParams = Collections.PayloadIndexParams.newBuilder()
        .setKeywordIndexParams(Collections.KeywordIndexParams.newBuilder().setIsTenant(true).build())
        .build();
    _client.createPayloadIndexAsync(collectionName, "group_id", Collections.PayloadSchemaType.Keyword, tenantParams, false, null, null).get();
    _client.createPayloadIndexAsync(collectionName, "group_name", Collections.PayloadSchemaType.Keyword, tenantParams, false, null, null).get();

    // Scalar fields used for filtering inside group tenants
    if (collection == EmbeddingCollection.MANIFEST) {
      _client.createPayloadIndexAsync(collectionName, "state", Collections.PayloadSchemaType.Keyword, null, false, null, null).get();
    } else {
      _client.createPayloadIndexAsync(collectionName, "modified", Collections.PayloadSchemaType.Datetime, null, false, null, null).get();
    }
  }

  /**
   * Restores the interrupt flag that was cleared when InterruptedException was thrown, and returns
   * the exception instead of throwing it so callers can write throw handleInterrupted(ex).
   */
  private static EmbeddingException handleInterrupted(InterruptedException ex) {
    Thread.currentThread().interrupt();
    LOGGER.error("Qdrant request was interrupted! {}", ex.getMessage());
    return new EmbeddingException("Interrupted thread");
  }

}
