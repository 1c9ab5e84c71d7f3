package com.obvavik.base.label;

import java.util.Locale;

/**
 * The kinds of object labels apply to, as named by the "type" attribute of the labels element in
 * the document and URL configurations: "xref" is XREF, "document" is DOCUMENT.
 */
public enum LabelType {

  DOCUMENT, FRAGMENT, XREF, IMAGE, LINK, COMMENT, TASK, VERSION, URL;

  /** @return the attribute form of the type, for example "xref" */
  public String key() {
    // The reverse of the mapping in LabelConfig, so the key of any type parses back to that type.
    return name().toLowerCase(Locale.ROOT).replace('_', '-');
  }
}
