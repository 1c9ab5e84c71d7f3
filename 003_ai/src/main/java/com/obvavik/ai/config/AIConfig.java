package com.obvavik.ai.config;

import com.obvavik.ai.util.Strings;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.ServletContext;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An immutable snapshot of the AI settings, read from {@code WEB-INF/config/ai.properties}, held
 * as a shared instance that {@link #load(ServletContext)} replaces.
 *
 * <p>Keys: {@code enabled}, {@code timeout}, {@code max-retries}, {@code projects.include} or
 * {@code projects.exclude}, {@code models.default}, {@code model.<id>.provider|model},
 * {@code embedding.<text|image>.provider|model|dimension}, {@code store.type} and
 * {@code store.<key>}, {@code provider.<name>.type} (by default the name) and {@code provider.<name>.<key>}.
 */
public final class AIConfig implements UniversallyPrintable {

  private static final Logger LOGGER = LoggerFactory.getLogger(AIConfig.class);

  /** The settings file, under {@code WEB-INF/config}. */
  public static final String FILE = "ai.properties";

  private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(60);

  private static final int DEFAULT_MAX_RETRIES = 2;

  /** AI switched off, nothing configured. */
  public static final AIConfig NO_AI = new AIConfig(false, ModelsConfig.NONE,
      new EmbeddingConfig(Modality.TEXT, "", "", 0), null, StoreConfig.NO_STORAGE, Map.of(),
      ProjectsConfig.NOTHING, DEFAULT_TIMEOUT, DEFAULT_MAX_RETRIES);

  /**
   * Volatile so that the double-checked read in getInstance sees a fully built instance.
   */
  private static volatile @Nullable AIConfig instance = null;

  private final boolean enabled;
  private final ModelsConfig models;
  private final EmbeddingConfig text;
  private final @Nullable EmbeddingConfig image;
  private final StoreConfig store;
  private final Map<String, ProviderConfig> providers;
  private final ProjectsConfig projects;
  private final Duration timeout;
  private final int maxRetries;

  private AIConfig(boolean enabled, ModelsConfig models, EmbeddingConfig text, @Nullable EmbeddingConfig image,
      StoreConfig store, Map<String, ProviderConfig> providers, ProjectsConfig projects, Duration timeout, int maxRetries) {
    this.enabled = enabled;
    this.models = models;
    this.text = text;
    this.image = image;
    this.store = store;
    this.providers = providers;
    this.projects = projects;
    this.timeout = timeout;
    this.maxRetries = maxRetries;
  }

  /**
   * Reads the settings file of the web application and makes it the shared instance. Never
   * throws: a missing or unreadable file gives {@link #NO_AI}.
   */
  public static AIConfig load(ServletContext context) {
    // Stays NO_AI on every failure, so AI is off unless parsing succeeds.
    AIConfig config = NO_AI;
    try (InputStream in = context.getResourceAsStream("/WEB-INF/config/" + FILE)) {
      if (in != null) config = parse(read(new InputStreamReader(in, StandardCharsets.UTF_8)));
      else LOGGER.info("No AI settings file {}: AI is off", FILE);
    } catch (IOException | RuntimeException ex) {
      LOGGER.error("Unable to load the AI settings, AI is off", ex);
    }
    // The instance is replaced even on failure, so a broken reload switches AI off rather than
    // keeping the previous settings.
    instance = config;
    return config;
  }

  /**
   * Before any {@link #load(ServletContext)}, reads {@code WEB-INF/config/ai.properties} under the
   * web application folder; outside a servlet container that is the working directory, whose
   * settings are then loaded too.
   *
   * @return the shared instance, never null
   */
  public static AIConfig getInstance() {
    // The volatile field is read once; the lock is taken only while it is unset.
    AIConfig config = instance;
    if (config == null) {
      synchronized (AIConfig.class) {
        // Checked again under the lock so that only one thread loads the file.
        if (instance == null) instance = loadFromFolder();
        config = instance;
      }
    }
    return config;
  }

  private static AIConfig loadFromFolder() {
    try {
      // Outside a servlet container this throws, and Settings is initialised on the context path.
      Settings.getServletContext();
    } catch (IllegalStateException ex) {
      Settings.init(new File(Settings.getContextPath()));
    }
    Path file = Path.of(Settings.getContextPath(), "WEB-INF", "config", FILE);
    // A missing file turns AI off without logging an error.
    if (!Files.isRegularFile(file)) return NO_AI;
    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      return parse(read(reader));
    } catch (IOException | RuntimeException ex) {
      LOGGER.error("Unable to load the AI settings from {}, AI is off", file, ex);
      return NO_AI;
    }
  }

  private static Map<String, String> read(Reader reader) throws IOException {
    Properties properties = new Properties();
    properties.load(reader);
    Map<String, String> map = new HashMap<>();
    // Keys and values are trimmed, so "timeout = PT30S " reads as "timeout" and "PT30S".
    properties.stringPropertyNames().forEach(k -> map.put(k.trim(), properties.getProperty(k).trim()));
    return map;
  }

  private static AIConfig parse(Map<String, String> settings) {
    Configurable all = () -> settings;
    Map<String, ProviderConfig> providers = new TreeMap<>();
    group(settings, "provider.").forEach((name, map) -> {
      // "type" is removed so it does not appear among the provider keys; without it the name is
      // the type, so "provider.ollama.url=..." alone gives an Ollama provider.
      String type = map.remove("type");
      if (type == null || type.isBlank()) type = name;
      providers.put(name, new ProviderConfig(name, type, Map.copyOf(map)));
    });
    Map<String, ModelConfig> models = new TreeMap<>();
    group(settings, "model.").forEach((id, map) ->
        models.put(id, new ModelConfig(id, map.getOrDefault("provider", ""), map.getOrDefault("model", id))));
    // The models are in a TreeMap, so the alphabetically first ID is the default when
    // "models.default" is unset: with "b" and "a", "a".
    String first = models.isEmpty() ? "" : models.keySet().iterator().next();
    ModelsConfig modelsConfig = new ModelsConfig(all.getProperty("models.default", first), Collections.unmodifiableMap(models));
    EmbeddingConfig text = embedding(all, Modality.TEXT);
    EmbeddingConfig image = embedding(all, Modality.IMAGE);
    Map<String, String> store = new HashMap<>(prefixed(settings, "store."));
    String type = all.getProperty("store.type", "none");
    // "store.type" becomes the store type and is not kept as a store key.
    store.remove("type");
    ProjectsConfig projects = ProjectsConfig.EVERYTHING;
    // When both keys are set, "projects.exclude" wins.
    if (settings.containsKey("projects.exclude")) {
      projects = new ProjectsConfig(Strings.asList(settings.get("projects.exclude")), true);
    } else if (settings.containsKey("projects.include")) {
      projects = new ProjectsConfig(Strings.asList(settings.get("projects.include")), false);
    }
    // The image embedding is kept only if configured; the text one is always kept, even when
    // blank.
    return new AIConfig(all.getProperty("enabled", false), modelsConfig, text, image.isConfigured() ? image : null,
        new StoreConfig(type, Map.copyOf(store)), Collections.unmodifiableMap(providers), projects,
        all.getProperty("timeout", DEFAULT_TIMEOUT), all.getProperty("max-retries", DEFAULT_MAX_RETRIES));
  }

  private static EmbeddingConfig embedding(Configurable all, Modality modality) {
    String prefix = "embedding." + modality + ".";
    return new EmbeddingConfig(modality, all.getProperty(prefix + "provider", ""),
        all.getProperty(prefix + "model", ""), all.getProperty(prefix + "dimension", 0));
  }

  /** The keys under the prefix, with the prefix removed. */
  private static Map<String, String> prefixed(Map<String, String> settings, String prefix) {
    Map<String, String> out = new HashMap<>();
    settings.forEach((k, v) -> {
      // A key that is only the prefix, such as "store.", is ignored.
      if (k.startsWith(prefix) && k.length() > prefix.length()) out.put(k.substring(prefix.length()), v);
    });
    return out;
  }

  /** The keys {@code <prefix><name>.<key>}, grouped by name. */
  private static Map<String, Map<String, String>> group(Map<String, String> settings, String prefix) {
    Map<String, Map<String, String>> out = new TreeMap<>();
    prefixed(settings, prefix).forEach((k, v) -> {
      int dot = k.indexOf('.');
      // The name runs to the first dot, so "provider.a.b.c" gives name "a" and key "b.c"; keys
      // without a name or without a key part are ignored.
      if (dot > 0 && dot < k.length() - 1) out.computeIfAbsent(k.substring(0, dot), n -> new HashMap<>()).put(k.substring(dot + 1), v);
    });
    return out;
  }

  /** @return the master switch of the AI features */
  public boolean isEnabled() {
    return this.enabled;
  }

  public ModelsConfig getModelsConfig() {
    return this.models;
  }

  /** @return the default chat model, or null if none */
  public @Nullable ModelConfig getDefaultModel() {
    return this.models.get(this.models.defaultModel());
  }

  /** @return the text embedding (blank provider and model when none is configured) */
  public EmbeddingConfig getTextEmbeddingConfig() {
    return this.text;
  }

  /**
   * @return the embedding of the modality, or null if none; for {@link Modality#NONE} (the
   *         manifest) a placeholder of size 1, so that the manifest collection is created
   */
  public @Nullable EmbeddingConfig getEmbeddingConfig(Modality modality) {
    return switch (modality) {
      case TEXT -> this.text.isConfigured() ? this.text : null;
      case IMAGE -> this.image;
      // Each call returns a new placeholder of size 1.
      case NONE -> new EmbeddingConfig(Modality.NONE, "", "", 1);
    };
  }

  /** @return whether a text embedding model is configured with a known provider */
  public boolean hasEmbeddingModel() {
    // The provider named by the text embedding must also be configured.
    return this.text.isConfigured() && this.providers.containsKey(this.text.provider());
  }

  /** @return whether the store type is not "none" */
  public boolean hasStore() {
    return !"none".equals(this.store.type());
  }

  public StoreConfig getStore() {
    return this.store;
  }

  public @Nullable ProviderConfig getProvider(String name) {
    return this.providers.get(name);
  }

  public ProjectsConfig getProjects() {
    return this.projects;
  }

  /** @return the timeout of calls to model providers */
  public Duration getTimeout() {
    return this.timeout;
  }

  /** @return the number of retries of calls to model providers */
  public Integer getMaxRetries() {
    // The int is boxed on return.
    return this.maxRetries;
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("ai-config");
    out.field("enabled", this.enabled);
    out.field("timeout", this.timeout.toString());
    out.field("max-retries", this.maxRetries);
    out.field("default-model", this.models.defaultModel());
    out.startCollection("models");
    this.models.models().values().forEach(m -> m.print(out));
    out.endCollection();
    out.startCollection("embeddings");
    // The image embedding is printed only when it is configured.
    for (EmbeddingConfig config : this.image == null ? List.of(this.text) : List.of(this.text, this.image)) {
      config.print(out);
    }
    out.endCollection();
    this.store.print(out);
    out.startCollection("providers");
    this.providers.values().forEach(p -> p.print(out));
    out.endCollection();
    this.projects.print(out);
    out.endObject();
  }

}
