package com.obvavik.base.xref;

import org.jspecify.annotations.Nullable;

/**
 * The kind of cross reference.
 */
public enum XRefType {

  /** A cross reference to a document or fragment (xref or blockxref). */
  XREF("xref"),

  /** The reverse side of a cross reference, as shown in its target. */
  REVERSEXREF("reversexref"),

  /** An image. */
  IMAGE("image"),

  /** A link to a URL. */
  LINK("link"),

  /** Anything else, written as a cross reference. */
  UNKNOWN("xref");

  private final String element;

  XRefType(String element) {
    this.element = element;
  }

  /** @return the name of the PSML element for this type */
  public String toPSMLElement() {
    return this.element;
  }

  /**
   * @param name the element name: "xref", "blockxref", "image" or "link"
   * @return the matching type, UNKNOWN for any other name
   */
  public static XRefType fromString(@Nullable String name) {
    if (name == null) return UNKNOWN;
    return switch (name) {
      case "xref", "blockxref" -> XREF;
      case "image" -> IMAGE;
      case "link" -> LINK;
      default -> UNKNOWN;
    };
  }
}
