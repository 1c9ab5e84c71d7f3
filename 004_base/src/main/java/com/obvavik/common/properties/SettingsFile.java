package com.obvavik.common.properties;

/**
 * The server-wide properties files, each read from {@code WEB-INF/config/} by {@link Settings}.
 */
public enum SettingsFile {

  /** File extension (lower case) to media type, in {@code mime.properties}. */
  MIME("mime.properties"),

  /** Default group properties, also the list of keys a group may set, in {@code group.properties}. */
  GROUP("group.properties"),

  /** Base layer of every project's properties, in {@code project-default.properties}. */
  PROJECT_DEFAULT("project-default.properties");

  /** Name of the file in {@code WEB-INF/config/}. */
  final String filename;

  SettingsFile(String filename) {
    this.filename = filename;
  }
}
