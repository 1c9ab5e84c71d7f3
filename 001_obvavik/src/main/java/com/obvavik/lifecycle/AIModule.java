package com.obvavik.lifecycle;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.EmbeddingConfigurationLifecycle;
import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.ai.embedding.EmbeddingQueueProcessor;
import com.obvavik.ai.embedding.EmbeddingScheduler;
import com.obvavik.ai.embedding.qdrant.QdrantManager;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle module that initializes and tears down embedding-related components.
 *
 * <p>Initialization sequence:
 * <ul>
 *   <li>{@code AIConfig.load(context)} reads the AI configuration</li>
 *   <li>{@code EmbeddingManager.newInstance(config)} creates the embedding manager</li>
 *   <li>{@code EmbeddingConfigurationLifecycle.onLoad(config)} applies the loaded configuration</li>
 * </ul>
 *
 * <p>Shutdown sequence:
 * <ul>
 *   <li>stop scheduler</li>
 *   <li>stop queue processor</li>
 *   <li>shut down Qdrant manager</li>
 * </ul>
 */
public final class AIModule implements LifeCycleTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(AIModule.class);

  @Override
  public String name() {
    return "ai";
  }

  /**
   * Loads AI configuration and initializes the embedding pipeline.
   */
  @Override
  public void init(final ServletContext context) {
    // Configuration is loaded first because both the manager and the lifecycle hook below take it
    // as input.
    AIConfig config = AIConfig.load(context);

    // Initialize embedding manager
    EmbeddingManager.newInstance(config);

    // Notify the embedding configuration lifecycle that the configuration was loaded
    EmbeddingConfigurationLifecycle.onLoad(config);
  }

  @Override
  public void stop(final ServletContext context) {
    // Shutdown embedding scheduler and queue processor
    LOGGER.info("Stopping embedding scheduler and processor");
    // The scheduler is shut down before the queue processor, and both before Qdrant, so nothing is
    // still feeding work into components that have already closed.
    EmbeddingScheduler.getInstance().shutdown();
    EmbeddingQueueProcessor.getInstance().shutdown();

    // Shutdown Qdrant manager
    QdrantManager.shutdown();

    LOGGER.info("Embedding threads stopped");
  }
}
