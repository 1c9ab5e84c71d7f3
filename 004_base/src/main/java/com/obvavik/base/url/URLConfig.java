package com.obvavik.base.url;

import com.obvavik.base.label.LabelInfo;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The configuration of a URL type, read from the <code>url-config.xml</code> files of a template.
 *
 * @param template the name of the template of the group
 * @param type     the URL type, <code>null</code> for the default one
 * @param labels   the URL labels of the project
 * @param sections the raw XML of each top-level element of the configuration, by element name
 */
public record URLConfig(String template, @Nullable String type, List<LabelInfo> labels, Map<String, String> sections) {
}
