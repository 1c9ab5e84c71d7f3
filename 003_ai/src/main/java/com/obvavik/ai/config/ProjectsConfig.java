/*
 * Decides whether a project name falls in a configured set and writes that set out as either an
 * include or an exclude list. A name is listed when it or any hyphen-cut prefix of it appears in
 * names, and includes() inverts that when exclude is set.
 */
package com.obvavik.ai.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.List;
import java.util.Objects;

/**
 * Projects groups identified.
 *
 * @param names     The projects id names
 * @param exclude   Whether to exclude or include.
 */
public record ProjectsConfig(List<String> names, boolean exclude) implements UniversallyPrintable {

  /**
   * An empty list is never listed, so with exclude true every name is included, and with exclude
   * false (NOTHING) none is.
   */
  public static final ProjectsConfig EVERYTHING = new ProjectsConfig(List.of(), true);
  public static final ProjectsConfig NOTHING = new ProjectsConfig(List.of(), false);

  public ProjectsConfig {
    Objects.requireNonNull(names);
  }

  public boolean includes(String projectOrGroup) {
    // True when exactly one of exclude and listed holds: with exclude false a listed name is
    // included; with exclude true it is left out.
    return this.exclude != isListed(projectOrGroup);
  }

  private boolean isListed(String name) {
    if (this.names.isEmpty()) {
      return false;
    }
    if (this.names.contains(name)) {
      return true;
    }
    // Drops the last hyphen segment each pass, e.g. "acme-docs-v2" tries "acme-docs" then "acme",
    // stopping at the first match.
    while (name.contains("-")) {
      name = name.substring(0, name.lastIndexOf('-'));
      if (this.names.contains(name)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("projects");
    if (this.exclude) {
      out.field("exclude", this.names);
    } else {
      out.field("include", this.names);
    }
    out.endObject();
  }
}
