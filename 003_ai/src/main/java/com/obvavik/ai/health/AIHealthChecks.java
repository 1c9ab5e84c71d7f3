package com.obvavik.ai.health;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.StoreType;
import com.obvavik.ai.core.AIState;
import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.ai.embedding.qdrant.QdrantVectorStoreProvider;
import com.obvavik.ai.util.Errors;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthCheckHelper;
import com.obvavik.base.health.HealthLevel;

import dev.langchain4j.data.embedding.Embedding;

import java.util.List;
import java.util.Set;

/**
 * The health checks that decide whether embedding can run: the configuration, the embedding
 * model and, for Qdrant, the store and its collections. The results also update {@link AIState}.
 */
public final class AIHealthChecks {

  private static final String CONFIG_ID = "ai-config";

  private static final String MODEL_ID = "ai-embedding-model";

  private AIHealthChecks() {
  }

  /**
   * @param config the AI configuration to check
   * @param level  the level of the checks (the model and the store are contacted from STANDARD up)
   * @return the results of the checks that ran (a check whose dependency failed does not run)
   */
  public static List<HealthCheck> checkReadyForEmbedding(AIConfig config, HealthLevel level) {
    HealthCheckHelper helper = new HealthCheckHelper();
    helper.register(new ConfigCheck(config));
    helper.register(new EmbeddingModelCheck(config));
    StoreType type = storeType(config);
    if (type == StoreType.QDRANT) {
      QdrantVectorStoreProvider.INSTANCE.healthChecks(config).forEach(helper::register);
    }
    List<HealthCheck> checks = helper.execute(level);
    AIState state = AIState.getInstance();
    state.setConfigured(isSuccessful(checks, CONFIG_ID));
    state.setEmbeddingServerAvailable(isSuccessful(checks, MODEL_ID));
    List<HealthCheck> store = checks.stream().filter(c -> c.id().startsWith("qdrant-")).toList();
    state.setStoreReady(type == StoreType.MEMORY
        || (type == StoreType.QDRANT && store.size() == 2 && store.stream().allMatch(HealthCheck::isSuccessful)));
    return checks;
  }

  private static boolean isSuccessful(List<HealthCheck> checks, String id) {
    return checks.stream().anyMatch(c -> c.id().equals(id) && c.isSuccessful());
  }

  private static StoreType storeType(AIConfig config) {
    try {
      return StoreType.of(config.getStore().type());
    } catch (IllegalArgumentException ex) {
      return StoreType.NONE;
    }
  }

  /**
   * AI enabled, a text embedding with a known provider, and a supported vector store.
   */
  private record ConfigCheck(AIConfig config) implements HealthCheckAction {

    @Override
    public String id() {
      return CONFIG_ID;
    }

    @Override
    public String category() {
      return "ai";
    }

    @Override
    public HealthCheck execute(HealthLevel level) {
      EmbeddingConfig text = this.config.getTextEmbeddingConfig();
      if (!this.config.isEnabled()) return fail(HealthLevel.BASIC, "AI is not enabled");
      if (!text.isConfigured()) return fail(HealthLevel.BASIC, "No text embedding model is configured");
      if (!this.config.hasEmbeddingModel()) return fail(HealthLevel.BASIC, "Unknown embedding provider: " + text.provider());
      if (storeType(this.config) == StoreType.NONE) return fail(HealthLevel.BASIC, "No supported vector store: " + this.config.getStore().type());
      return pass(HealthLevel.BASIC, "Text embedding " + text.model() + " from " + text.provider() + ", store " + this.config.getStore().type());
    }
  }

  /**
   * Embeds a probe text with the current embedding model and compares the vector size with the
   * configured dimension.
   */
  private record EmbeddingModelCheck(AIConfig config) implements HealthCheckAction {

    @Override
    public String id() {
      return MODEL_ID;
    }

    @Override
    public String category() {
      return "ai";
    }

    @Override
    public String target() {
      return this.config.getTextEmbeddingConfig().provider();
    }

    @Override
    public Set<String> dependencies() {
      return Set.of(CONFIG_ID);
    }

    @Override
    public HealthCheck execute(HealthLevel level) {
      if (level == HealthLevel.BASIC) return pass(level, "The embedding model is not called for basic health level");
      int dimension = this.config.getTextEmbeddingConfig().dimension();
      try {
        Embedding embedding = EmbeddingManager.getInstance().getEmbeddingModel().embed("Health check").content();
        if (dimension > 0 && embedding.dimension() != dimension) {
          return fail(level, "The embedding model returns vectors of size " + embedding.dimension() + ", not " + dimension);
        }
        return pass(level, "The embedding model returns vectors of size " + embedding.dimension());
      } catch (RuntimeException ex) {
        return fail(level, "Unable to embed with the embedding model: " + Errors.formatExceptionMessage(ex));
      }
    }
  }

}
