package com.obvavik.ai.embedding;

import static org.junit.jupiter.api.Assertions.fail;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.lifecycle.AIModule;
import com.obvavik.testing.TestWebApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import standin.models.ModelStandIn;
import standin.qdrant.QdrantStandIn;

/**
 * The AI settings of the test web application pointed at the stand-ins: one Qdrant stand-in and
 * one model stand-in per test run (started on port 0 when first needed), so that every test class
 * uses the same store settings, as the program uses one store.
 */
public final class AITestSettings {

  /**
   * Both stay 0 until start(); modelPort doubles as the "already started" flag.
   */
  private static int qdrantPort;
  private static int modelPort;

  /** Starts the stand-ins (once). */
  private static synchronized void start() {
    // Synchronized with this check, so the servers start once per JVM however many classes call
    // load.
    if (modelPort != 0) return;
    try {
      // Port 0 lets the system pick a free port, which is then written into the settings.
      modelPort = new ModelStandIn().start(0);
      qdrantPort = new QdrantStandIn().start(0);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private AITestSettings() {
  }

  /** With {@code @ExtendWith(AITestSettings.PerClass.class)}: {@link #load} before a test class, {@link #restore} after it. */
  public static final class PerClass implements BeforeAllCallback, AfterAllCallback {

    @Override
    public void beforeAll(ExtensionContext context) {
      load();
    }

    @Override
    public void afterAll(ExtensionContext context) {
      restore();
    }
  }

  /**
   * Writes the test copy's AI settings (AI on, Ollama text embedding, Qdrant store, Bedrock chat
   * model "claude", all at the stand-ins, then the given lines, which override) and starts the
   * AI with them as the program does at start-up.
   */
  public static AIConfig load(String... lines) {
    // The file is written before init, so AIModule reads these settings.
    write(settings(lines));
    new AIModule().init(context());
    return AIConfig.getInstance();
  }

  /** Writes the settings as {@link #load} does and reads them, without starting anything. */
  public static AIConfig config(String... lines) {
    write(settings(lines));
    return AIConfig.load(context());
  }

  /** Writes the settings as {@link #load} does, reads them and tells the embedding lifecycle, as a reload does. */
  public static AIConfig reload(String... lines) {
    write(settings(lines));
    AIConfig previous = AIConfig.getInstance();
    AIConfig config = AIConfig.load(context());
    EmbeddingConfigurationLifecycle.onUpdate(config, previous);
    return config;
  }

  /** Puts the shipped settings back (AI off), as a restart does, and leaves the queue running. */
  public static void restore() {
    try {
      // The path is relative to the working directory, so it resolves only when tests run from the
      // directory that holds 001_obvavik.
      write(Files.readString(Path.of("001_obvavik/src/main/webapp/WEB-INF/config/ai.properties")));
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    AIConfig previous = AIConfig.getInstance();
    AIConfig shipped = AIConfig.load(context());
    // A new manager is made from the shipped settings before the lifecycle is told of the change.
    EmbeddingManager.newInstance(shipped);
    EmbeddingConfigurationLifecycle.onUpdate(shipped, previous);
    if (EmbeddingQueueProcessor.hasInstance()) EmbeddingQueueProcessor.getInstance().resume();
  }

  private static String settings(String... lines) {
    start();
    // The Ollama URL and the Bedrock endpoint both point at the same model server.
    String url = "http://127.0.0.1:" + modelPort;
    return "enabled=true\ntimeout=30\nmax-retries=0\nmodels.default=claude\n"
        + "model.claude.provider=bedrock\nmodel.claude.model=anthropic.claude-3-haiku-20240307-v1:0\n"
        + "embedding.text.provider=ollama\nembedding.text.model=all-minilm\nembedding.text.dimension=384\n"
        + "store.type=qdrant\nstore.host=127.0.0.1\nstore.port=" + qdrantPort + "\n"
        + "provider.ollama.url=" + url + "\nprovider.bedrock.region=us-east-1\n"
        + "provider.bedrock.access-key-id=AKIDTEST\nprovider.bedrock.secret-access-key=test-secret\n"
        + "provider.bedrock.account-id=123456789012\nprovider.bedrock.endpoint=" + url + "\n"
        + String.join("\n", lines) + "\n";
  }

  /** @return a servlet context that serves the files of the test web application */
  public static ServletContext context() {
    File root = TestWebApp.folder();
    return (ServletContext) Proxy.newProxyInstance(AITestSettings.class.getClassLoader(),
        new Class<?>[] {ServletContext.class}, (proxy, method, args) -> {
          // Only getResourceAsStream is answered; any other call throws, so code that needs more
          // of the context fails loudly.
          if (!"getResourceAsStream".equals(method.getName())) throw new UnsupportedOperationException(method.getName());
          File file = new File(root, (String) args[0]);
          // A missing file gives null, as a servlet container does for a missing resource.
          return file.isFile() ? new FileInputStream(file) : null;
        });
  }

  /** Waits (at most 60 s) until the condition holds. */
  public static void await(String what, BooleanSupplier condition) {
    // 600 polls of 100 ms, so about 60 s.
    for (int i = 0; i < 600; i++) {
      try {
        // An exception counts as "not yet", for example a null entry before the document is
        // queued.
        if (condition.getAsBoolean()) return;
      } catch (RuntimeException ex) {
        // not yet
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        // An interrupt ends the wait early and fails at once, keeping the interrupt flag set.
        break;
      }
    }
    fail("Timed out waiting until " + what);
  }

  private static void write(String settings) {
    try {
      Files.writeString(TestWebApp.folder().toPath().resolve("WEB-INF/config/" + AIConfig.FILE), settings);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

}
