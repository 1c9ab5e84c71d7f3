package com.obvavik.common.properties;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings of the web application, read from the properties files in {@code WEB-INF/config/}:
 * {@code global.properties} (see {@link GlobalSettings}) and the {@link SettingsFile} files.
 *
 * <p>Until {@link #init(ServletContext, boolean)} or {@link #init(File)} is called, every file is
 * empty, so getters return their defaults, and the context path is the working directory.
 */
public final class Settings {

  private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

  /** Name of the global settings file in {@code WEB-INF/config/}. */
  static final String GLOBAL_FILE = "global.properties";

  /** What was loaded; replaced as a whole so readers always see one consistent state. */
  private record State(String contextPath, @Nullable ServletContext context, boolean loaded,
      Properties global, Map<SettingsFile, Properties> files) {}

  private static volatile State state = new State(withSeparator(new File("").getAbsolutePath()), null,
      false, new Properties(), load(null));

  private Settings() {}

  /**
   * Loads the settings of the web application under the real path of its root folder.
   *
   * @param context the servlet context, kept for {@link #getServletContext()}
   * @param reload  {@code true} to read the files even if settings were already loaded (start-up);
   *                {@code false} to keep settings that are already loaded
   *
   * @throws IllegalStateException if the web application has no folder on disk
   * @throws UncheckedIOException if a settings file cannot be read
   */
  public static void init(ServletContext context, boolean reload) {
    if (!reload && state.loaded()) return;
    String root = context.getRealPath("/");
    if (root == null) throw new IllegalStateException("The web application has no folder on disk");
    load(new File(root), context);
  }

  /**
   * Loads the settings of the web application folder given, without a servlet container
   * (for tests and tools): reads {@code <webapp>/WEB-INF/config/*.properties}.
   *
   * @param webapp the root folder of the web application
   */
  public static void init(File webapp) {
    load(webapp, null);
  }

  private static void load(File webapp, @Nullable ServletContext context) {
    File config = new File(webapp, "WEB-INF" + File.separator + "config");
    Properties global = read(new File(config, GLOBAL_FILE));
    state = new State(withSeparator(webapp.getAbsolutePath()), context, true, global, load(config));
    LOGGER.info("Settings loaded from {}", config);
  }

  private static Map<SettingsFile, Properties> load(@Nullable File config) {
    Map<SettingsFile, Properties> files = new EnumMap<>(SettingsFile.class);
    for (SettingsFile f : SettingsFile.values()) {
      files.put(f, config == null ? new Properties() : read(new File(config, f.filename)));
    }
    return files;
  }

  private static Properties read(File file) {
    Properties p = new Properties();
    if (!file.isFile()) {
      LOGGER.info("No settings file {}: defaults apply", file);
      return p;
    }
    try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
      p.load(r);
    } catch (IOException ex) {
      throw new UncheckedIOException("Unable to read settings file " + file, ex);
    }
    return p;
  }

  private static String withSeparator(String path) {
    return path.endsWith(File.separator) ? path : path + File.separator;
  }

  /** @return the global settings (shared: do not modify) */
  static Properties global() {
    return state.global();
  }

  /** @return the context path of the servlet container ("" for the root), or null outside one */
  static @Nullable String containerPath() {
    ServletContext context = state.context();
    return context == null ? null : context.getContextPath();
  }

  /**
   * @return the servlet context given to {@link #init(ServletContext, boolean)}
   * @throws IllegalStateException if settings were not loaded from a servlet context
   */
  public static ServletContext getServletContext() {
    ServletContext context = state.context();
    if (context == null) throw new IllegalStateException("Settings were not loaded from a servlet context");
    return context;
  }

  /** @return the real path of the web application folder, ending with a file separator */
  public static String getContextPath() {
    return state.contextPath();
  }

  /**
   * @return the folder that the site prefix maps to (setting {@code documentPath}, by default
   *         the web application folder), without a trailing separator
   */
  public static String getDocumentPath() {
    String path = GlobalSettings.getString("documentPath", getContextPath());
    return path.endsWith(File.separator) ? path.substring(0, path.length() - 1) : path;
  }

  /** @return the scheme of documents on the default host: the website scheme */
  public static String getDocumentScheme() {
    return GlobalSettings.getWebsiteScheme();
  }

  /** @return the port of documents on the default host: the website port (-1 for the scheme's default) */
  public static int getDocumentPort() {
    return GlobalSettings.getWebsitePort();
  }

  /** @return the properties of the file (shared: clone before modifying); empty if absent */
  public static Properties getProperties(SettingsFile file) {
    return state.files().get(file);
  }

  /** @return the value of the key in the file, or null */
  public static @Nullable String get(SettingsFile file, String key) {
    return getProperties(file).getProperty(key);
  }

  /** @return the value of the key in the file, or the default */
  public static String getString(SettingsFile file, String key, String def) {
    return getProperties(file).getProperty(key, def);
  }

  /** @return the keys of the file */
  public static @Nullable Enumeration<Object> keys(SettingsFile file) {
    return getProperties(file).keys();
  }
}
