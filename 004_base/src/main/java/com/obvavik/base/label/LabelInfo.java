package com.obvavik.base.label;

import org.jspecify.annotations.Nullable;

/**
 * The definition of a label: its name, description, the fragment types it applies to, and a colour.
 */
public final class LabelInfo {

  private final String name;
  private final @Nullable String description;
  private final @Nullable String fragmenttypes;
  /**
   * The only mutable field, so it changes for every configuration that shares this instance.
   */
  private @Nullable String color;

  /**
   * @param name          the label name
   * @param description   its description, if any
   * @param fragmenttypes the comma-separated fragment types it applies to, if restricted
   */
  public LabelInfo(String name, @Nullable String description, @Nullable String fragmenttypes) {
    this.name = name;
    this.description = description;
    this.fragmenttypes = fragmenttypes;
  }

  public String name() {
    return this.name;
  }

  public @Nullable String description() {
    return this.description;
  }

  public @Nullable String fragmenttypes() {
    return this.fragmenttypes;
  }

  /**
   * Null until a colour is set.
   */
  public @Nullable String getColor() {
    return this.color;
  }

  public void setColor(@Nullable String color) {
    this.color = color;
  }
}
