package com.obvavik.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.AITestSettings;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.ai.embedding.VoidStore;
import com.obvavik.testing.TestWebApp;

import dev.langchain4j.model.ollama.OllamaEmbeddingModel;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

import org.junit.jupiter.api.Test;

/**
 * The AI start-up step, with the shipped settings (AI off) and with AI on.
 */
class AIModuleTest {

  @Test
  void startUpLoadsTheShippedSettingsWithAIOff() {
    TestWebApp.url("/");
    AIConfig config = AIConfig.getInstance();
    assertFalse(config.isEnabled());
    assertEquals("none", config.getStore().type());
    assertEquals("all-minilm", config.getTextEmbeddingConfig().model());
    assertInstanceOf(VoidStore.class, EmbeddingManager.getInstance().getEmbeddingStore(EmbeddingCollection.DOCUMENTS));
  }

  @Test
  void startUpWithAIOnBuildsTheStoreAndModel() {
    try {
      assertEquals("memory", AITestSettings.load("store.type=memory").getStore().type());
      assertInstanceOf(InMemoryEmbeddingStore.class, EmbeddingManager.getInstance().getEmbeddingStore(EmbeddingCollection.DOCUMENTS));
      assertInstanceOf(OllamaEmbeddingModel.class, EmbeddingManager.getInstance().getEmbeddingModel());
    } finally {
      AITestSettings.restore();
    }
  }

}
