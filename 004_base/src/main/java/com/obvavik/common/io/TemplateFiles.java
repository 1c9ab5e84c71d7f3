package com.obvavik.common.io;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The files of a template, found in the template itself, then in the global template, then in the
 * built-in {@link Template#DEFAULT} template.
 *
 * <p>Folders under the web application: for the {@link Zone#TEMPLATE} zone,
 * {@code WEB-INF/template/default/} for the default template and {@code WEB-INF/config/template/<name>/}
 * for the others; for the {@link Zone#WEB} zone (paths the browser fetches), {@code weborganic/} and
 * {@code woconfig/<name>/}.
 */
public final class TemplateFiles {

  /** Where the files of a template are. */
  public enum Zone {
    /** The configuration files of the template. */
    TEMPLATE,
    /** The web resources of the template, as the browser fetches them. */
    WEB
  }

  private final Template template;

  /** @param template the template whose files to look up */
  public TemplateFiles(Template template) {
    this.template = template;
  }

  /** @param templateName the name of the template, null or empty for the default template */
  public TemplateFiles(@Nullable String templateName) {
    this(templateName == null || templateName.isEmpty() ? Template.DEFAULT : new Template(templateName));
  }

  /** @return the first existing template file at the relative path, along the chain, or null */
  public @Nullable File findFile(String path) {
    return find(Zone.TEMPLATE, path);
  }

  /** @return the first existing file of the zone at the relative path, along the chain, or null */
  public @Nullable File find(Zone zone, String path) {
    File webapp = new File(Settings.getContextPath());
    Set<Template> chain = new LinkedHashSet<>();
    chain.add(this.template);
    String global = GlobalSettings.getGlobalTemplate();
    if (global != null) chain.add(new Template(global));
    chain.add(Template.DEFAULT);
    for (Template t : chain) {
      File f = get(t, zone, webapp, path);
      if (f.exists()) return f;
    }
    return null;
  }

  /** @return the template file at the relative path in this template only (it may not exist) */
  public @Nullable File getFile(String path) {
    return get(this.template, Zone.TEMPLATE, new File(Settings.getContextPath()), path);
  }

  /** @return the file of the template and zone at the relative path (it may not exist) */
  public static File get(Template template, Zone zone, File webapp, String path) {
    boolean isDefault = Template.DEFAULT.equals(template);
    String folder = switch (zone) {
      case TEMPLATE -> isDefault ? "WEB-INF/template/default" : "WEB-INF/config/template/" + template.name();
      case WEB -> isDefault ? "weborganic" : "woconfig/" + template.name();
    };
    return new File(new File(webapp, folder), path);
  }
}
