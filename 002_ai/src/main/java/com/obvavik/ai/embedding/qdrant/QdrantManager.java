/*
 * Manages Qdrant collections over gRPC and reads points from them. One process-wide client is
 * cached in static fields, keyed by the StoreConfig that built it. getClient replaces that client
 * when the config changes or its channel has shut down, and shutdown closes it. Instance methods
 * block on Qdrant's async calls through await. The collection-management wrappers turn
 * QdrantOperationException into the checked EmbeddingException, while faceting, listing and
 * counting throw unchecked exceptions. An EmbeddingFilter becomes must-match conditions on payload
 * fields that doCreatePayloadIndexes indexes, and scrolled points become EmbeddingHit values that
 * carry their payload as metadata.
 */
package com.obvavik.ai.embedding.qdrant;

import static com.obvavik.ai.embedding.qdrant.QdrantFutures.await;

import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.StoreConfig;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingException;
import com.obvavik.ai.embedding.qdrant.QdrantFutures.QdrantOperationException;
import com.obvavik.ai.embedding.store.EmbeddingFilter;
import com.obvavik.ai.embedding.ManifestStore;
import com.obvavik.ai.search.EmbeddingHit;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.segment.TextSegment;

import io.grpc.ManagedChannel;
import io.qdrant.client.ConditionFactory;
import io.qdrant.client.QdrantClient;
import io.qdrant.client.QdrantGrpcClient;
import io.qdrant.client.grpc.Collections;
import io.qdrant.client.grpc.Common;
import io.qdrant.client.grpc.JsonWithInt;
import io.qdrant.client.grpc.Points;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QdrantManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(QdrantManager.class);
  /**
   * Payload key that holds the segment text; toEmbeddingHit uses it as the hit text and leaves it
   * out of the metadata map.
   */
  private static final String TEXT_SEGMENT_FIELD = "text_segment";

  /**
   * Static cache shared by every manager built through newInstance; both fields are read and
   * written only inside the synchronized getClient and shutdown.
   */
  private static @Nullable StoreConfig currentStore = null;
  private static @Nullable QdrantClient currentClient = null;

  private final QdrantClient client;

  /**
   * Uses the given client as is; it is not put in the static cache, so shutdown does not close it.
   */
  public QdrantManager(QdrantClient client) {
    this.client = client;
  }

  /**
   * Goes through the shared cache, so managers built from equal configs use one client and all
   * lose it when shutdown runs.
   */
  public static QdrantManager newInstance(StoreConfig config) {
    QdrantClient qdrantClient = getClient(config);
    return new QdrantManager(qdrantClient);
  }

  /**
   * Reads connection settings with defaults of localhost, port 6334, no TLS and a zero timeout. An
   * empty API key and a non-positive timeout are simply not set on the builder, e.g. a timeout of
   * PT0S adds no withTimeout call.
   */
  private static QdrantClient newClient(StoreConfig store) {
    String apiKey = store.getApiKey();
    String host = store.getProperty("host", "localhost");
    int port = store.getProperty("port", 6334);
    boolean useTls = store.getProperty("secure", false);
    Duration timeout = store.getProperty("timeout", Duration.ZERO);
    QdrantGrpcClient.Builder builder = QdrantGrpcClient.newBuilder(host, port, useTls);
    if (!apiKey.isEmpty()) {
      builder.withApiKey(apiKey);
    }
    if (timeout.compareTo(Duration.ZERO) > 0) {
      builder.withTimeout(timeout);
    }
    QdrantGrpcClient grpcClient = builder.build();
    return new QdrantClient(grpcClient);
  }

  public static synchronized QdrantClient getClient(StoreConfig store) {
    // Rebuilds when the config differs by equals, or when there is no cached client or its channel
    // is down. equals(null) is false, so the first call always builds a client.
    if (!store.equals(currentStore) || isClosed(currentClient)) {
      // Closes and clears the old client and config before the new client is built, so the cache
      // holds at most one client.
      shutdown();
      currentClient = newClient(store);
      currentStore = store;
    }
    return currentClient;
  }

  /**
   * A missing client or a missing channel counts as closed, which makes getClient build a new
   * client.
   */
  private static boolean isClosed(@Nullable QdrantClient client) {
    if (client == null) {
      return true;
    }
    ManagedChannel channel = client.grpcClient().channel();
    return channel == null || channel.isShutdown() || channel.isTerminated();
  }

  /**
   * Also clears the cached config, so the next getClient call builds a fresh client even when the
   * config is unchanged.
   */
  public static synchronized void shutdown() {
    if (currentClient != null) {
      closeClient(currentClient);
      currentClient = null;
    }
    currentStore = null;
  }

  /**
   * Closes the client and then makes sure its channel ends. An orderly shutdown gets up to 5
   * seconds, then shutdownNow gets another 5, and a warning is logged if the channel still has not
   * terminated.
   */
  private static void closeClient(QdrantClient client) {
    LOGGER.warn("Closing Qdrant client");
    client.close();
    QdrantGrpcClient grpc = client.grpcClient();
    ManagedChannel channel = grpc.channel();
    if (channel == null || channel.isTerminated()) {
      return;
    }
    if (!channel.isShutdown()) {
      channel.shutdown();
    }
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
      // Restores the interrupt flag after forcing shutdown, so callers can still see the
      // interruption.
      Thread.currentThread().interrupt();
    }
  }

  public QdrantClient getClient() {
    return client;
  }

  /**
   * Creates the collection only when it is missing, but requests every payload index on each call,
   * so index definitions added to doCreatePayloadIndexes also reach collections that already
   * exist.
   */
  public void ensureCollectionExists(EmbeddingCollection collection, EmbeddingConfig config) throws EmbeddingException {
    try {
      boolean exists = doCheckCollectionExists(collection);
      if (!exists) {
        doCreateCollection(collection, config);
      }
      doCreatePayloadIndexes(collection);
    } catch (QdrantOperationException ex) {
      throw new EmbeddingException("Unable to check collection", ex);
    }
  }

  public boolean checkCollectionExists(EmbeddingCollection collection) throws EmbeddingException {
    try {
      return doCheckCollectionExists(collection);
    } catch (QdrantOperationException ex) {
      throw new EmbeddingException("Unable to check collection", ex);
    }
  }

  public void deleteCollection(EmbeddingCollection collection) throws EmbeddingException {
    try {
      doDeleteCollection(collection);
    } catch (QdrantOperationException ex) {
      throw new EmbeddingException("Unable to delete collection", ex);
    }
  }

  /**
   * Does not check for an existing collection first; it creates the collection and then its
   * payload indexes.
   */
  public void createCollection(EmbeddingCollection collection, EmbeddingConfig config) throws EmbeddingException {
    try {
      doCreateCollection(collection,config);
      doCreatePayloadIndexes(collection);
    } catch (QdrantOperationException ex) {
      throw new EmbeddingException("Unable to create collection", ex);
    }
  }

  /**
   * The public wrappers catch the QdrantOperationException raised by these await calls and rethrow
   * it as EmbeddingException.
   */
  private Boolean doCheckCollectionExists(EmbeddingCollection collection) {
    return await(client.collectionExistsAsync(collection.toId()),
        "Check Qdrant collection " + collection.toId());
  }

  private void doDeleteCollection(EmbeddingCollection collection) {
    await(client.deleteCollectionAsync(collection.toId()),
        "Delete Qdrant collection " + collection.toId());
  }

  private Collections.CollectionOperationResponse doCreateCollection(EmbeddingCollection collection, EmbeddingConfig config) {

    String collectionName = collection.toId();
    // The manifest collection only stores payloads, so a single-dimension vector is enough
    int size = collection == EmbeddingCollection.MANIFEST ? 1 : config.dimension();

    // Cosine distance with size 1 for MANIFEST, or the configured dimension for any other
    // collection, e.g. 1024 when config.dimension() returns 1024.
    Collections.VectorsConfig vectorsConfig = Collections.VectorsConfig.newBuilder()
        .setParams(Collections.VectorParams.newBuilder()
            .setDistance(Collections.Distance.Cosine)
            .setSize(size).build()).build();

    Collections.CreateCollection createCollection = Collections.CreateCollection.newBuilder()
        .setCollectionName(collectionName)
        .setVectorsConfig(vectorsConfig)
        .build();

    return await(client.createCollectionAsync(createCollection),
        "Create Qdrant collection " + collectionName);
  }

  /**
   * Counts points per group_name value across the collection, using EmbeddingFilter.ALL.
   */
  public Map<String, Long> facetsByGroupName(EmbeddingCollection collection) {
    return facets(collection, "group_name", EmbeddingFilter.ALL);
  }

  public Map<String, Long> facets(EmbeddingCollection collection, String field, EmbeddingFilter filter) {
    Map<String, Long> out = new HashMap<>();
    try {
      // Asks for exact counts and at most 10000 distinct values for the field.
      Points.FacetCounts.Builder request = Points.FacetCounts.newBuilder()
          .setCollectionName(collection.toId())
          .setKey(field)
          .setLimit(10000)
          .setExact(true);
      Common.Filter qdrantFilter = filter(filter);
      if (qdrantFilter != null) {
        request.setFilter(qdrantFilter);
      }
      List<Points.FacetHit> facets = await(client.facetAsync(request.build()),
          "List " + field + " facets from " + collection.toId());
      for (Points.FacetHit facet : facets) {
        Points.FacetValue value = facet.getValue();
        long count = facet.getCount();
        // Integer keys become decimal strings, e.g. 42 becomes "42". Values that are not string,
        // integer or bool give a null key and are dropped.
        String key = toFacetKey(value);
        if (key != null) {
          out.put(key, count);
        }
      }
      return out;
    } catch (Exception ex) {
      throw new ManifestStore.ManifestStoreException("Failed to list facets from " + collection, ex);
    }
  }

  public List<EmbeddingHit> listEmbeddings(EmbeddingCollection collection, @Nullable Long groupId, @Nullable Long uriId, int offset, int limit) {
    return listEmbeddings(collection, new EmbeddingFilter(groupId, uriId, null, null), offset, limit);
  }

  /**
   * Emulates offset paging on top of Qdrant scroll. Pages of 256 points are fetched in order, and
   * the first offset matches are thrown away on the client. For example, offset 600 with limit 10
   * fetches three pages, skips 256 + 256 + 88 points and returns the next 10.
   */
  public List<EmbeddingHit> listEmbeddings(EmbeddingCollection collection, EmbeddingFilter filter, int offset, int limit) {
    // A non-positive limit returns an empty list without contacting the server, and a negative
    // offset is treated as 0.
    if (limit <= 0) {
      return List.of();
    }

    List<EmbeddingHit> out = new ArrayList<>();
    Common.PointId pageOffset = null;
    int skipped = 0;
    int skip = Math.max(0, offset);
    int pageSize = 256;

    try {
      while (out.size() < limit) {
        Points.ScrollPoints.Builder request = Points.ScrollPoints.newBuilder()
            .setCollectionName(collection.toId())
            .setLimit(256)
            .setWithPayload(Points.WithPayloadSelector.newBuilder().setEnable(true).build())
            .setWithVectors(Points.WithVectorsSelector.newBuilder().setEnable(false).build());
        Common.Filter qdrantFilter = filter(filter);
        if (qdrantFilter != null) {
          request.setFilter(qdrantFilter);
        }
        // The first request has no offset; each later one continues from the page offset the
        // server returned.
        if (pageOffset != null) {
          request.setOffset(pageOffset);
        }

        Points.ScrollResponse response = await(client.scrollAsync(request.build()),
            "Scroll embeddings from " + collection.toId());
        for (Points.RetrievedPoint point : response.getResultList()) {
          if (skipped < skip) {
            skipped++;
            continue;
          }
          out.add(toEmbeddingHit(point));
          // Stops part-way through a page once the limit is reached; the while condition then ends
          // the loop because out.size() equals limit.
          if (out.size() >= limit) {
            break;
          }
        }

        // With no next page offset the matching points are used up, so the result can hold fewer
        // than limit hits.
        if (!response.hasNextPageOffset()) {
          break;
        }
        pageOffset = response.getNextPageOffset();
      }

      return out;
    } catch (Exception ex) {
      throw new IllegalStateException("Failed to list embeddings from " + collection, ex);
    }
  }

  public long countEmbeddings(EmbeddingCollection collection, EmbeddingFilter filter) {
    Common.Filter qdrantFilter = filter(filter);
    // Without conditions the plain count is used; otherwise the filtered count is asked for with
    // exact set to true. A null count is reported as 0.
    try {
      Long count = qdrantFilter == null
          ? await(client.countAsync(collection.toId()), "Count embeddings from " + collection.toId())
          : await(client.countAsync(collection.toId(), qdrantFilter, true),
              "Count filtered embeddings from " + collection.toId());
      return count == null ? 0L : count;
    } catch (Exception ex) {
      throw new IllegalStateException("Failed to count embeddings from " + collection, ex);
    }
  }

  /**
   * Returns null when no filter field is set, so callers skip setFilter. Each set field adds a
   * must condition, so the conditions combine with AND; e.g. groupId 7 with docType "pdf" matches
   * only points with both group_id 7 and doc_type "pdf".
   */
  private static Common.@Nullable Filter filter(EmbeddingFilter embeddingFilter) {
    if (embeddingFilter.groupId() == null && embeddingFilter.uriId() == null
        && embeddingFilter.docType() == null && embeddingFilter.mediaType() == null) {
      return null;
    }
    Common.Filter.Builder filter = Common.Filter.newBuilder();
    if (embeddingFilter.groupId() != null) {
      filter.addMust(ConditionFactory.match("group_id", embeddingFilter.groupId()));
    }
    if (embeddingFilter.uriId() != null) {
      filter.addMust(ConditionFactory.match("uriid", embeddingFilter.uriId()));
    }
    if (embeddingFilter.docType() != null) {
      filter.addMust(ConditionFactory.matchKeyword("doc_type", embeddingFilter.docType()));
    }
    if (embeddingFilter.mediaType() != null) {
      filter.addMust(ConditionFactory.matchKeyword("mediatype", embeddingFilter.mediaType()));
    }
    return filter.build();
  }

  private static @Nullable String toFacetKey(Points.FacetValue value) {
    if (value.hasStringValue()) {
      return value.getStringValue();
    }
    if (value.hasIntegerValue()) {
      return Long.toString(value.getIntegerValue());
    }
    if (value.hasBoolValue()) {
      return Boolean.toString(value.getBoolValue());
    }
    return null;
  }

  /**
   * Builds a hit with score 0.0 because scrolled points carry no similarity score. A missing or
   * non-string text payload gives empty text.
   */
  private static EmbeddingHit toEmbeddingHit(Points.RetrievedPoint point) {
    Map<String, JsonWithInt.Value> payload = point.getPayloadMap();
    String text = toString(payload.get(TEXT_SEGMENT_FIELD));
    Map<String, Object> metadata = new HashMap<>();
    for (Map.Entry<String, JsonWithInt.Value> entry : payload.entrySet()) {
      if (!TEXT_SEGMENT_FIELD.equals(entry.getKey())) {
        metadata.put(entry.getKey(), toObject(entry.getValue()));
      }
    }
    return EmbeddingHit.fromTextSegment(TextSegment.from(text, new Metadata(metadata)), 0.0d);
  }

  /**
   * Converts a payload value recursively: integers become Long, lists become unmodifiable lists,
   * and structs become HashMaps. JSON null and an unset kind both give null.
   */
  private static @Nullable Object toObject(JsonWithInt.Value value) {
    return switch (value.getKindCase()) {
      case INTEGER_VALUE -> value.getIntegerValue();
      case STRING_VALUE -> value.getStringValue();
      case DOUBLE_VALUE -> value.getDoubleValue();
      case BOOL_VALUE -> value.getBoolValue();
      case LIST_VALUE -> value.getListValue().getValuesList().stream()
          .map(QdrantManager::toObject)
          .toList();
      case STRUCT_VALUE -> objectMap(value.getStructValue().getFieldsMap());
      case NULL_VALUE, KIND_NOT_SET -> null;
    };
  }

  private static Map<String, @Nullable Object> objectMap(Map<String, JsonWithInt.Value> payload) {
    Map<String, @Nullable Object> out = new HashMap<>();
    for (Map.Entry<String, JsonWithInt.Value> entry : payload.entrySet()) {
      out.put(entry.getKey(), toObject(entry.getValue()));
    }
    return out;
  }

  private static String toString(JsonWithInt.@Nullable Value value) {
    if (value != null && value.hasStringValue()) {
      return value.getStringValue();
    }
    return "";
  }

  /**
   * Indexes the payload fields used for filtering and faceting. group_id and group_name get tenant
   * keyword indexes. MANIFEST also gets state and its integer timestamp fields, and every other
   * collection gets a datetime "modified" index.
   */
  private void doCreatePayloadIndexes(EmbeddingCollection collection) {
    String collectionName = collection.toId();
    createPayloadIndex(collectionName, "id", Collections.PayloadSchemaType.Uuid, null);
    createPayloadIndex(collectionName, "doc_key", Collections.PayloadSchemaType.Keyword, null);
    createPayloadIndex(collectionName, "doc_type", Collections.PayloadSchemaType.Keyword, null);
    createPayloadIndex(collectionName, "mediatype", Collections.PayloadSchemaType.Keyword, null);
    createPayloadIndex(collectionName, "uriid", Collections.PayloadSchemaType.Integer, null);
    createPayloadIndex(collectionName, "is_help", Collections.PayloadSchemaType.Integer, null);

    Collections.PayloadIndexParams tenantParams = Collections.PayloadIndexParams.newBuilder()
        .setKeywordIndexParams(Collections.KeywordIndexParams.newBuilder().setIsTenant(true).build())
        .build();
    createPayloadIndex(collectionName, "group_id", Collections.PayloadSchemaType.Keyword, tenantParams);
    createPayloadIndex(collectionName, "group_name", Collections.PayloadSchemaType.Keyword, tenantParams);
    if (collection == EmbeddingCollection.MANIFEST) {
      createPayloadIndex(collectionName, "state", Collections.PayloadSchemaType.Keyword, null);
      createPayloadIndex(collectionName, "lastModified", Collections.PayloadSchemaType.Integer, null);
      createPayloadIndex(collectionName, "updated", Collections.PayloadSchemaType.Integer, null);
    } else {
      createPayloadIndex(collectionName, "modified", Collections.PayloadSchemaType.Datetime, null);
    }
  }

  private void createPayloadIndex(
      String collectionName,
      String field,
      Collections.PayloadSchemaType type,
      Collections.@Nullable PayloadIndexParams params) {
    // Passes false for wait and null for ordering and timeout, so each call returns without
    // waiting for the index to be built.
    await(client.createPayloadIndexAsync(collectionName, field, type, params, false, null, null),
        "Create Qdrant payload index " + collectionName + "." + field);
  }
}
