// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.md;

/**
 * Immutable options of the {@link MarkdownSerializer}; each "wither" returns a changed copy. A
 * format with a single value is the only way the serializer writes that content.
 */
public final class MarkdownOutputOptions {

  /** How heading and para numbers are written. */
  public enum DesignatorStyle {
    /** As plain text before the content. */
    PLAIN
  }

  /** How images are written. */
  public enum ImageFormat {
    /** Left out (their alt text as an italic line when captions are written). */
    NONE
  }

  /** How labelled blocks are written. */
  public enum BlockFormat {
    /** The label on a line before the content. */
    LABELED
  }

  /** How tables are written. */
  public enum TableFormat {
    /** As a pipe table, with spanned cells flattened to a grid. */
    NORMALIZED
  }

  /** How superscript and subscript are written. */
  public enum SuperSubFormat {
    /** As Unicode superscript or subscript characters, else as {@code ^(x)} or {@code _(x)}. */
    UNICODE
  }

  /** How cross-references are written. */
  public enum XrefFormat {
    /** As their text. */
    TEXT,
    /** As bold text. */
    BOLD_TEXT
  }

  /** How bold text is written. */
  public enum BoldFormat {
    /** As plain text. */
    IGNORE,
    /** Between {@code **}. */
    DOUBLE_ASTERISK
  }

  /** How italic text is written. */
  public enum ItalicFormat {
    /** As plain text. */
    IGNORE,
    /** Between {@code *}. */
    ASTERISK
  }

  final boolean metadata;
  final boolean captions;
  final XrefFormat xref;
  final BoldFormat bold;
  final ItalicFormat italic;

  private MarkdownOutputOptions(boolean metadata, boolean captions, XrefFormat xref, BoldFormat bold, ItalicFormat italic) {
    this.metadata = metadata;
    this.captions = captions;
    this.xref = xref;
    this.bold = bold;
    this.italic = italic;
  }

  /**
   * @return metadata written, no captions, xrefs as text, bold and italic with asterisks
   */
  public static MarkdownOutputOptions defaultOptions() {
    return new Builder().build();
  }

  /** @return a copy that writes (or not) document and fragment info, metadata and toc */
  public MarkdownOutputOptions metadata(boolean metadata) {
    return new MarkdownOutputOptions(metadata, this.captions, this.xref, this.bold, this.italic);
  }

  /** @return a copy that writes (or not) table captions and image alt texts as italic lines */
  public MarkdownOutputOptions captions(boolean captions) {
    return new MarkdownOutputOptions(this.metadata, captions, this.xref, this.bold, this.italic);
  }

  /** @return these options (images are always left out) */
  public MarkdownOutputOptions image(ImageFormat image) {
    return this;
  }

  /** @return these options (superscript and subscript are always Unicode) */
  public MarkdownOutputOptions superSub(SuperSubFormat superSub) {
    return this;
  }

  /** @return a copy with the xref format */
  public MarkdownOutputOptions xref(XrefFormat xref) {
    return new MarkdownOutputOptions(this.metadata, this.captions, xref, this.bold, this.italic);
  }

  /** @return a copy with the bold format */
  public MarkdownOutputOptions bold(BoldFormat bold) {
    return new MarkdownOutputOptions(this.metadata, this.captions, this.xref, bold, this.italic);
  }

  /** @return a copy with the italic format */
  public MarkdownOutputOptions italic(ItalicFormat italic) {
    return new MarkdownOutputOptions(this.metadata, this.captions, this.xref, this.bold, italic);
  }

  /**
   * Builds options, starting from the defaults.
   */
  public static final class Builder {

    private XrefFormat xref = XrefFormat.TEXT;

    /** Creates a builder with the default options. */
    public Builder() {
    }

    /** @return this builder */
    public Builder designator(DesignatorStyle designator) {
      return this;
    }

    /** @return this builder */
    public Builder image(ImageFormat image) {
      return this;
    }

    /** @return this builder */
    public Builder block(BlockFormat block) {
      return this;
    }

    /** @return this builder */
    public Builder table(TableFormat table) {
      return this;
    }

    /** @return this builder */
    public Builder superSub(SuperSubFormat superSub) {
      return this;
    }

    /** @return this builder */
    public Builder xref(XrefFormat xref) {
      this.xref = xref;
      return this;
    }

    /** @return the options */
    public MarkdownOutputOptions build() {
      return new MarkdownOutputOptions(true, false, this.xref, BoldFormat.DOUBLE_ASTERISK, ItalicFormat.ASTERISK);
    }
  }
}
