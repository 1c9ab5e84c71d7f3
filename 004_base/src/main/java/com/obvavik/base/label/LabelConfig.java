package com.obvavik.base.label;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

/**
 * The labels available for each label type.
 */
public final class LabelConfig {

  private final Map<LabelType, List<LabelInfo>> labels = new EnumMap<>(LabelType.class);

  /**
   * Creates a configuration from label definitions in the form of "labels.properties": one line
   * per type, such as {@code document=draft,final}. An empty string gives an empty configuration.
   *
   * @param definitions the definitions
   * @throws IllegalArgumentException if a type is unknown
   */
  public LabelConfig(String definitions) {
    Properties properties = new Properties();
    try {
      // Reading from a StringReader should not throw; if it does, the exception is wrapped as an
      // argument error.
      properties.load(new StringReader(definitions));
    } catch (IOException ex) {
      throw new IllegalArgumentException(ex);
    }
    for (String key : properties.stringPropertyNames()) {
      // Keys are trimmed, upper-cased and have '-' replaced with '_', so " xref " gives XREF; an
      // unknown type makes valueOf throw.
      LabelType type = LabelType.valueOf(key.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
      // Blank entries are skipped: "draft,,final" gives two labels. A repeated name replaces the
      // earlier label but keeps its position.
      for (String name : properties.getProperty(key).split(",")) {
        if (!name.isBlank()) add(type, new LabelInfo(name.trim(), null, null));
      }
    }
  }

  /**
   * Copies a configuration.
   *
   * @param config the configuration to copy
   */
  public LabelConfig(LabelConfig config) {
    // The lists are copied but the LabelInfo objects are shared, so a colour set on one shows in
    // both configurations.
    config.labels.forEach((type, infos) -> this.labels.put(type, new ArrayList<>(infos)));
  }

  /** @return the types that have labels */
  public Collection<LabelType> getTypes() {
    // A live view: types added later appear in it.
    return this.labels.keySet();
  }

  /** @return the labels of the type, or null if there are none */
  public @Nullable List<LabelInfo> getLabelInfos(LabelType type) {
    // The list returned is the one held here, so changes to it change this configuration.
    return this.labels.get(type);
  }

  /** Adds a label, replacing a label of the same name. */
  public void add(LabelType type, LabelInfo label) {
    add(type, label, true);
  }

  /**
   * Adds a label.
   *
   * @param replace whether a label of the same name is replaced; if not, the existing one is kept
   */
  public void add(LabelType type, LabelInfo label, boolean replace) {
    List<LabelInfo> infos = this.labels.computeIfAbsent(type, t -> new ArrayList<>());
    // Names are compared exactly, with case; a replaced label keeps its position in the list.
    for (int i = 0; i < infos.size(); i++) {
      if (infos.get(i).name().equals(label.name())) {
        if (replace) infos.set(i, label);
        return;
      }
    }
    infos.add(label);
  }

  /** Adds all the labels of another configuration, replacing those of the same name. */
  public void addAll(LabelConfig config) {
    config.labels.forEach((type, infos) -> infos.forEach(info -> add(type, info)));
  }
}
