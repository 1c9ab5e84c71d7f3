package com.obvavik.ai.embedding;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.qdrant.QdrantManager;

import io.qdrant.client.PointIdFactory;
import io.qdrant.client.QdrantClient;
import io.qdrant.client.VectorsFactory;
import io.qdrant.client.grpc.Common.Filter;
import io.qdrant.client.grpc.Common.PointId;
import io.qdrant.client.grpc.JsonWithInt;
import io.qdrant.client.grpc.Points;
import io.qdrant.client.grpc.Points.FacetCounts;
import io.qdrant.client.grpc.Points.FacetHit;
import io.qdrant.client.grpc.Points.FacetValue;
import io.qdrant.client.grpc.Points.PointStruct;
import io.qdrant.client.grpc.Points.RetrievedPoint;
import io.qdrant.client.grpc.Points.ScrollPoints;
import io.qdrant.client.grpc.Points.WithPayloadSelector;
import io.qdrant.client.grpc.Points.WithVectorsSelector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.qdrant.client.ConditionFactory.isNull;
import static io.qdrant.client.ConditionFactory.matchKeyword;

/**
 * Stores persistent status information about documents embedded in the vector store.
 * This operation requires an instance of <code>QdrantClient</code> that will query the server specified by
 * the <code>store</code> object in the <code>StoreConfig</code>.
 *
 */
public final class ManifestStore {

  /**
   * To log messages.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ManifestStore.class);

  /**
   * The state field used in Qdrant payloads.
  */
  public static final String STATE_FIELD = "state";

  /**
   * The error field used in Qdrant payloads.
   */
  public static final String ERROR_FIELD = "error";

  /**
   * Embedding manifest states.
   */
  public enum State {

    /** Document is queued for processing. */
    QUEUED,

    /** Document has been successfully embedded. */
    READY,

    /** Document was deleted or is no longer eligible for embedding. */
    DELETED,

    /** Embedding failed. */
    ERROR
  }

  /**
   * Dummy vector attached to every manifest point stored in Qdrant.
   */
  private static final float[] DUMMY_VECTOR = new float[1];

  /**
   * The Qdrant client; null when the store is not Qdrant, which keeps no manifest.
   */
  private final @Nullable QdrantClient qdrant;

  /**
   * The Qdrant collection identifier.
   */
  private final String collectionId;

  /**
   * Creates a new ManifestStore using the specified Qdrant client.
   * @param qdrant The Qdrant client; null for a store that keeps no manifest (none, memory).
   */
  public ManifestStore(@Nullable QdrantClient qdrant) {
    this.qdrant  = qdrant;
    this.collectionId  = EmbeddingCollection.MANIFEST.toId();
  }

  /**
   * @param config The global configuration
   * @return a new instance based on the configuration provided.
   */
  public static ManifestStore getInstance(AIConfig config) {
    if (!"qdrant".equals(config.getStore().type())) return new ManifestStore(null);
    QdrantClient client = QdrantManager.getClient(config.getStore());
    return new ManifestStore(client);
  }

  // --

  /**
   * Mark the given key as queued for embedding.
   *
   * @param embeddable the resource to mark for embedding.
   * @throws ManifestStoreException If the operation fails.
   */
  public void markQueued(Embeddable embeddable) {
    upsertManifest(embeddable, State.QUEUED, null);
  }

  /**
   * Mark the given keys as queued for embedding
   * @param embeddables keys of document to mark for embedding.
   * @throws ManifestStoreException If the operation fails.
   */
  public void markQueued(List<Embeddable> embeddables) {
    upsertManifests(embeddables, State.QUEUED, null);
  }

  /**
   * Mark the given key as successfully embedded.
   *
   * @param embeddable the resource to mark as embedded.
   * @throws ManifestStoreException If the operation fails.
   */
  public void markReady(Embeddable embeddable) {
    upsertManifest(embeddable, State.READY, null);
  }

  /**
   * Mark the given key as deleted.
   *
   * @param embeddable the resource to mark as deleted.
   */
  public void markDeleted(Embeddable embeddable) {
    upsertManifest(embeddable, State.DELETED, null);
  }

  /**
   * Mark the given key as failed.
  *
  * @param embeddable The resource that failed to embed.
  * @param message The error message (optional).
  */
  public void markError(Embeddable embeddable, @Nullable String message) {
    upsertManifest(embeddable, State.ERROR, message);
  }

  // --

  /**
   * List all entries in the manifest.
   *
   * @return a list of {@link ManifestEntry} objects.
   */
  public List<ManifestEntry> listAllEntries() {
    return listEntriesByStatus(null, true);
  }

  /**
   * List all entries in the manifest.
   *
   * @return a list of {@link Embeddable} objects.
   */
  public List<Embeddable> listAllEmbeddables() {
    return listEmbeddablesByStatus(null, true);
  }

  /**
   * List entry in the manifest for the specified key
   */
  public @Nullable ManifestEntry findEntry(String key) {
    Objects.requireNonNull(key, "key");
    if (this.qdrant == null) return null;

    try {
      // Filter document point by key
      Filter filter = Filter.newBuilder()
          .addMust(matchKeyword("doc_key", key))
          .build();

      ScrollPoints request = ScrollPoints.newBuilder()
          .setCollectionName(this.collectionId)
          .setLimit(1)
          .setWithPayload(WithPayloadSelector.newBuilder().setEnable(true).build())
          .setWithVectors(WithVectorsSelector.newBuilder().setEnable(false).build())
          .setFilter(filter)
          .build();

      Points.ScrollResponse response = this.qdrant.scrollAsync(request).get();
      // At most one point is requested, because the key determines the point id and therefore
      // identifies a single point.
      if (response.getResultList().isEmpty()) {
        return null;
      } else {
        return toEntry(response.getResult(0));
      }
    } catch (Exception ex) {
      throw new ManifestStoreException("Failed to retrieve manifest entry for key=" + key + " from " + collectionId, ex);
    }
  }

  /**
   * @return A map of the number of embeddings statuses
   */
  public Map<State, Long >facetsByStatus() {
    EnumMap<State, Long> out = new EnumMap<>(State.class);
    if (this.qdrant == null) return out;
    try {

      // state to count
      List<FacetHit> facets = this.qdrant.facetAsync(FacetCounts.newBuilder().setCollectionName(this.collectionId).setKey("state").build()).get();

      for (FacetHit facet: facets) {
        FacetValue value = facet.getValue();
        long count = facet.getCount();
        // Facet values are the stored state names. A value that matches no State constant makes
        // valueOf throw, which surfaces as ManifestStoreException. States with no points are
        // absent from the map rather than mapped to zero.
        out.put(ManifestStore.State.valueOf(value.getStringValue()), count);
      }
    } catch (Exception ex) {
      throw new ManifestStoreException("Failed to list facets from " + collectionId, ex);
    }
    return out;
  }

  /**
   * List all the known help entries from the manifest
   *
   * @return a list of {@link ManifestEntry} objects.
   */
  public List<ManifestEntry> listHelpEntries() {
    Filter filter = Filter.newBuilder()
        // documents without uriid are help documents
        .addMust(isNull("uriid"))
        .build();
    return scroll(filter,  ManifestStore::toEntry);
  }

  /**
   * List entry for documents with the specified state if include is true.
   * List entry for all documents but those with the specified state if include is false.
   * If state is null, there is no filtering and include is irrelevant.
   *
   * @param status status to filter
   * @param include whether the status should be included or excluded
   * @return a list of {@link ManifestEntry} objects.
   * @throws ManifestStoreException if the operation fails
   */
  public List<ManifestEntry> listEntriesByStatus(@Nullable State status, boolean include) {
    return scrollByStatus(status, include, ManifestStore::toEntry);
  }

  /**
   * List documents with the specified state if include is true.
   * List all documents but those with the specified state if include is false.
   * If state is null, there is no filtering and include is irrelevant.
   *
   * @param status status to filter
   * @param include whether the status should be included or excluded
   * @return a list of {@link Embeddable} objects.
   * @throws ManifestStoreException if the operation fails
   */
  public List<Embeddable> listEmbeddablesByStatus(@Nullable State status, boolean include) {
    return scrollByStatus(status, include, ManifestStore::toEmbeddable);
  }

  private <T> List<T> scrollByStatus(@Nullable State status, boolean include, Function<RetrievedPoint, T> mapper) {
    Filter filter = null;
    if (status != null) {
      if (include) {
        filter = Filter.newBuilder()
          .addMust(matchKeyword(STATE_FIELD, status.name()))
          .build();
      } else {
        filter = Filter.newBuilder()
          .addMustNot(matchKeyword(STATE_FIELD, status.name()))
          .build();
      }
    }

    return scroll(filter, mapper);
  }

  private <T> List<T> scroll(@Nullable Filter filter, Function<RetrievedPoint, T> mapper) {
    // The page size only affects the number of round trips. All matching points are gathered into
    // one list in memory.
    final int pageSize = 256;
    List<T> out = new ArrayList<>();

    PointId offset = null;
    if (this.qdrant == null) return out;

    try {
      while (true) {
        ScrollPoints.Builder request = ScrollPoints.newBuilder()
            .setCollectionName(collectionId)
            .setLimit(pageSize)
            .setWithPayload(WithPayloadSelector.newBuilder().setEnable(true).build())
            .setWithVectors(WithVectorsSelector.newBuilder().setEnable(false).build());

        // A null filter means no filtering, so every manifest point is returned.
        if (filter != null) request.setFilter(filter);
        if (offset != null) request.setOffset(offset);

        Points.ScrollResponse response = this.qdrant.scrollAsync(request.build()).get();

        for (RetrievedPoint point : response.getResultList()) {
          out.add(mapper.apply(point));
        }

        // Scrolling ends only when the server returns no next page offset. Each later request
        // resumes from the offset returned by the previous page.
        if (!response.hasNextPageOffset()) break;
        offset = response.getNextPageOffset();
      }
    } catch (Exception ex) {
      throw new ManifestStoreException("Failed to list manifest items from " + this.collectionId, ex);
    }

    return out;
  }

  private static Embeddable toEmbeddable(RetrievedPoint point) {
    Map<String, JsonWithInt.Value> payload = point.getPayloadMap();
    String key = Objects.requireNonNull(getString(payload, "doc_key"), "Manifest point missing payload.doc_key");
    Long groupId = getLong(payload, "group_id");
    Long uriId = getLong(payload, "uriid");

    // A key containing ':' with both ids present is read back as a PSML document. Any other point
    // is treated as a help article whose key is a file path.
    if (key.contains(":") && uriId != null && groupId != null) {
      return new PSMLDocumentReference(uriId, groupId);
    } else {
      // Path.of throws InvalidPathException if the key is not a valid path on this platform, and
      // the scroll then wraps that in ManifestStoreException.
      Path path = Path.of(key);
      return new HelpArticleReference(path);
    }
  }

  private static ManifestEntry toEntry(RetrievedPoint point) {
    Map<String, JsonWithInt.Value> payload = point.getPayloadMap();

    String key = Objects.requireNonNull(getString(payload, "doc_key"), "Manifest point missing payload.doc_key");
    Long uriId = getLong(payload, "uriid");
    Long groupId = getLong(payload, "group_id");

    String stateRaw = Objects.requireNonNull(getString(payload, STATE_FIELD), "Manifest point missing payload." + STATE_FIELD);
    // valueOf throws if the stored state is not the name of a State constant, and that fails the
    // whole listing.
    State state = State.valueOf(stateRaw);

    String error = getString(payload, ERROR_FIELD);
    // A blank error is treated as no error, which matches the way the error field is written.
    if (error != null && error.isBlank()) error = null;

    Long lastModifiedMs = Objects.requireNonNull(getLong(payload, "lastModified"), "Manifest point missing payload.lastModified");
    Long updatedMs = Objects.requireNonNull(getLong(payload, "updated"), "Manifest point missing payload.updated");

    // Payload timestamps are epoch milliseconds; for example 1500 ms gives epoch second 1 and
    // 500,000,000 nanoseconds. A negative value would give a negative nanosecond part and make
    // ofEpochSecond throw.
    java.time.LocalDateTime lastModified = java.time.LocalDateTime.ofEpochSecond(lastModifiedMs / 1000L, (int) (lastModifiedMs % 1000L) * 1_000_000, ZoneOffset.UTC);
    java.time.LocalDateTime updated = java.time.LocalDateTime.ofEpochSecond(updatedMs / 1000L, (int) (updatedMs % 1000L) * 1_000_000, ZoneOffset.UTC);

    return new ManifestEntry(key, uriId, groupId, state, error, lastModified, updated);
  }

  private void upsertManifest(Embeddable embeddable, State state, @Nullable String errorMessage) {
    if (this.qdrant == null) return;
    try {
      PointStruct point = buildManifestPoint(embeddable, state, errorMessage);
      // get() blocks until the server acknowledges the write. Any failure, including an interrupt,
      // is rethrown as ManifestStoreException.
      this.qdrant.upsertAsync(this.collectionId, List.of(point)).get();
      LOGGER.debug("Upserted manifest {} for key={} state={}", this.collectionId, embeddable.getKey(), state);
    } catch (Exception ex) {
      throw new ManifestStoreException("Failed to upsert manifest for key=" + embeddable.getKey() + " into " + this.collectionId, ex);
    }
  }

  private void upsertManifests(List<Embeddable> embeddables, State state, @Nullable String errorMessage) {
    // An empty list returns immediately without contacting the server.
    if (embeddables.isEmpty() || this.qdrant == null) return;
    try {
      List<PointStruct> points = new ArrayList<>(embeddables.size());
      for (Embeddable embeddable: embeddables) {
        points.add(buildManifestPoint(embeddable, state, errorMessage));
      }
      this.qdrant.upsertAsync(this.collectionId, points).get();
      LOGGER.debug("Upserted {} manifest(s) into {} state={}", points.size(), this.collectionId, state);
    } catch (Exception ex) {
      throw new ManifestStoreException("Failed to upsert " + embeddables.size()  +" manifest(s) into " + this.collectionId, ex);
    }
  }

  private PointStruct buildManifestPoint(Embeddable embeddable, State state, @Nullable String errorMessage) {

    String key = embeddable.getKey();
    long lastModifiedMs = toEpochMillisUtc(embeddable.getLastModified());
    long nowMs = System.currentTimeMillis();

    Map<String, JsonWithInt.Value> payload = new LinkedHashMap<>();
    payload.put("doc_key", stringValue(key));
    // Missing ids are stored as explicit JSON null, which is what the isNull("uriid") filter in
    // listHelpEntries matches.
    putNullable(payload, "group_id", embeddable.getGroupid() == null ? null : longValue(embeddable.getGroupid()));
    putNullable(payload, "uriid", embeddable.getUriid() == null ? null : longValue(embeddable.getUriid()));
    payload.put("lastModified", longValue(lastModifiedMs));
    payload.put(STATE_FIELD, stringValue(state.name()));
    // This records when the manifest point was written, as opposed to lastModified, which comes
    // from the document itself.
    payload.put("updated", longValue(nowMs));
    // Error messages are capped at 500 characters. A null or blank message is stored as an
    // explicit null, so an earlier error is cleared when the state changes.
    if (errorMessage != null && !errorMessage.isBlank()) {
      payload.put(ERROR_FIELD, stringValue(truncate(errorMessage, 500)));
    } else {
      payload.put(ERROR_FIELD, nullValue());
    }

    // The point id is derived only from the document key, so upserting the same key again
    // overwrites its single manifest point instead of adding a new one.
    return PointStruct.newBuilder()
        .setId(PointIdFactory.id(deterministicUuidFromKey(key)))
        .setVectors(VectorsFactory.vectors(DUMMY_VECTOR))
        .putAllPayload(payload)
        .build();
  }

  private static @Nullable String getString(Map<String, JsonWithInt.Value> payload, String key) {
    JsonWithInt.Value v = payload.get(key);
    if (v == null) return null;
    return switch (v.getKindCase()) {
      case STRING_VALUE -> v.getStringValue();
      case NULL_VALUE, KIND_NOT_SET -> null;
      default -> null;
    };
  }

  private static @Nullable Long getLong(Map<String, JsonWithInt.Value> payload, String key) {
    JsonWithInt.Value v = payload.get(key);
    if (v == null) return null;
    // Values of any other type, for example doubles or strings, are read as absent instead of
    // failing.
    return switch (v.getKindCase()) {
      case INTEGER_VALUE -> v.getIntegerValue();
      case NULL_VALUE, KIND_NOT_SET -> null;
      default -> null;
    };
  }

  /**
   * This is a name-based (version 3) UUID computed from the UTF-8 bytes of the key, so the same
   * key always maps to the same point id across runs.
   */
  private static UUID deterministicUuidFromKey(String key) {
    return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
  }

  private static long toEpochMillisUtc(java.time.LocalDateTime time) {
    return time.toInstant(ZoneOffset.UTC).toEpochMilli();
  }

  private static String truncate(String s, int maxLen) {
    if (s.length() <= maxLen) return s;
    return s.substring(0, maxLen);
  }

  private static void putNullable(Map<String, JsonWithInt.Value> payload, String key, JsonWithInt.@Nullable Value value) {
    payload.put(key, value != null ? value : nullValue());
  }

  private static JsonWithInt.Value stringValue(String s) {
    return JsonWithInt.Value.newBuilder().setStringValue(s).build();
  }

  private static JsonWithInt.Value longValue(long n) {
    return JsonWithInt.Value.newBuilder().setIntegerValue(n).build();
  }

  private static JsonWithInt.Value nullValue() {
    return JsonWithInt.Value.newBuilder().setNullValue(JsonWithInt.NullValue.NULL_VALUE).build();
  }

  public static final class ManifestStoreException extends RuntimeException {
    public ManifestStoreException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
