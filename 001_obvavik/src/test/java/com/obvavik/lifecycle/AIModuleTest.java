package com.obvavik.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.ai.embedding.VoidStore;
import com.obvavik.testing.TestWebApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;

/**
 * Job 4: the AI start-up step, with the shipped settings (AI off).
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
  void withoutSettingsFileAIIsOff() {
    TestWebApp.url("/");
    AIModule module = new AIModule();
    try {
      module.init(context(TestWebApp.folder().toPath().resolve("WEB-INF/no-such-folder")));
      assertSame(AIConfig.NO_AI, AIConfig.getInstance());
      assertInstanceOf(VoidStore.class, EmbeddingManager.getInstance().getEmbeddingStore(EmbeddingCollection.DOCUMENTS));
    } finally {
      module.init(context(TestWebApp.folder().toPath()));
    }
    assertEquals("all-minilm", AIConfig.getInstance().getTextEmbeddingConfig().model());
  }

  /** A servlet context over a web application folder: only its resources. */
  private static ServletContext context(Path webapp) {
    return (ServletContext) Proxy.newProxyInstance(AIModuleTest.class.getClassLoader(), new Class<?>[] {ServletContext.class},
        (proxy, method, args) -> {
          if (!"getResourceAsStream".equals(method.getName())) throw new UnsupportedOperationException(method.getName());
          Path file = webapp.resolve(((String) args[0]).substring(1));
          try {
            return Files.isRegularFile(file) ? (InputStream) Files.newInputStream(file) : null;
          } catch (IOException ex) {
            throw new UncheckedIOException(ex);
          }
        });
  }

}
