// Stand-in for the Qdrant server, which can't be had here, written from the project's callers
// (QdrantManager, ManifestStore and langchain4j's QdrantEmbeddingStore).
package standin.qdrant;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.qdrant.client.grpc.Collections;
import io.qdrant.client.grpc.CollectionsGrpc;
import io.qdrant.client.grpc.Points;
import io.qdrant.client.grpc.PointsGrpc;
import io.qdrant.client.grpc.QdrantGrpc;
import io.qdrant.client.grpc.QdrantOuterClass.HealthCheckReply;
import io.qdrant.client.grpc.QdrantOuterClass.HealthCheckRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small Qdrant: a gRPC server on the loopback address keeping collections and points in memory.
 * It answers the calls the project makes as Qdrant does (collections: create, delete, exists,
 * info; points: upsert, delete by filter, scroll, query by vector with cosine scores, count, facet,
 * payload indexes; the health check; filters of must and must_not conditions that match a keyword
 * or an integer or test for null). Other calls answer UNIMPLEMENTED.
 */
public final class QdrantStandIn implements AutoCloseable {

  private static final Logger LOGGER = LoggerFactory.getLogger(QdrantStandIn.class);

  /** The Qdrant version that the health check reports. */
  private static final String VERSION = "1.16.2";

  /** The default gRPC port of Qdrant. */
  private static final int DEFAULT_PORT = 6334;

  private final Map<String, StoredCollection> collections = new HashMap<>();

  private long operations = 0;

  private @Nullable Server server;

  /**
   * Starts the server on the loopback address.
   *
   * @param port the port, 0 for any free port
   * @return the bound port
   */
  public synchronized int start(int port) throws IOException {
    if (this.server != null) throw new IllegalStateException("The Qdrant stand-in is already started");
    Server started = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        .addService(new CollectionsService())
        .addService(new PointsService())
        .addService(new HealthService())
        .build().start();
    this.server = started;
    LOGGER.info("Qdrant stand-in listening on {}:{}", InetAddress.getLoopbackAddress().getHostAddress(), started.getPort());
    return started.getPort();
  }

  /** Stops the server; the data it held is dropped. */
  @Override
  public synchronized void close() {
    Server running = this.server;
    if (running == null) return;
    this.server = null;
    running.shutdownNow();
    try {
      running.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    // Collections live only in memory and are cleared when the server stops, unlike Qdrant, which
    // keeps them in its storage across restarts.
    synchronized (this.collections) {
      this.collections.clear();
    }
  }

  /**
   * Runs the stand-in until the process ends.
   *
   * @param args the port (default 6334)
   */
  public static void main(String[] args) throws IOException, InterruptedException {
    QdrantStandIn qdrant = new QdrantStandIn();
    int port = qdrant.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    System.out.println("Qdrant stand-in (gRPC) on localhost:" + port);
    Runtime.getRuntime().addShutdownHook(new Thread(qdrant::close));
    Server running = qdrant.server;
    if (running != null) running.awaitTermination();
  }

  /** Runs the call under the store lock and answers its result or its error status. */
  private <T> void answer(StreamObserver<T> observer, Supplier<T> call) {
    T reply;
    try {
      synchronized (this.collections) {
        reply = call.get();
      }
    } catch (StatusRuntimeException ex) {
      observer.onError(ex);
      return;
    } catch (RuntimeException ex) {
      LOGGER.error("Qdrant stand-in failed", ex);
      observer.onError(Status.INTERNAL.withDescription(ex.toString()).asRuntimeException());
      return;
    }
    observer.onNext(reply);
    observer.onCompleted();
  }

  private StoredCollection collection(String name) {
    StoredCollection collection = this.collections.get(name);
    if (collection == null) {
      throw Status.NOT_FOUND.withDescription("Not found: Collection `" + name + "` doesn't exist!").asRuntimeException();
    }
    return collection;
  }

  /** An update result, Completed when the caller waits, else Acknowledged. */
  private Points.PointsOperationResponse updated(boolean waited) {
    return Points.PointsOperationResponse.newBuilder().setResult(Points.UpdateResult.newBuilder()
        .setOperationId(this.operations)
        .setStatus(waited ? Points.UpdateStatus.Completed : Points.UpdateStatus.Acknowledged)).build();
  }

  static StatusRuntimeException invalid(String message) {
    return Status.INVALID_ARGUMENT.withDescription("Wrong input: " + message).asRuntimeException();
  }

  static StatusRuntimeException unsupported(String what) {
    return Status.UNIMPLEMENTED.withDescription("Not supported by the Qdrant stand-in: " + what).asRuntimeException();
  }

  private final class CollectionsService extends CollectionsGrpc.CollectionsImplBase {

    @Override
    public void create(Collections.CreateCollection request, StreamObserver<Collections.CollectionOperationResponse> observer) {
      answer(observer, () -> {
        String name = request.getCollectionName();
        if (collections.containsKey(name)) throw invalid("Collection `" + name + "` already exists!");
        Collections.VectorsConfig config = request.getVectorsConfig();
        if (!config.hasParams()) throw unsupported("collections without one unnamed vector");
        Collections.VectorParams params = config.getParams();
        if (params.getDistance() != Collections.Distance.Cosine) throw unsupported("distance " + params.getDistance());
        if (params.getSize() < 1) throw invalid("Vector size must be at least 1");
        collections.put(name, new StoredCollection((int) params.getSize()));
        return Collections.CollectionOperationResponse.newBuilder().setResult(true).build();
      });
    }

    @Override
    public void delete(Collections.DeleteCollection request, StreamObserver<Collections.CollectionOperationResponse> observer) {
      answer(observer, () -> Collections.CollectionOperationResponse.newBuilder()
          .setResult(collections.remove(request.getCollectionName()) != null).build());
    }

    @Override
    public void collectionExists(Collections.CollectionExistsRequest request, StreamObserver<Collections.CollectionExistsResponse> observer) {
      answer(observer, () -> Collections.CollectionExistsResponse.newBuilder().setResult(
          Collections.CollectionExists.newBuilder().setExists(collections.containsKey(request.getCollectionName()))).build());
    }

    @Override
    public void get(Collections.GetCollectionInfoRequest request, StreamObserver<Collections.GetCollectionInfoResponse> observer) {
      answer(observer, () -> Collections.GetCollectionInfoResponse.newBuilder()
          .setResult(collection(request.getCollectionName()).info()).build());
    }
  }

  /**
   * Point calls not overridden here, such as search, recommend or set payload, fall through to the
   * generated base and answer UNIMPLEMENTED, whereas Qdrant serves them.
   */
  private final class PointsService extends PointsGrpc.PointsImplBase {

    @Override
    public void upsert(Points.UpsertPoints request, StreamObserver<Points.PointsOperationResponse> observer) {
      answer(observer, () -> {
        collection(request.getCollectionName()).upsert(request.getPointsList(), ++operations);
        return updated(request.getWait());
      });
    }

    @Override
    public void delete(Points.DeletePoints request, StreamObserver<Points.PointsOperationResponse> observer) {
      answer(observer, () -> {
        collection(request.getCollectionName()).delete(request.getPoints());
        operations++;
        return updated(request.getWait());
      });
    }

    @Override
    public void createFieldIndex(Points.CreateFieldIndexCollection request, StreamObserver<Points.PointsOperationResponse> observer) {
      answer(observer, () -> {
        if (!request.hasFieldType()) throw unsupported("payload indexes without a field type");
        Collections.PayloadSchemaType type = Collections.PayloadSchemaType.forNumber(request.getFieldType().getNumber() + 1);
        collection(request.getCollectionName()).createIndex(request.getFieldName(), type,
            request.hasFieldIndexParams() ? request.getFieldIndexParams() : null);
        operations++;
        return updated(request.getWait());
      });
    }

    @Override
    public void scroll(Points.ScrollPoints request, StreamObserver<Points.ScrollResponse> observer) {
      answer(observer, () -> collection(request.getCollectionName()).scroll(request));
    }

    @Override
    public void query(Points.QueryPoints request, StreamObserver<Points.QueryResponse> observer) {
      answer(observer, () -> collection(request.getCollectionName()).query(request));
    }

    @Override
    public void count(Points.CountPoints request, StreamObserver<Points.CountResponse> observer) {
      answer(observer, () -> Points.CountResponse.newBuilder().setResult(Points.CountResult.newBuilder()
          .setCount(collection(request.getCollectionName()).count(request.hasFilter() ? request.getFilter() : null))).build());
    }

    @Override
    public void facet(Points.FacetCounts request, StreamObserver<Points.FacetResponse> observer) {
      answer(observer, () -> collection(request.getCollectionName()).facet(request));
    }
  }

  private static final class HealthService extends QdrantGrpc.QdrantImplBase {

    @Override
    public void healthCheck(HealthCheckRequest request, StreamObserver<HealthCheckReply> observer) {
      // The reported version is the fixed constant, not the build of a running Qdrant server as
      // the real health check gives.
      observer.onNext(HealthCheckReply.newBuilder().setTitle("qdrant - vector search engine").setVersion(VERSION).build());
      observer.onCompleted();
    }
  }

}
