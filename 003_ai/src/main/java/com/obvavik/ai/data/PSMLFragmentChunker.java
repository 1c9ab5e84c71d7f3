/*
 * Loads a PSML document and turns each fragment, xref fragment or properties fragment found under
 * its sections into one FragmentChunk of Markdown text. process drives the walk over sections and
 * fragments, while fromFragment does the conversion and can also be called on its own. Fragments
 * whose text is empty after trimming are dropped, and every chunk gets sequence 0, so each kept
 * fragment yields exactly one chunk.
 */
package com.obvavik.ai.data;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.psml.PSML;
import org.obvavik.psml.md.MarkdownOutputOptions;
import org.obvavik.psml.md.MarkdownSerializer;
import org.obvavik.psml.model.PSMLElement;

/**
 * Extracts chunks from PSML files for vectorization. Fragment chunking
 * does not split content further.
 *
 */
@SuppressWarnings("SpellCheckingInspection")
public final class PSMLFragmentChunker {

  /**
   * Markdown conversion options.
   */
  private static final MarkdownOutputOptions MARKDOWN_OUTPUT_OPTIONS = new MarkdownOutputOptions.Builder()
      .designator(MarkdownOutputOptions.DesignatorStyle.PLAIN)
      .image(MarkdownOutputOptions.ImageFormat.NONE)
      .block(MarkdownOutputOptions.BlockFormat.LABELED)
      .table(MarkdownOutputOptions.TableFormat.NORMALIZED)
      .superSub(MarkdownOutputOptions.SuperSubFormat.UNICODE)
      .xref(MarkdownOutputOptions.XrefFormat.TEXT)
      .build()
      .bold(MarkdownOutputOptions.BoldFormat.IGNORE)
      .italic(MarkdownOutputOptions.ItalicFormat.IGNORE);

  /**
   * Create a new instance.
   */
  public PSMLFragmentChunker() {
    super();
  }

  /**
   * Create chunks for all fragments in the given reader.
   *
   * @param r fragments to chunk
   * @return list of chunks
   *
   * @throws IOException if an I/O error occurs
   */
  public List<FragmentChunk> process(Reader r) throws IOException {
    // The whole reader is parsed before any chunk is built, and only the SECTION elements returned
    // by getChildElements on the loaded root are visited.
    PSMLElement document = PSML.load(r);
    List<FragmentChunk> chunks = new ArrayList<>();
    List<PSMLElement> sections = document.getChildElements(PSMLElement.Name.SECTION);
    for (PSMLElement section : sections) {
      List<PSMLElement> fragments = section.getChildElements(
          PSMLElement.Name.FRAGMENT,
          PSMLElement.Name.XREF_FRAGMENT,
          PSMLElement.Name.PROPERTIES_FRAGMENT);
      for (PSMLElement fragment : fragments) {
        FragmentChunk chunk = fromFragment(fragment);
        // fromFragment trims its text, so whitespace-only fragments are skipped too; for example,
        // an xref fragment with no blockxref children gives "" and is left out.
        if (!chunk.text().isEmpty()) {
          chunks.add(chunk);
        }
      }
    }
    return chunks;
  }

  /**
   * Each call builds its own serializer but shares the static options. Any IOException from
   * serialization is rethrown as UncheckedIOException, so callers see no checked exception.
   */
  public static FragmentChunk fromFragment(PSMLElement fragment) {
    try {
      String id = fragment.getAttribute("id");
      // The assert only runs when assertions are enabled; otherwise a missing id reaches the
      // FragmentChunk constructor, whose requireNonNull throws NullPointerException.
      assert id != null;
      MarkdownSerializer serializer = new MarkdownSerializer();
      serializer.setOptions(MARKDOWN_OUTPUT_OPTIONS);
      StringBuilder out = new StringBuilder();
      // Xref fragments become a Markdown bullet list with one "- " line per blockxref; for
      // example, two xrefs serialized as A and B give "- A\n- B\n", which is trimmed to "- A\n-
      // B".
      if (fragment.isElement(PSMLElement.Name.XREF_FRAGMENT)) {
        List<PSMLElement> xrefs = fragment.getChildElements(PSMLElement.Name.BLOCKXREF);
        for (PSMLElement xref : xrefs) {
          out.append("- ");
          serializer.serialize(xref, out);
          out.append("\n");
        }
      } else {
        serializer.serialize(fragment, out);
      }
      // Trimming drops the trailing newline of an xref list, and sequence 0 lies inside the 0 to
      // 255 range the record accepts.
      return new FragmentChunk(id, out.toString().trim(), 0);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

}
