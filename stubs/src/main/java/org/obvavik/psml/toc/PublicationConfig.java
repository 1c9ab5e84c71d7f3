// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.toc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.process.util.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The configuration of a publication: table of contents, level adjustment and numbering.
 *
 * <p>Loaded from a {@code publication-config.xml} such as (every part optional, defaults shown):
 * <pre>{@code
 * <publication-config>
 *   <toc title-collapse="auto"/>                 <!-- auto | always | never -->
 *   <level-adjust heading="none" para="none" para-relative-to="document"/>
 *   <numbering>                                  <!-- "[n]" is the number at level n, -->
 *     <format level="2" value="[1].[2]."/>       <!-- "[n:a]" "[n:A]" "[n:i]" "[n:I]" letters or roman -->
 *   </numbering>
 * </publication-config>}</pre>
 * A level with no format is numbered like "1.2.3." from its first numbered level down.
 */
public final class PublicationConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Whether the first heading of a document is merged into the document's TOC entry. */
  public enum TocTitleCollapse {
    /** When the heading has the document's title. */
    AUTO,
    /** When the document starts with a heading. */
    ALWAYS,
    /** Never. */
    NEVER
  }

  /** Whether content levels are adjusted to the document's level in the publication. */
  public enum LevelAdjust {
    CONTENT, NONE
  }

  /** What para levels are relative to. */
  public enum LevelRelativeTo {
    DOCUMENT, HEADING
  }

  private TocTitleCollapse tocTitleCollapse = TocTitleCollapse.AUTO;

  private LevelAdjust headingLevelAdjust = LevelAdjust.NONE;

  private LevelAdjust paraLevelAdjust = LevelAdjust.NONE;

  private LevelRelativeTo paraLevelRelativeTo = LevelRelativeTo.DOCUMENT;

  private final HashMap<Integer, String> formats = new HashMap<>();

  /**
   * Creates the default configuration (used when a publication type has no config file).
   */
  public PublicationConfig() {
  }

  /**
   * Loads a configuration from its XML.
   *
   * @param in the publication-config.xml content
   * @return the configuration
   * @throws IOException if the XML cannot be read or has an unknown value
   */
  public static PublicationConfig load(InputStream in) throws IOException {
    PublicationConfig config = new PublicationConfig();
    DefaultHandler handler = new DefaultHandler() {
      @Override
      public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        try {
          switch (localName) {
            case "toc" -> config.tocTitleCollapse = value(TocTitleCollapse.class, atts.getValue("title-collapse"), config.tocTitleCollapse);
            case "level-adjust" -> {
              config.headingLevelAdjust = value(LevelAdjust.class, atts.getValue("heading"), config.headingLevelAdjust);
              config.paraLevelAdjust = value(LevelAdjust.class, atts.getValue("para"), config.paraLevelAdjust);
              config.paraLevelRelativeTo = value(LevelRelativeTo.class, atts.getValue("para-relative-to"), config.paraLevelRelativeTo);
            }
            case "format" -> config.formats.put(Integer.parseInt(atts.getValue("level")), atts.getValue("value"));
            default -> { }
          }
        } catch (IllegalArgumentException | NullPointerException ex) {
          throw new SAXException("Invalid <" + localName + "> in publication config", ex);
        }
      }
    };
    try {
      XMLUtils.reader(handler).parse(new InputSource(in));
    } catch (SAXException ex) {
      throw new IOException("Unable to load publication config: " + ex.getMessage(), ex);
    }
    return config;
  }

  private static <E extends Enum<E>> E value(Class<E> type, @Nullable String value, E fallback) {
    return value == null ? fallback : Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
  }

  /** @return how document titles and first headings are merged */
  public TocTitleCollapse getTocTitleCollapse() {
    return this.tocTitleCollapse;
  }

  /** @return how heading levels are adjusted */
  public LevelAdjust getHeadingLevelAdjust() {
    return this.headingLevelAdjust;
  }

  /** @return how para levels are adjusted */
  public LevelAdjust getParaLevelAdjust() {
    return this.paraLevelAdjust;
  }

  /** @return what para levels are relative to */
  public LevelRelativeTo getParaLevelRelativeTo() {
    return this.paraLevelRelativeTo;
  }

  /** @return the number format of the level or null */
  @Nullable String getNumberFormat(int level) {
    return this.formats.get(level);
  }
}
