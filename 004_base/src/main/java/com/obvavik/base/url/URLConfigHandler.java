package com.obvavik.base.url;

import com.obvavik.base.label.LabelInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads <code>url-config.xml</code> files into a {@link URLConfig}.
 *
 * <p>Several files can be parsed with the same handler: each top-level element of the root
 * replaces the element of the same name read before, and new ones are added.
 */
public final class URLConfigHandler extends DefaultHandler {

  private final String template;

  private final @Nullable String type;

  private final List<LabelInfo> labels;

  private final Map<String, String> sections = new LinkedHashMap<>();

  /** Whether a configuration root was found. */
  private boolean found = false;

  private int depth = 0;

  private @Nullable String section = null;

  private final StringBuilder xml = new StringBuilder();

  /** Whether the last start tag is still open (no content yet). */
  private boolean open = false;

  /**
   * @param template the name of the template of the group
   * @param type     the URL type, <code>null</code> for the default one
   * @param labels   the URL labels of the project
   */
  public URLConfigHandler(String template, @Nullable String type, @Nullable List<LabelInfo> labels) {
    this.template = template;
    this.type = type;
    this.labels = labels == null ? List.of() : List.copyOf(labels);
  }

  /**
   * Starts a new file; what was read from earlier files is kept.
   */
  @Override
  public void startDocument() {
    this.depth = 0;
    this.section = null;
    this.xml.setLength(0);
    this.open = false;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    String name = localName.isEmpty() ? qName : localName;
    this.depth++;
    if (this.depth == 1) {
      this.found = true;
      return;
    }
    if (this.depth == 2) {
      this.section = name;
      this.xml.setLength(0);
    }
    closeStartTag();
    this.xml.append('<').append(name);
    for (int i = 0; i < atts.getLength(); i++) {
      String att = atts.getLocalName(i).isEmpty() ? atts.getQName(i) : atts.getLocalName(i);
      this.xml.append(' ').append(att).append("=\"").append(escape(atts.getValue(i)).replace("\"", "&quot;")).append('"');
    }
    this.open = true;
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    if (this.depth >= 2) {
      if (this.open) {
        this.xml.append("/>");
        this.open = false;
      } else {
        this.xml.append("</").append(localName.isEmpty() ? qName : localName).append('>');
      }
      if (this.depth == 2 && this.section != null) {
        this.sections.put(this.section, this.xml.toString());
        this.section = null;
      }
    }
    this.depth--;
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    if (this.depth < 2) return;
    closeStartTag();
    this.xml.append(escape(new String(ch, start, length)));
  }

  /**
   * @return the configuration read so far; <code>null</code> if no file had a configuration
   */
  public @Nullable URLConfig getConfig() {
    if (!this.found) return null;
    return new URLConfig(this.template, this.type, this.labels, new LinkedHashMap<>(this.sections));
  }

  private void closeStartTag() {
    if (this.open) {
      this.xml.append('>');
      this.open = false;
    }
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

}
