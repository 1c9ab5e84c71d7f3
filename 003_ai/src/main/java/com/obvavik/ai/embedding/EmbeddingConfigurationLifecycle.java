package com.obvavik.ai.embedding;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.config.StoreConfig;
import com.obvavik.ai.health.AIHealthChecks;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.mail.SystemAlert;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle hooks for embedding configuration changes.
 *
 * <p>Called when the AI configuration is loaded or updated.
 *
 */
public final class EmbeddingConfigurationLifecycle {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingConfigurationLifecycle.class);
  private static final EmbeddingListener LISTENER = new EmbeddingListener();

  /**
   * Private constructor to prevent instantiation.
   */
  private EmbeddingConfigurationLifecycle() {
    // Private constructor to prevent instantiation
  }

  /**
   * Called when the AI configuration is initially loaded.
   *
   * <p>If embedding is supported, starts listening to changes, rebuilds the embedding queue
   * from the manifest and adds updated help documents to the embedding queue.
   *
   * @param config the loaded AI configuration
   */
  public static void onLoad(AIConfig config) {
    // Loading is handled as an update from NO_AI, so an enabled configuration goes through
    // onEnable.
    onUpdate(config, AIConfig.NO_AI);
  }

  /**
   * Called when the AI configuration is updated.
   *
   * <p>If embedding is enabled, starts listening to changes, rebuilds the embedding queue
   * from the manifest and adds updated help documents to the embedding queue.
   *
   * <p>If embedding is disabled, stops listening to changes and clears the embedding queue.
   *
   * <p>If embedding is unchanged. Checks the vector store and/or model has not changed.
   * If one has changed, resets the embedding manager and pauses the queue.
   *
   * @param config   the updated AI configuration
   * @param previous the previous AI configuration
   */
  public static void onUpdate(AIConfig config, AIConfig previous) {
    // If nothing relevant has changed, no hook runs, including when the same configuration is
    // reloaded.
    if (!hasConfigChanged(config, previous)) return;
    // The three branches cover enabled to enabled, disabled to enabled and enabled to disabled.
    // Disabled to disabled does nothing.
    if (isEmbeddingEnabled(config) && !isEmbeddingEnabled(previous)) {
      onEnable(config);
    } else if (!isEmbeddingEnabled(config) && isEmbeddingEnabled(previous)) {
      onDisable();
    } else if (isEmbeddingEnabled(config) && isEmbeddingEnabled(previous)) {
      onChange(config, previous);
    }
  }

  private static boolean hasConfigChanged(AIConfig config, AIConfig previous) {
    // A change of only the provider entry used by the text embedding still counts as a change.
    // Other providers are ignored.
    if (config.isEnabled() != previous.isEnabled()) return true;
    if (!config.getTextEmbeddingConfig().equals(previous.getTextEmbeddingConfig())) return true;
    if (!config.getStore().equals(previous.getStore())) return true;
    // Check the provider
    String providerName = config.getTextEmbeddingConfig().provider();
    ProviderConfig a = config.getProvider(providerName);
    ProviderConfig b = previous.getProvider(providerName);
    return !Objects.equals(a, b);
  }

  private static boolean isEmbeddingEnabled(AIConfig config) {
    // Only a qdrant store counts as enabled. Any other store type is treated as embedding being
    // disabled.
    return config.isEnabled() && config.hasEmbeddingModel() && config.hasStore() && "qdrant".equals(config.getStore().type());
  }

  private static void onEnable(AIConfig config) {

    // The listener is registered even when the health checks fail, so change events can still
    // queue work.
    ChangesManager.registerListener(LISTENER);

    List<HealthCheck> failedChecks = getFailedChecks(config);
    if (failedChecks.isEmpty()) {

      LOGGER.info("Rebuilding embedding queue from manifest");
      EmbeddingScheduler.getInstance().rebuildQueueFromManifest();

      LOGGER.info("Ensuring help vectors are indexed");
      enqueueUpdatedHelpVectors(config);

    } else if (LOGGER.isWarnEnabled()) {
      LOGGER.warn("Not starting embedding as some health checks failed:");
      for (HealthCheck check : failedChecks) {
        LOGGER.warn("AI Check {}: {}", check.id(), check.message());
      }
    }
  }

  private static void onDisable() {
    ChangesManager.deregisterListener(LISTENER);
    LOGGER.info("Stopped listening for changes");
    // No queue if embedding never started (for example, the health checks failed)
    if (!EmbeddingQueueProcessor.hasInstance()) return;
    EmbeddingQueueProcessor queueProcessor = EmbeddingQueueProcessor.getInstance();
    // The queue is paused before it is cleared, so no entry is processed while the queue is being
    // emptied.
    queueProcessor.pause();
    queueProcessor.removeIf(e -> true);
    LOGGER.info("Clearing and pausing the embedding queue");
  }

  private static void onChange(AIConfig config, AIConfig previous) {
    boolean resetManagerAndPause = false;
    EmbeddingConfig currentModel = config.getTextEmbeddingConfig();
    EmbeddingConfig previousModel = previous.getTextEmbeddingConfig();

    // A change in model name or dimension makes existing vectors incompatible, so processing is
    // paused for manual review.
    if (!currentModel.model().equals(previousModel.model()) || currentModel.dimension() != previousModel.dimension()) {
      resetManagerAndPause = true;
      LOGGER.warn("The embedding model has changed, check compatibility with the vector store");
    }

    StoreConfig currentStore = config.getStore();
    StoreConfig previousStore = previous.getStore();
    if (!currentStore.equals(previousStore)) {
      resetManagerAndPause = true;
      LOGGER.warn("The vector store has changed!");
    }

    // Reset the embedding manager if the model or the vector store has changed
    if (resetManagerAndPause) {
      LOGGER.warn("You might need to clear the vector store and re-embed all documents");
      LOGGER.warn("The embedding queue is paused");
      // If we have an instance of the queue processor, pause it
      if (EmbeddingQueueProcessor.hasInstance()) {
        EmbeddingQueueProcessor.getInstance().pause();
        sendSystemAlert();
      }
      EmbeddingManager.newInstance(config);
    }

    List<HealthCheck> failedChecks = getFailedChecks(config);
    if (!failedChecks.isEmpty() && LOGGER.isWarnEnabled()) {
      LOGGER.warn("Some health checks failed:");
      for (HealthCheck check : failedChecks) {
        LOGGER.warn("AI Check {}: {}", check.id(), check.message());
      }
      LOGGER.warn("The embedding queue is paused");
      // If the health checks fail, the queue is paused even when the model and store are
      // unchanged. Nothing here resumes it.
      EmbeddingQueueProcessor.getInstance().pause();
    }
  }

  private static List<HealthCheck> getFailedChecks(AIConfig config) {
    // Returns only the failing checks; an empty list means ready for embedding.
    return AIHealthChecks.checkReadyForEmbedding(config, HealthLevel.STANDARD).stream().filter(c -> !c.isSuccessful()).toList();
  }

  private static void enqueueUpdatedHelpVectors(AIConfig config) {
    List<HelpArticleReference> refs;
    try {
      refs = new HelpScanner().scan();
    } catch (EmbeddingException ex) {
      LOGGER.warn("Unable to scan help files for embeddings", ex);
      return;
    }

    ManifestStore manifest = ManifestStore.getInstance(config);
    // When two entries have the same docKey, the first one is kept, which avoids the
    // IllegalStateException that toMap throws on duplicate keys.
    Map<String, ManifestEntry> entriesByKey = manifest.listHelpEntries().stream()
        .collect(Collectors.toMap(
            ManifestEntry::docKey,
            Function.identity(),
            (a, b) -> a));

    List<HelpArticleReference> toEnqueue = new ArrayList<>();
    for (HelpArticleReference ref : refs) {
      ManifestEntry entry = entriesByKey.get(ref.getKey());
      // Articles not in the manifest, or changed since their manifest time, are re-queued. This
      // relies on both times being in server local time.
      if (entry == null || ref.getLastModified().isAfter(entry.lastModified())) {
        toEnqueue.add(ref);
      }
    }

    if (toEnqueue.isEmpty()) {
      LOGGER.info("Help vectors are up to date");
      return;
    }

    // This logs the count returned by enqueueScanned, which may differ from toEnqueue.size().
    int enqueued = EmbeddingScheduler.getInstance().enqueueScanned(toEnqueue);
    LOGGER.info("Queued {} updated help vector(s) for embedding", enqueued);
  }

  private static void sendSystemAlert() {
    // Failures to send the alert are only logged; they never stop the configuration update.
    try (Database db = Database.open()) {
      SystemAlert alert = SystemAlert.of(
          "Vector store and model changed",
          "The embedding queue has been paused due to changes in the vector store and model. Please review and adjust as necessary.");
      Emails.sendSystemAlert(db, alert);
    } catch (EmailException | DatabaseException ex) {
      LOGGER.error("Unable to send system alert", ex);
    }
  }

}
