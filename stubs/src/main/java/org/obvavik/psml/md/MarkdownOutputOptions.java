// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.md;

/**
 * Immutable options of the {@link MarkdownSerializer}; each "wither" returns a changed copy.
 */
public final class MarkdownOutputOptions {

  /** How heading and para numbers are written. */
  public enum DesignatorStyle {
    /** As plain text before the content. */
    PLAIN
  }

  /** How images are written. */
  public enum ImageFormat {
    /** Left out. */
    NONE,
    /** As {@code ![alt](src)}. */
    LINK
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
    BOLD_TEXT,
    /** As a Markdown link to their href. */
    LINK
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
  final DesignatorStyle designator;
  final ImageFormat image;
  final BlockFormat block;
  final TableFormat table;
  final SuperSubFormat superSub;
  final XrefFormat xref;
  final BoldFormat bold;
  final ItalicFormat italic;

  private MarkdownOutputOptions(boolean metadata, boolean captions, DesignatorStyle designator, ImageFormat image,
      BlockFormat block, TableFormat table, SuperSubFormat superSub, XrefFormat xref, BoldFormat bold, ItalicFormat italic) {
    this.metadata = metadata;
    this.captions = captions;
    this.designator = designator;
    this.image = image;
    this.block = block;
    this.table = table;
    this.superSub = superSub;
    this.xref = xref;
    this.bold = bold;
    this.italic = italic;
  }

  /**
   * @return metadata written, no captions, images and xrefs as links, bold and italic with asterisks
   */
  public static MarkdownOutputOptions defaultOptions() {
    return new Builder().build();
  }

  /** @return a copy that writes (or not) document and fragment info, metadata and toc */
  public MarkdownOutputOptions metadata(boolean metadata) {
    return new MarkdownOutputOptions(metadata, this.captions, this.designator, this.image, this.block, this.table, this.superSub, this.xref, this.bold, this.italic);
  }

  /** @return a copy that writes (or not) table and image captions as italic lines */
  public MarkdownOutputOptions captions(boolean captions) {
    return new MarkdownOutputOptions(this.metadata, captions, this.designator, this.image, this.block, this.table, this.superSub, this.xref, this.bold, this.italic);
  }

  /** @return a copy with the image format */
  public MarkdownOutputOptions image(ImageFormat image) {
    return new MarkdownOutputOptions(this.metadata, this.captions, this.designator, image, this.block, this.table, this.superSub, this.xref, this.bold, this.italic);
  }

  /** @return a copy with the superscript and subscript format */
  public MarkdownOutputOptions superSub(SuperSubFormat superSub) {
    return new MarkdownOutputOptions(this.metadata, this.captions, this.designator, this.image, this.block, this.table, superSub, this.xref, this.bold, this.italic);
  }

  /** @return a copy with the xref format */
  public MarkdownOutputOptions xref(XrefFormat xref) {
    return new MarkdownOutputOptions(this.metadata, this.captions, this.designator, this.image, this.block, this.table, this.superSub, xref, this.bold, this.italic);
  }

  /** @return a copy with the bold format */
  public MarkdownOutputOptions bold(BoldFormat bold) {
    return new MarkdownOutputOptions(this.metadata, this.captions, this.designator, this.image, this.block, this.table, this.superSub, this.xref, bold, this.italic);
  }

  /** @return a copy with the italic format */
  public MarkdownOutputOptions italic(ItalicFormat italic) {
    return new MarkdownOutputOptions(this.metadata, this.captions, this.designator, this.image, this.block, this.table, this.superSub, this.xref, this.bold, italic);
  }

  /**
   * Builds options, starting from the defaults.
   */
  public static final class Builder {

    private DesignatorStyle designator = DesignatorStyle.PLAIN;
    private ImageFormat image = ImageFormat.LINK;
    private BlockFormat block = BlockFormat.LABELED;
    private TableFormat table = TableFormat.NORMALIZED;
    private SuperSubFormat superSub = SuperSubFormat.UNICODE;
    private XrefFormat xref = XrefFormat.LINK;

    /** Creates a builder with the default options. */
    public Builder() {
    }

    /** @return this builder */
    public Builder designator(DesignatorStyle designator) {
      this.designator = designator;
      return this;
    }

    /** @return this builder */
    public Builder image(ImageFormat image) {
      this.image = image;
      return this;
    }

    /** @return this builder */
    public Builder block(BlockFormat block) {
      this.block = block;
      return this;
    }

    /** @return this builder */
    public Builder table(TableFormat table) {
      this.table = table;
      return this;
    }

    /** @return this builder */
    public Builder superSub(SuperSubFormat superSub) {
      this.superSub = superSub;
      return this;
    }

    /** @return this builder */
    public Builder xref(XrefFormat xref) {
      this.xref = xref;
      return this;
    }

    /** @return the options */
    public MarkdownOutputOptions build() {
      return new MarkdownOutputOptions(true, false, this.designator, this.image, this.block, this.table, this.superSub,
          this.xref, BoldFormat.DOUBLE_ASTERISK, ItalicFormat.ASTERISK);
    }
  }
}
