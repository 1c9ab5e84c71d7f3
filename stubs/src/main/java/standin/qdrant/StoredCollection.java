// Stand-in for the Qdrant server, which can't be had here, written from the project's callers.
package standin.qdrant;

import static standin.qdrant.QdrantStandIn.invalid;
import static standin.qdrant.QdrantStandIn.unsupported;

import io.grpc.Status;
import io.qdrant.client.grpc.Collections;
import io.qdrant.client.grpc.Common;
import io.qdrant.client.grpc.JsonWithInt;
import io.qdrant.client.grpc.Points;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * One collection of the Qdrant stand-in: its points in id order (numbers first, then UUIDs, as
 * Qdrant orders them), vectors kept normalised for cosine scoring as Qdrant keeps them, and its
 * payload indexes. Not thread-safe: the server calls it under its lock.
 */
final class StoredCollection {

  /** Qdrant's order of point ids. */
  static final Comparator<Common.PointId> ID_ORDER = (a, b) -> {
    if (a.hasNum() != b.hasNum()) return a.hasNum() ? -1 : 1;
    return a.hasNum() ? Long.compareUnsigned(a.getNum(), b.getNum()) : a.getUuid().compareTo(b.getUuid());
  };

  private static final Set<Collections.PayloadSchemaType> FACET_TYPES = Set.of(Collections.PayloadSchemaType.Keyword,
      Collections.PayloadSchemaType.Integer, Collections.PayloadSchemaType.Bool, Collections.PayloadSchemaType.Uuid);

  private record Point(Common.PointId id, float[] vector, Map<String, JsonWithInt.Value> payload, long version) {
  }

  private record Index(Collections.PayloadSchemaType type, Collections.@Nullable PayloadIndexParams params) {
  }

  private final int size;

  private final NavigableMap<Common.PointId, Point> points = new TreeMap<>(ID_ORDER);

  private final Map<String, Index> indexes = new TreeMap<>();

  StoredCollection(int size) {
    this.size = size;
  }

  Collections.CollectionInfo info() {
    // Unlike Qdrant, which reports its real status, segments, indexed vectors and collection
    // config, this stub always reports green status, one segment, no indexed vectors, one shard
    // and cosine distance.
    Collections.CollectionInfo.Builder info = Collections.CollectionInfo.newBuilder()
        .setStatus(Collections.CollectionStatus.Green)
        .setOptimizerStatus(Collections.OptimizerStatus.newBuilder().setOk(true))
        .setSegmentsCount(1)
        .setPointsCount(this.points.size())
        .setIndexedVectorsCount(0)
        .setConfig(Collections.CollectionConfig.newBuilder().setParams(Collections.CollectionParams.newBuilder()
            .setShardNumber(1).setReplicationFactor(1).setWriteConsistencyFactor(1)
            .setVectorsConfig(Collections.VectorsConfig.newBuilder().setParams(Collections.VectorParams.newBuilder()
                .setSize(this.size).setDistance(Collections.Distance.Cosine)))));
    this.indexes.forEach((key, index) -> {
      long indexed = this.points.values().stream().filter(p -> !values(p, key).isEmpty()).count();
      Collections.PayloadSchemaInfo.Builder schema = Collections.PayloadSchemaInfo.newBuilder()
          .setDataType(index.type()).setPoints(indexed);
      if (index.params() != null) schema.setParams(index.params());
      info.putPayloadSchema(key, schema.build());
    });
    return info.build();
  }

  void createIndex(String key, Collections.PayloadSchemaType type, Collections.@Nullable PayloadIndexParams params) {
    this.indexes.put(key, new Index(type, params));
  }

  void upsert(List<Points.PointStruct> structs, long version) {
    List<Point> checked = new ArrayList<>(structs.size());
    for (Points.PointStruct struct : structs) {
      // Qdrant also accepts named vectors and several vectors per point, but this stub rejects any
      // point that lacks a single unnamed vector.
      if (!struct.getVectors().hasVector()) throw unsupported("points without one unnamed vector");
      Points.Vector vector = struct.getVectors().getVector();
      List<Float> data = vector.hasDense() ? vector.getDense().getDataList() : vector.getDataList();
      checked.add(new Point(normalize(struct.getId()), unit(data), Map.copyOf(struct.getPayloadMap()), version));
    }
    checked.forEach(p -> this.points.put(p.id(), p));
  }

  void delete(Points.PointsSelector selector) {
    // Qdrant can also delete points by a list of ids, but this stub only deletes by filter and
    // rejects id selectors.
    if (!selector.hasFilter()) throw unsupported("deleting points by id");
    this.points.values().removeIf(p -> matches(selector.getFilter(), p));
  }

  /** Pages through the matching points in id order, from the offset (inclusive). */
  Points.ScrollResponse scroll(Points.ScrollPoints request) {
    // Qdrant can scroll in the order of a payload key, but this stub rejects order_by.
    if (request.hasOrderBy()) throw unsupported("scroll order_by");
    int limit = request.hasLimit() ? request.getLimit() : 10;
    boolean payload = !request.hasWithPayload() || !request.getWithPayload().hasEnable() || request.getWithPayload().getEnable();
    boolean vectors = request.hasWithVectors() && request.getWithVectors().getEnable();
    Map<Common.PointId, Point> from = request.hasOffset() ? this.points.tailMap(normalize(request.getOffset()), true) : this.points;
    Points.ScrollResponse.Builder response = Points.ScrollResponse.newBuilder();
    for (Point point : from.values()) {
      if (request.hasFilter() && !matches(request.getFilter(), point)) continue;
      if (response.getResultCount() == limit) {
        response.setNextPageOffset(point.id());
        break;
      }
      Points.RetrievedPoint.Builder out = Points.RetrievedPoint.newBuilder().setId(point.id());
      if (payload) out.putAllPayload(point.payload());
      if (vectors) out.setVectors(vectorsOutput(point));
      response.addResult(out);
    }
    return response.build();
  }

  /** The nearest points to a dense vector by cosine similarity, best first. */
  Points.QueryResponse query(Points.QueryPoints request) {
    // Qdrant also supports prefetch, named vectors through using, score thresholds, offsets and
    // other kinds of query, but this stub rejects all of them.
    if (!request.getQuery().hasNearest() || !request.getQuery().getNearest().hasDense()
        || request.getPrefetchCount() > 0 || request.hasUsing() || request.hasScoreThreshold() || request.hasOffset()) {
      throw unsupported("queries other than nearest to a dense vector");
    }
    float[] query = unit(request.getQuery().getNearest().getDense().getDataList());
    long limit = request.hasLimit() ? request.getLimit() : 10;
    boolean payload = request.hasWithPayload() && (!request.getWithPayload().hasEnable() || request.getWithPayload().getEnable());
    boolean vectors = request.hasWithVectors() && request.getWithVectors().getEnable();
    record Scored(Point point, float score) {
    }
    List<Scored> scored = new ArrayList<>();
    for (Point point : this.points.values()) {
      if (request.hasFilter() && !matches(request.getFilter(), point)) continue;
      scored.add(new Scored(point, dot(query, point.vector())));
    }
    scored.sort(Comparator.comparingDouble((Scored s) -> -s.score()).thenComparing(s -> s.point().id(), ID_ORDER));
    Points.QueryResponse.Builder response = Points.QueryResponse.newBuilder();
    scored.stream().limit(limit).forEach(s -> {
      Points.ScoredPoint.Builder out = Points.ScoredPoint.newBuilder()
          .setId(s.point().id()).setScore(s.score()).setVersion(s.point().version());
      if (payload) out.putAllPayload(s.point().payload());
      if (vectors) out.setVectors(vectorsOutput(s.point()));
      response.addResult(out);
    });
    return response.build();
  }

  long count(Common.@Nullable Filter filter) {
    return filter == null ? this.points.size() : this.points.values().stream().filter(p -> matches(filter, p)).count();
  }

  /**
   * Counts the matching points per value of an indexed keyword, integer, bool or UUID key, most
   * frequent first; as in Qdrant, only values of the index type count.
   */
  Points.FacetResponse facet(Points.FacetCounts request) {
    String key = request.getKey();
    Index index = this.indexes.get(key);
    if (index == null || !FACET_TYPES.contains(index.type())) {
      throw Status.INVALID_ARGUMENT.withDescription("Bad request: Index required but not found for \"" + key
          + "\" of one of the following types: [keyword, integer, bool, uuid]. Help: Create an index for this key").asRuntimeException();
    }
    Map<Object, Long> counts = new HashMap<>();
    for (Point point : this.points.values()) {
      if (request.hasFilter() && !matches(request.getFilter(), point)) continue;
      Set<Object> distinct = new LinkedHashSet<>();
      for (JsonWithInt.Value value : values(point, key)) {
        Object facet = facetValue(value, index.type());
        if (facet != null) distinct.add(facet);
      }
      distinct.forEach(v -> counts.merge(v, 1L, Long::sum));
    }
    Points.FacetResponse.Builder response = Points.FacetResponse.newBuilder();
    counts.entrySet().stream()
        .sorted(Map.Entry.<Object, Long>comparingByValue().reversed().thenComparing(e -> e.getKey().toString()))
        .limit(request.hasLimit() ? request.getLimit() : 10)
        .forEach(e -> response.addHits(Points.FacetHit.newBuilder().setCount(e.getValue()).setValue(toFacetValue(e.getKey()))));
    return response.build();
  }

  private static @Nullable Object facetValue(JsonWithInt.Value value, Collections.PayloadSchemaType type) {
    return switch (type) {
      case Keyword -> value.hasStringValue() ? value.getStringValue() : null;
      case Integer -> value.hasIntegerValue() ? value.getIntegerValue() : null;
      case Bool -> value.hasBoolValue() ? value.getBoolValue() : null;
      case Uuid -> value.hasStringValue() && isUuid(value.getStringValue()) ? value.getStringValue() : null;
      default -> null;
    };
  }

  private static Points.FacetValue toFacetValue(Object value) {
    Points.FacetValue.Builder out = Points.FacetValue.newBuilder();
    if (value instanceof Long l) return out.setIntegerValue(l).build();
    if (value instanceof Boolean b) return out.setBoolValue(b).build();
    return out.setStringValue(value.toString()).build();
  }

  // Filters ---------------------------------------------------------------------------------------

  /** Whether the point passes the filter: all of must, none of must_not. */
  private static boolean matches(Common.Filter filter, Point point) {
    // Qdrant supports should clauses and min_should, but this stub rejects any filter that has
    // them.
    if (filter.hasMinShould() || filter.getShouldCount() > 0) throw unsupported("should");
    for (Common.Condition condition : filter.getMustList()) {
      if (!matches(condition, point)) return false;
    }
    for (Common.Condition condition : filter.getMustNotList()) {
      if (matches(condition, point)) return false;
    }
    return true;
  }

  private static boolean matches(Common.Condition condition, Point point) {
    return switch (condition.getConditionOneOfCase()) {
      case FIELD -> matches(condition.getField(), point);
      case IS_NULL -> {
        JsonWithInt.Value value = point.payload().get(condition.getIsNull().getKey());
        yield value != null && value.hasNullValue();
      }
      // Qdrant has other conditions, such as has_id, is_empty and nested filters, but this stub
      // rejects them.
      default -> throw unsupported("condition " + condition.getConditionOneOfCase());
    };
  }

  private static boolean matches(Common.FieldCondition field, Point point) {
    List<JsonWithInt.Value> values = values(point, field.getKey());
    if (field.hasMatch()) return values.stream().anyMatch(v -> matches(field.getMatch(), v));
    // Qdrant supports range, geo and other field conditions, but this stub rejects them.
    throw unsupported("field conditions other than match");
  }

  private static boolean matches(Common.Match match, JsonWithInt.Value value) {
    return switch (match.getMatchValueCase()) {
      case KEYWORD -> value.hasStringValue() && value.getStringValue().equals(match.getKeyword());
      case INTEGER -> value.hasIntegerValue() && value.getIntegerValue() == match.getInteger();
      // Qdrant has other kinds of match, such as bool, text, any and except, but this stub rejects
      // them.
      default -> throw unsupported("match " + match.getMatchValueCase());
    };
  }

  /** The values of a top-level payload key; an array gives its elements. */
  private static List<JsonWithInt.Value> values(Point point, String key) {
    // Qdrant reads a dotted key as a path into nested objects, but this stub looks the key up
    // literally at the top level only.
    JsonWithInt.Value value = point.payload().get(key);
    if (value == null) return List.of();
    return value.hasListValue() ? value.getListValue().getValuesList() : List.of(value);
  }

  // Ids, vectors and payloads -------------------------------------------------------------------------

  /** The id with its UUID in canonical form, as Qdrant stores it. */
  private static Common.PointId normalize(Common.PointId id) {
    if (id.hasNum()) return id;
    if (!id.hasUuid()) throw invalid("Empty point id");
    if (!isUuid(id.getUuid())) throw invalid("Unable to parse UUID: " + id.getUuid());
    return Common.PointId.newBuilder().setUuid(UUID.fromString(id.getUuid()).toString()).build();
  }

  private static boolean isUuid(String text) {
    try {
      UUID.fromString(text);
      return true;
    } catch (IllegalArgumentException ex) {
      return false;
    }
  }

  /** The vector scaled to length 1 (a zero vector stays as it is), checked against the size. */
  private float[] unit(List<Float> data) {
    if (data.size() != this.size) {
      throw invalid("Vector dimension error: expected dim: " + this.size + ", got " + data.size());
    }
    float[] vector = new float[data.size()];
    double norm = 0;
    for (int i = 0; i < vector.length; i++) {
      vector[i] = data.get(i);
      norm += vector[i] * vector[i];
    }
    norm = Math.sqrt(norm);
    if (norm > 0) {
      for (int i = 0; i < vector.length; i++) vector[i] = (float) (vector[i] / norm);
    }
    return vector;
  }

  private static float dot(float[] a, float[] b) {
    double sum = 0;
    for (int i = 0; i < a.length; i++) sum += a[i] * b[i];
    return (float) sum;
  }

  private static Points.VectorsOutput vectorsOutput(Point point) {
    List<Float> data = new ArrayList<>(point.vector().length);
    for (float f : point.vector()) data.add(f);
    return Points.VectorsOutput.newBuilder().setVector(Points.VectorOutput.newBuilder()
        .addAllData(data).setDense(Points.DenseVector.newBuilder().addAllData(data))).build();
  }

}
