/*
 * Reports embedding status to system administrators. It probes the embedding model for its
 * dimension, fetches Qdrant collection info for each collection whose modality has an embedding
 * configuration, and counts queued items by category. The result is one "embedding" object holding
 * models, stores and queue sections. When no queue processor exists, only a short object marked
 * disabled is written.
 */
package com.obvavik.ai;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.Modality;
import com.obvavik.ai.config.StoreConfig;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.ai.embedding.EmbeddingQueueProcessor;
import com.obvavik.ai.embedding.qdrant.QdrantManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

import dev.langchain4j.model.embedding.EmbeddingModel;

import io.qdrant.client.QdrantClient;
import io.qdrant.client.grpc.Collections;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.jspecify.annotations.Nullable;

/**
 * Endpoint that returns an overview of the embedding status.
 *
 * @admin
 *
 * @output.type xml
 * @output.type json
 *
 */
@Requires(database = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetEmbeddingStatus implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    StoreConfig storeConfig = AIConfig.getInstance().getStore();

    EmbeddingManager manager = EmbeddingManager.getInstance();
    EmbeddingModel model = manager.getEmbeddingModel();
    // The configured text dimension is the fallback. Calling dimension() on the model doubles as a
    // health probe, and any exception marks embedding as disabled while keeping the configured
    // value.
    boolean enabled = true;
    int dimension = AIConfig.getInstance().getTextEmbeddingConfig().dimension();
    try { dimension = model.dimension(); } catch (Exception ex ) { enabled = false; }

    // Retrieve collections size
    QdrantClient client = QdrantManager.getClient(AIConfig.getInstance().getStore());
    // The EnumMap keeps output in enum order, and its null values mark collections whose info
    // could not be fetched.
    EnumMap<EmbeddingCollection, Collections.@Nullable CollectionInfo> collectionInfoMap = new EnumMap<>(EmbeddingCollection.class);
    for (EmbeddingCollection collection : EmbeddingCollection.values()) {
      EmbeddingConfig ec = AIConfig.getInstance().getEmbeddingConfig(collection.modality());
      // Collections whose modality has no embedding configuration are left out of the map and so
      // out of the output.
      if (ec != null) {
        Collections.CollectionInfo info = null;
        try {
          // The asynchronous Qdrant call is waited on here, so each collection is queried in turn.
          info = client.getCollectionInfoAsync(collection.toId()).get();
        } catch (InterruptedException e) {
          // Re-setting the interrupt flag preserves the interruption; info stays null for this
          // collection.
          Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
          req.getLogger(this).error("Unable to get collection info for {}", collection, ex);
        } finally {
          // The entry is recorded even after a failure, so the store is still listed, just without
          // status and size.
          collectionInfoMap.put(collection, info);
        }
      }
    }

    // Without a queue processor the response reports paused as false and disabled as true, and
    // writes no models, stores or queue sections.
    if (!EmbeddingQueueProcessor.hasInstance()) {
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("embedding");
      out.field("datetime", LocalDateTime.now().toString());
      out.field("paused", false);
      out.field("disabled", true);
      out.endObject();
      out.flush();
      return;
    }

    // Retrieve queue
    EmbeddingQueueProcessor processor = EmbeddingQueueProcessor.getInstance();
    int queueSize = processor.getQueueSize();
    // Each queued item falls into the first matching category: help, then image media types, then
    // documents. For example, a help item with an image media type counts as help.
    Map<String, Long> queueByStore = processor.getQueueStatsBy(embeddable -> {
      if (embeddable.isHelp()) return "help";
      if (embeddable.getMediatype().startsWith("image")) return "images";
      return "documents";
    });

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("embedding");
    out.field("datetime", LocalDateTime.now().toString());
    out.field("paused", processor.isPaused());
    out.field("disabled", !enabled);
    out.startObject("models");
    for (Modality modality : Modality.values()) {
      EmbeddingConfig embeddingConfig = AIConfig.getInstance().getEmbeddingConfig(modality);
      if (embeddingConfig != null) {
        out.startObject(embeddingConfig.modality().toString());
        out.field("name", embeddingConfig.model());
        // Every modality is printed with the single dimension obtained above.
        out.field("dimension", dimension);
        out.endObject();
      }
    }
    out.endObject();
    out.startCollection("stores");
    for (var entry : collectionInfoMap.entrySet()) {
      EmbeddingCollection collection = entry.getKey();
      Collections.CollectionInfo info = entry.getValue();
      out.startObject("store");
      out.field("type", storeConfig.type());
      out.field("id", collection.toId());
      // The store name is the enum constant's name in lower case; status and size appear only when
      // info was fetched.
      out.field("name", collection.name().toLowerCase());
      if (info != null) {
        out.field("status", info.getStatus().toString().toLowerCase());
        out.field("size", info.getPointsCount());
      }
      out.endObject();
    }
    out.endCollection();
    out.startObject("queue");
    out.field("total", queueSize);
    // Categories with no queued items are reported as 0.
    out.field("help", queueByStore.getOrDefault("help", 0L));
    out.field("images", queueByStore.getOrDefault("images", 0L));
    out.field("documents", queueByStore.getOrDefault("documents", 0L));
    out.endObject();
    out.endObject();
    out.flush();
  }

}
