package com.obvavik.base.url;

import com.obvavik.base.FoundationException;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelInfo;
import com.obvavik.base.label.LabelType;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Utility class to access config files stored in a group/folder structure.
 */
public class URLFiles {

  /**
   * The URL folder name.
   */
  public static final String URL_FOLDER = "url";

  /**
   * The config file name.
   */
  public static final String URL_CONFIG = "url-config.xml";

  /**
   * Default URL template.
   */
  public static final String URL_TEMPLATE = "url-template.psml";

  /**
   * Default URL type.
   */
  public static final String DEFAULT = "default";

  /**
   * Utility class only.
   */
  private URLFiles() {
  }

  /**
   * List all the available config types in the group and/or template config.
   *
   * @param template The current page template.
   *
   * @return The list (possibly empty) of types.
   */
  public static Set<String> listAvailableTypes(@Nullable String template) {
    // A set, so a type folder present in several templates is listed once; the order of the result
    // is not defined.
    Set<String> types = new HashSet<>();
    // from current template?
    if (template != null && !template.isEmpty())
      addTypes(types, new Template(template));
    // from global template if different from current
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    // Skips the global template when it is the current one, so the same folder is not scanned
    // twice.
    if (globalTemplate != null && !globalTemplate.isEmpty() && !globalTemplate.equals(template)) {
      addTypes(types, new Template(globalTemplate));
    }
    // from default template
    if (!DEFAULT.equals(template)) {
      // Template.DEFAULT is scanned only when neither the current nor the global template is named
      // "default".
      if (!DEFAULT.equals(globalTemplate))
        addTypes(types, Template.DEFAULT);
    }
    // Empty when no template has a url folder or none of its subfolders qualify.
    return types;
  }

  /**
   * Returns the URL template for the specified type.
   *
   * @param type the requested config type
   *
   * @return The URL file or <code>null</code> if not found
   */
  public static @Nullable File findURLTemplate(@Nullable String type) {
    // A null type falls back to the "default" type.
    return findURLFile(type, URL_TEMPLATE);
  }

  /**
   * Returns the URL config for the specified type.
   *
   * @param type the requested config type
   *
   * @return The URL file or <code>null</code> if not found
   */
  public static @Nullable File findURLConfig(@Nullable String type) {
    return findURLFile(type, URL_CONFIG);
  }

  /**
   * Load the configuration for the specified type and project URL labels.
   *
   * @param urltype       The name of the url type
   * @param projectLabels The project labels
   *
   * @return The configuration for the type specified; <code>null</code> is none was found.
   *
   * @throws FoundationException If thrown while parsing the configuration XML file
   */
  public static @Nullable URLConfig loadURLConfig(@Nullable String urltype, @Nullable LabelConfig projectLabels) throws FoundationException {

    String globalTemplate = GlobalSettings.getGlobalTemplate();
    // When no global template is set, the "default" template supplies the group-specific config.
    String groupTemplate = globalTemplate != null? globalTemplate : DEFAULT;
    // The handler below still receives the raw urltype, which may be null; only the file lookup
    // uses the fallback.
    String type = urltype == null ? DEFAULT : urltype;

    // Fallback to default when no type is provided
    File config = findURLConfig(type);
    // A config must exist under the global template before anything is parsed; otherwise the
    // result is null.
    if (config != null && config.exists()) {
      // Load the handler
      List<LabelInfo> urlLabels = projectLabels == null ? null : projectLabels.getLabelInfos(LabelType.URL);
      URLConfigHandler handler = new URLConfigHandler(groupTemplate, urltype, urlLabels);

      // Parse the group default (app/template)
      TemplateFiles resources = new TemplateFiles(Template.DEFAULT);
      // The default template is parsed first, so the group-specific file parsed next can add to or
      // override its values in the same handler.
      File defaultConfig = resources.findFile(URL_FOLDER + File.separator + type + File.separator + URL_CONFIG);
      parseDocumentConfig(defaultConfig, handler);

      // Parse the group specific (group/template)
      resources = new TemplateFiles(groupTemplate);
      File cfg = resources.findFile(URL_FOLDER + File.separator + type + File.separator + URL_CONFIG);
      // Skips the second parse when both lookups resolve to the same file, which would otherwise
      // be applied twice.
      if (defaultConfig == null || !defaultConfig.equals(cfg)) {
        // Starts a new document on the same handler, so the state from the first parse is kept.
        handler.startDocument();
        parseDocumentConfig(cfg, handler);
      }

      return handler.getConfig();

    }
    return null;
  }

  /**
   * Add the types found in that template.
   *
   * @param types    The list of types known so far
   * @param template The template to inspect for type names
   */
  private static void addTypes(Set<String> types, Template template) {
    File webapp = new File(Settings.getContextPath());
    // Only the TEMPLATE zone under the webapp context path is scanned.
    File dir = TemplateFiles.get(template, TemplateFiles.Zone.TEMPLATE, webapp, URL_FOLDER);
    File[] subs = dir == null ? null : dir.listFiles();
    if (subs != null) {
      for (File sub : subs) {
        // Each non-hidden subdirectory name is a type; names starting with a dot and plain files
        // are ignored.
        if (sub != null && sub.exists() && sub.isDirectory() && !sub.getName().startsWith(".")) {
          types.add(sub.getName());
        }
      }
    }
  }

  /**
   * Returns the URL file for the specified type using the specified filename.
   *
   * @param type the requested type
   * @param filename the filename
   *
   * @return The URL file or <code>null</code> if not found
   */
  private static @Nullable File findURLFile(@Nullable String type, String filename) {
    // The global template falls back to "default" when none is set.
    String globalTemplate = GlobalSettings.getGlobalTemplate(DEFAULT);
    String urltype = type == null ? DEFAULT : type;
    TemplateFiles resources = new TemplateFiles(globalTemplate);
    return resources.findFile(URL_FOLDER + File.separator + urltype + File.separator + filename);
  }

  /**
   * Check the config and add it to the handler.
   *
   * @param config  The file to parse
   * @param handler The handler
   *
   * @throws FoundationException If thrown while parsing the config
   */
  private static void parseDocumentConfig(@Nullable File config, URLConfigHandler handler) throws FoundationException {
    // A missing file, or a path that is a directory, is skipped without error, so a template may
    // omit its config.
    if (config == null || !config.exists() || !config.isFile()) return;

    // Parse the configuration for the type and add it to the handler
    List<String> errors = new ArrayList<>();
    try (FileInputStream in = new FileInputStream(config)) {
      // Parse problems are collected into the list instead of being thrown, and are checked below.
      XMLHelpers.parse(in, handler, errors, null);
    } catch (IOException ex) {
      // Only the message is kept; the original exception is not attached as the cause.
      throw new FoundationException("Failed to load URL config: " + ex.getMessage());
    }

    // Only the first of the collected errors is reported.
    if (!errors.isEmpty())
      throw new FoundationException("Failed to parse URL config: " + errors.get(0));

  }

}
