package com.obvavik.common.io;

/**
 * A template: a named folder of configuration files (project, group owner or global template).
 *
 * @param name the name of the template folder
 */
public record Template(String name) {

  /** The built-in template, "default" (a {@code new Template("default")} is equal to it). */
  public static final Template DEFAULT = new Template("default");
}
