package com.obvavik.common.properties;

import com.obvavik.common.net.URLs;

import org.jspecify.annotations.Nullable;

/**
 * The global settings of the server, read from {@code WEB-INF/config/global.properties} when
 * {@link Settings} is initialised. Before that every getter returns its default.
 */
public final class GlobalSettings {

  private GlobalSettings() {}

  /** @return the value of the setting, or null if it is not set */
  public static @Nullable String get(String key) {
    return Settings.global().getProperty(key);
  }

  /** @return the value of the setting, or the default if it is not set */
  public static String getString(String key, String def) {
    return Settings.global().getProperty(key, def);
  }

  /** @return the setting as an int, or the default if it is not set or not a number */
  public static int getInt(String key, int def) {
    String value = get(key);
    if (value == null) return def;
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  /** @return the setting as a long, or the default if it is not set or not a number */
  public static long getLong(String key, long def) {
    String value = get(key);
    if (value == null) return def;
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  /** @return whether the setting is "true" (any case), or the default if it is not set */
  public static boolean getBoolean(String key, boolean def) {
    String value = get(key);
    return value == null ? def : Boolean.parseBoolean(value.trim());
  }

  /** @return the name of the global template (setting {@code globalTemplate}), or null if none */
  public static @Nullable String getGlobalTemplate() {
    String name = get("globalTemplate");
    return name == null || name.isBlank() ? null : name.trim();
  }

  /** @return the name of the global template, or the default if none */
  public static String getGlobalTemplate(String def) {
    String name = getGlobalTemplate();
    return name == null ? def : name;
  }

  /**
   * @return the URL path prefix of the web application without trailing '/' (setting
   *         {@code sitePrefix}, by default the servlet context path, or "/ps" outside a container)
   */
  public static String getSitePrefix() {
    String container = Settings.containerPath();
    String prefix = getString("sitePrefix", container == null ? "/ps" : container);
    return prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
  }

  /** @return the URL path prefix of servlet resources (setting {@code servletPrefix}, by default site prefix + "/servlet") */
  public static String getServletPrefix() {
    return getString("servletPrefix", getSitePrefix() + "/servlet");
  }

  /** @return the host name of the website, "" if not set */
  public static String getWebsiteAddress() {
    return getString("webS" + "ite" + "Ad" + "dress", "");
  }

  /** @return the scheme of the website (setting {@code webSiteScheme}, by default "http") */
  public static String getWebsiteScheme() {
    return getString("webSiteScheme", "http");
  }

  /** @return the port of the website (setting {@code webSitePort}), -1 for the scheme's default */
  public static int getWebsitePort() {
    return getInt("webSitePort", -1);
  }

  /** @return scheme://host[:port] of the website, without path or trailing '/' */
  public static String getBaseUrl() {
    return URLs.asString(getWebsiteScheme(), getWebsiteAddress(), getWebsitePort(), "");
  }
}
