/*
 * Loads help articles stored as PSML files under the application context's weborganic/help folder.
 * It converts them to Markdown using fixed output options.
 */
package com.obvavik.ai.util;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.obvavik.psml.PSML;
import org.obvavik.psml.md.MarkdownOutputOptions;
import org.obvavik.psml.md.MarkdownSerializer;
import org.obvavik.psml.model.PSMLElement;

public class Help {

  private final static MarkdownOutputOptions MARKDOWN_OUTPUT_OPTIONS = new MarkdownOutputOptions.Builder()
      .designator(MarkdownOutputOptions.DesignatorStyle.PLAIN)
      .image(MarkdownOutputOptions.ImageFormat.NONE)
      .block(MarkdownOutputOptions.BlockFormat.LABELED)
      .table(MarkdownOutputOptions.TableFormat.NORMALIZED)
      .superSub(MarkdownOutputOptions.SuperSubFormat.UNICODE)
      .xref(MarkdownOutputOptions.XrefFormat.TEXT).build()
      .bold(MarkdownOutputOptions.BoldFormat.DOUBLE_ASTERISK)
      .italic(MarkdownOutputOptions.ItalicFormat.ASTERISK);

  private Help() {
  }

  public static Path getHelpRoot() {
    return new File(Settings.getContextPath(), "weborganic/help").toPath();
  }

  public static String loadArticleAsMarkdown(String path) throws IOException {
    // Load the article
    Path p = getHelpRoot().resolve(Path.of(path));
    // The reader decodes the file as UTF-8 and is closed by try-with-resources even if parsing
    // fails. Any IOException reaches the caller, where DocumentRetriever logs it and skips that
    // article.
    try (Reader r = Files.newBufferedReader(p)) {

      PSMLElement document = PSML.load(r);

      MarkdownSerializer serializer = new MarkdownSerializer();
      serializer.setOptions(MARKDOWN_OUTPUT_OPTIONS);
      StringBuilder out = new StringBuilder();
      serializer.serialize(document, out);

      // Trimming drops leading and trailing whitespace from the serialized Markdown.
      return out.toString().trim();
    }
  }

}
