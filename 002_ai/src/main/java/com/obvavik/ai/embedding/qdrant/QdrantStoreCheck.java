/*
 * Reports whether the Qdrant server named in the store settings answers a health check. At the
 * basic level it passes without any network call. At other levels it sends an asynchronous health
 * check through the client from QdrantManager and waits up to the store timeout. A failure that
 * surfaces as a runtime exception becomes a failed result that carries the host, the port and the
 * message.
 */
package com.obvavik.ai.embedding.qdrant;

import com.obvavik.ai.config.StoreConfig;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import io.qdrant.client.grpc.QdrantOuterClass.HealthCheckReply;

import java.time.Duration;

/**
 * Checks that the Qdrant server of the store answers its health check.
 */
public final class QdrantStoreCheck implements HealthCheckAction {

  /** The ID of this check. */
  public static final String ID = "qdrant-store";

  private final StoreConfig store;

  public QdrantStoreCheck(StoreConfig store) {
    this.store = store;
  }

  @Override
  public String id() {
    return ID;
  }

  @Override
  public String category() {
    return "ai";
  }

  @Override
  public String target() {
    // The "host" and "port" store properties, by default localhost and 6334; both result messages
    // reuse this string.
    return this.store.getProperty("host", "localhost") + ":" + this.store.getProperty("port", 6334);
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    if (level == HealthLevel.BASIC) return pass(level, "Qdrant is not contacted for basic health level");
    try {
      // The same duration bounds the request and the wait for its reply.
      Duration timeout = timeout(this.store);
      HealthCheckReply reply = QdrantFutures.await(QdrantManager.getClient(this.store).healthCheckAsync(timeout),
          "Qdrant health check", timeout);
      return pass(level, "Connected to Qdrant " + reply.getVersion() + " at " + target());
    } catch (RuntimeException ex) {
      return fail(level, "Unable to connect to Qdrant at " + target() + ": " + ex.getMessage());
    }
  }

  /** The store "timeout", or 5 seconds if not positive. */
  static Duration timeout(StoreConfig store) {
    Duration timeout = store.getProperty("timeout", Duration.ZERO);
    // Examples: an unset "timeout" reads as zero and gives 5 seconds, as does a negative one;
    // "PT10S" stays 10 seconds.
    return timeout.compareTo(Duration.ZERO) > 0 ? timeout : Duration.ofSeconds(5);
  }

}
