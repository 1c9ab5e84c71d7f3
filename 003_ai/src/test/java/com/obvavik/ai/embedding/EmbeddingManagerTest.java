package com.obvavik.ai.embedding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.ai.core.IntelligenceConfigException;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.model.embedding.DisabledEmbeddingModel;
import dev.langchain4j.model.embedding.EmbeddingModel;

import io.qdrant.client.QdrantClient;
import io.qdrant.client.QdrantGrpcClient;
import io.qdrant.client.grpc.Collections.CollectionInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.qdrant.QdrantStandIn;

/**
 * The maintenance command and the text-embedding models.
 */
class EmbeddingManagerTest {

  @AfterAll
  static void restore() {
    AITestSettings.restore();
  }

  /** Run in a web application folder, the command creates the configured collections in Qdrant. */
  @Test
  void maintenanceCommandCreatesTheCollections(@TempDir Path webapp) throws Exception {
    try (QdrantStandIn qdrant = new QdrantStandIn()) {
      int port = qdrant.start(0);
      Path config = Files.createDirectories(webapp.resolve("WEB-INF/config"));
      Files.writeString(config.resolve("ai.properties"), "enabled=true\nembedding.text.provider=ollama\n"
          + "embedding.text.model=all-minilm\nembedding.text.dimension=384\nprovider.ollama.url=http://127.0.0.1:1\n"
          + "store.type=qdrant\nstore.host=127.0.0.1\nstore.port=" + port + "\n");
      String java = ProcessHandle.current().info().command().orElse("java");
      Process command = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), EmbeddingManager.class.getName())
          .directory(webapp.toFile()).redirectErrorStream(true).redirectOutput(webapp.resolve("out.txt").toFile()).start();
      assertTrue(command.waitFor(60, TimeUnit.SECONDS));
      assertEquals(0, command.exitValue(), Files.readString(webapp.resolve("out.txt")));
      try (QdrantClient client = new QdrantClient(QdrantGrpcClient.newBuilder("127.0.0.1", port, false).build())) {
        CollectionInfo documents = client.getCollectionInfoAsync(EmbeddingCollection.DOCUMENTS.toId()).get();
        assertEquals(384, documents.getConfig().getParams().getVectorsConfig().getParams().getSize());
        assertTrue(documents.getPayloadSchemaMap().containsKey("group_id"));
        CollectionInfo manifest = client.getCollectionInfoAsync(EmbeddingCollection.MANIFEST.toId()).get();
        assertEquals(1, manifest.getConfig().getParams().getVectorsConfig().getParams().getSize());
        assertTrue(manifest.getPayloadSchemaMap().containsKey("state"));
        assertFalse(client.collectionExistsAsync(EmbeddingCollection.IMAGES.toId()).get());
      }
    }
  }

  /** The model is the program's text embedding: Ollama by default, as the start-up makes it. */
  @Test
  void ollamaEmbedsText() {
    AITestSettings.load();
    Embedding embedding = EmbeddingManager.getInstance().getEmbeddingModel().embed("The office closes at six.").content();
    assertEquals(384, embedding.dimension());
  }

  /** Bedrock gives a Titan model (signed invoke), which asks for the configured dimension. */
  @Test
  void bedrockTitanEmbedsText() {
    String titan = "embedding.text.model=amazon.titan-embed-text-v2:0";
    EmbeddingModel model = EmbeddingManager.newModel(AITestSettings.config("embedding.text.provider=bedrock", titan));
    float[] vector = model.embed("The office closes at six.").content().vector();
    assertEquals(384, vector.length);
    float[] ollama = EmbeddingManager.newModel(AITestSettings.config()).embed("The office closes at six.").content().vector();
    double cosine = 0;
    for (int i = 0; i < vector.length; i++) cosine += vector[i] * ollama[i];
    assertTrue(cosine > 0.99, "the stand-in has one model behind both: " + cosine);
    EmbeddingModel other = EmbeddingManager.newModel(AITestSettings.config("embedding.text.provider=bedrock", titan,
        "embedding.text.dimension=256"));
    assertThrows(IllegalStateException.class, () -> other.embed("Hello"));
    assertThrows(IntelligenceConfigException.class, () -> EmbeddingManager.newModel(
        AITestSettings.config("embedding.text.provider=bedrock", "provider.bedrock.account-id=")));
  }

  /** Any other provider type, an unknown provider or no model gives a disabled model. */
  @Test
  void otherTypesAreDisabled() {
    for (String[] lines : new String[][] {{"embedding.text.provider=anthropic", "provider.anthropic.api-key=x"},
        {"embedding.text.provider=nobody"}, {"embedding.text.model="}}) {
      assertInstanceOf(DisabledEmbeddingModel.class, EmbeddingManager.newModel(AITestSettings.config(lines)), String.join(",", lines));
    }
  }

}
