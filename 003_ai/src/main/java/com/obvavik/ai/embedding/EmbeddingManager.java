package com.obvavik.ai.embedding;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.config.StoreConfig;
import com.obvavik.ai.core.Bedrock;
import com.obvavik.ai.embedding.qdrant.QdrantManager;
import com.obvavik.db.model.Group;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.DisabledEmbeddingModel;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.ollama.OllamaEmbeddingModel;
import dev.langchain4j.model.openai.OpenAiEmbeddingModel;
import dev.langchain4j.rag.content.retriever.ContentRetriever;
import dev.langchain4j.rag.content.retriever.EmbeddingStoreContentRetriever;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.filter.MetadataFilterBuilder;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;
import dev.langchain4j.store.embedding.qdrant.QdrantEmbeddingStore;

import io.qdrant.client.QdrantClient;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Objects;

import net.obvavik.aws.LiteAwsConfig;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds and coordinate embeddings and embedding stores.
 *
 */
public final class EmbeddingManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingManager.class);
  /**
   * Lazily set by getInstance or replaced by each newInstance call; there is no synchronisation,
   * so two threads racing on first access may each build a manager and the last write wins.
   */
  private static @Nullable EmbeddingManager instance = null;

  private final EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> stores;
  private final EmbeddingModel model;

  private EmbeddingManager(EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> stores, EmbeddingModel model) {
    this.stores = Objects.requireNonNull(stores);
    this.model = Objects.requireNonNull(model);
  }

  /**
   * Builds stores and model from the given configuration and makes the result the shared instance,
   * replacing any earlier one without closing its stores.
   */
  public static EmbeddingManager newInstance(AIConfig config) {
    var stores = newStores(config.getStore());
    var model = newModel(config);
      var m = new EmbeddingManager(stores, model);
      instance = m;
      return m;
  }

  /**
   * Falls back to the global AIConfig on first use; later calls return whatever newInstance last
   * stored.
   */
  public static EmbeddingManager getInstance() {
    var m = instance;
    if (m == null) {
      m = newInstance(AIConfig.getInstance());
      instance = m;
    }
    return m;
  }

  public EmbeddingModel getEmbeddingModel() {
    return this.model;
  }

  /**
   * Returns null only if the map lacks the collection; every store factory here fills all
   * EmbeddingCollection values, but loadMemoryStore can replace an entry.
   */
  public EmbeddingStore<TextSegment> getEmbeddingStore(EmbeddingCollection collection) {
    return this.stores.get(collection);
  }

  /**
   * Returns an embedding store retriever for the specified group.
   *
   * @param group The group to configure the retriever for
   * @param maxResults Maximum number of results to return
   * @return A configured content retriever
   */
  public ContentRetriever getRetriever(Group group, int maxResults) {
    // Restricts results to segments whose "group_id" metadata equals the group's id, so the
    // metadata must have been stored as a long for the equality to match.
    return EmbeddingStoreContentRetriever.builder()
      .embeddingStore(getEmbeddingStore(EmbeddingCollection.DOCUMENTS))
      .embeddingModel(getEmbeddingModel())
      .filter(new MetadataFilterBuilder("group_id").isEqualTo(group.getId().longValue()))
      .maxResults(maxResults)
      .build();
  }

  /**
   * Returns an embedding store retriever for help query (group info)
   *
   * @param maxResults Maximum number of results to return
   * @return A configured content retriever for help queries
   */
  public ContentRetriever getHelpRetriever(int maxResults) {
    // Help content is keyed by the reserved group id -1, so it never overlaps with a real group's
    // documents when group ids are non-negative.
    return EmbeddingStoreContentRetriever.builder()
      .embeddingStore(getEmbeddingStore(EmbeddingCollection.DOCUMENTS))
      .embeddingModel(getEmbeddingModel())
      .filter(new MetadataFilterBuilder("group_id").isEqualTo(-1L))
      .maxResults(maxResults)
      .build();
  }

  /**
   * Deletes all embeddings for the specified index.
   *
   * @param collection The embedding collection to purge
   */
  public void deleteAllEmbeddings(EmbeddingCollection collection) {
    var embeddingStore = getEmbeddingStore(collection);
    embeddingStore.removeAll();
    // The result of this call is discarded.
    ManifestStore.getInstance(AIConfig.getInstance());
  }

  /**
   * Deletes all embeddings for a specific group in the given index.
   *
   * @param collection The embedding collection to purge
   * @param group The group whose embeddings should be removed
   */
  public void deleteGroupEmbeddings(EmbeddingCollection collection, Group group) {
    var embeddingStore = getEmbeddingStore(collection);
    embeddingStore.removeAll(new MetadataFilterBuilder("group_id").isEqualTo(group.getId().longValue()));
  }

  /**
   * Deletes all embeddings for a specific group in the given index.
   *
   * @param collection The embedding collection to purge
   * @param groupId The group whose embeddings should be removed
   */
  public void deleteGroupEmbeddings(EmbeddingCollection collection, Long groupId) {
    var embeddingStore = getEmbeddingStore(collection);
    // Unboxing throws NullPointerException when groupId is null.
    embeddingStore.removeAll(new MetadataFilterBuilder("group_id").isEqualTo(groupId.longValue()));
  }

  /**
   * Replaces the whole in-memory store with the file's contents rather than merging; any
   * embeddings already held for the collection are dropped.
   */
  void loadMemoryStore(Path path, EmbeddingCollection collection) {
    EmbeddingStore<?> store = this.stores.get(collection);
    if (store instanceof InMemoryEmbeddingStore<?>){
      // Only in-memory stores can be swapped, so "none" and "qdrant" configurations reach the
      // exception below.
      this.stores.put(collection, InMemoryEmbeddingStore.fromFile(path));
    } else
      throw new IllegalStateException("Cannot load embeddings into a non-memory store");
  }

  /**
   * The store type string must match exactly: "none", "memory" or "qdrant"; anything else,
   * including different case, is rejected.
   */
  static EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> newStores(StoreConfig config) {
    return switch (config.type()) {
      case "none" -> newVoidStores();
      case "memory" -> newMemoryStores();
      case "qdrant" -> newQdrantStores(config);
      default -> throw new IllegalArgumentException("Unsupported embedding store type: " + config.type());
    };
  }

  /**
   * Every collection gets a VoidStore, so lookups never return null under the "none" type.
   */
  private static EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> newVoidStores() {
    var stores = new EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>>(EmbeddingCollection.class);
    for (EmbeddingCollection collection : EmbeddingCollection.values())
      stores.put(collection, new VoidStore());
    return stores;
  }

  private static EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> newMemoryStores() {
    var stores = new EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>>(EmbeddingCollection.class);
    for (EmbeddingCollection collection : EmbeddingCollection.values())
      stores.put(collection, new InMemoryEmbeddingStore<>());
    return stores;
  }

  /**
   * All collections share one Qdrant client from a fresh QdrantManager, each bound to the
   * collection named by toId().
   */
  private static EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> newQdrantStores(StoreConfig config) {
    var manager = QdrantManager.newInstance(config);
    var client = manager.getClient();
    var stores = new EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>>(EmbeddingCollection.class);

    for (EmbeddingCollection collection : EmbeddingCollection.values()) {
      QdrantEmbeddingStore store = QdrantEmbeddingStore.builder()
          .client(client)
          .collectionName(collection.toId())
          .build();
      stores.put(collection, store);

      // Initialise collection.
      try {
        // Reads the global AIConfig rather than the StoreConfig passed in, so the embedding
        // settings can come from a different configuration than the store.
        EmbeddingConfig ec = AIConfig.getInstance().getEmbeddingConfig(collection.modality());
        // A modality without embedding configuration is skipped, leaving the store registered but
        // its collection possibly absent in Qdrant.
        if (ec != null)
          manager.ensureCollectionExists(collection, ec);
      } catch (EmbeddingException ex) {
        // Failure is logged per collection and the loop continues, so one missing collection does
        // not stop the others or the manager from being built.
        LOGGER.error("Unable to ensure embedding collection {} exists", collection, ex);
      }
    }

    return stores;
  }

  /**
   * Creates a model for text embeddings.
   *
   * <p>
   * Returns a disabled model if the AI configuration does not have a
   * valid provider or model for text embeddings.
   * </p>
   *
   * <p>
   * The text embedding model is set in the text-embedding configuration.
   * </p>
   *
   * @param config The AI configuration
   *
   * @return A new text embedding model for the given AI configuration
   */
  static EmbeddingModel newModel(AIConfig config) {
    var embeddingConfig = config.getTextEmbeddingConfig();
    var modelId = embeddingConfig.model();
    // Both model id and provider name must be non-blank; a blank either one disables embeddings
    // instead of failing.
    if (modelId.isBlank() || embeddingConfig.provider().isBlank())
      return new DisabledEmbeddingModel();

    // A provider name with no matching provider entry also yields a disabled model.
    var provider = config.getProvider(embeddingConfig.provider());
    if (provider == null)
      return new DisabledEmbeddingModel();

    // Select the model implementation from the provider type
    var type = provider.type();
    if ("ollama".equals(type)) {
      // Falls back to the local Ollama port when no "url" property is set.
      var url = provider.getProperty("url", "http://localhost:11434");
      return OllamaEmbeddingModel.builder()
          .baseUrl(url)
          .modelName(modelId)
          .timeout(config.getTimeout())
          .maxRetries(config.getMaxRetries())
          .build();

    } else if ("openai".equals(type)) {
      var apiKey = provider.getApiKey();
      var url = provider.getProperty("url", "https://api.openai.com/v1");
      return OpenAiEmbeddingModel.builder()
          .apiKey(apiKey)
          .baseUrl(url)
          .modelName(modelId)
          .timeout(config.getTimeout())
          .maxRetries(config.getMaxRetries())
          .build();

    } else if ("bedrock".equals(type)) {
      // Get the LiteAWS config for the provider
      LiteAwsConfig awsConfig = Bedrock.getAwsConfig(provider);
      // Bedrock uses TitanEmbeddingModel with the embedding configuration itself, so the timeout
      // and retry settings applied to the other providers are not passed here.
      return new TitanEmbeddingModel(awsConfig, embeddingConfig);

    }

    // Default to disabled if the provider is not recognized
    return new DisabledEmbeddingModel();
  }


  /**
   * Main entry used for maintenance of the embedding manager. To execute:
   *
   * <pre>
   * {@code
   * java com.obvavik.ai.embedding.EmbeddingManager
   * }
   * </pre>
   *
   * @param args Command line arguments (unused)
   */
  public static void main(String[] args) {
    var config = AIConfig.getInstance();

    // Talks to Qdrant directly from the store configuration regardless of its type, creating any
    // missing collections.
    var manager = QdrantManager.newInstance(config.getStore());
    try {
      for (EmbeddingCollection collection : EmbeddingCollection.values()) {
        var embeddingConfig = config.getEmbeddingConfig(collection.modality());
        if (embeddingConfig != null)
          manager.ensureCollectionExists(collection, embeddingConfig);
      }
    } catch (EmbeddingException ex) {
      // The first failure ends the loop, so later collections are not attempted.
      LOGGER.error("Unable to create embeddings collection", ex);
    }
    // Runs even after a failure so the client is released before the JVM exits.
    QdrantManager.shutdown();
  }

}
