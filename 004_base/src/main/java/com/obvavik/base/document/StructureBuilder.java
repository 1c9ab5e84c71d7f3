/*
 * Builds a compact XML outline of a PSML document as a SAX parser streams through it, writing the
 * document, toc, section and section-title elements to an internal string writer and reducing each
 * fragment to an empty fragment-ref that holds its ID. Callers may first supply the previous
 * outline and the fragment IDs already known. A section marked overwrite="false" is then copied
 * unchanged from the previous outline, and a fragment ID that differs from a known one only in
 * letter case is rewritten to the known spelling and logged as a rename. Content inside compare,
 * compareto and media fragments never reaches the outline.
 */
package com.obvavik.base.document;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.util.Pair;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class manages the extraction of the structure, along with the fragment IDs.
 */
public class StructureBuilder extends DefaultHandler {

  /**
   * Captures the id value of a section start tag; since dot does not match line breaks, the id
   * must appear on the same line as "<section ".
   */
  private static final Pattern SECTION_PATTERN = Pattern.compile("<section .*?id=\"([^\"]+)\"", Pattern.MULTILINE);

  /**
   * Accumulates the outline; it is not namespace-aware, so elements are written by plain name.
   */
  private final XMLWriter structureXML = new XMLStringWriter(XML.NamespaceAware.No);
  /**
   * True only from the start of a title directly inside a section until the next element event, so
   * characters() copies just that title's text.
   */
  private boolean outputContentToStructure = false;
  /**
   * Set by a compare or compareto start and cleared by its end; while it is set, every other event
   * is dropped without touching the element stack.
   */
  protected boolean inCompare = false;
  /**
   * True while a section copied from the old outline stands in for the new one; every event is
   * ignored until the next section end tag clears it.
   */
  protected boolean inPreviousSection = false;
  /**
   * Nesting depth of media fragment elements; any value above zero suppresses outline output and
   * fragment processing.
   */
  protected int inMediaFragment = 0;
  /**
   * Prefix-to-URI mappings in scope, added and removed as the parser reports them.
   */
  private final Map<String, String> namespaces = new HashMap<String, String>();
  /**
   * Maps a lower-cased fragment ID to its known spelling, so "Intro" and "intro" collide on
   * lookup.
   */
  private final Map<String,String> fragmentIDs = new HashMap<String,String>();
  /**
   * Pairs of (ID as found in the document, known spelling written instead), in document order; the
   * same pair can appear more than once.
   */
  private final List<Pair<String, String>> renamedFragmentIDs = new ArrayList<Pair<String, String>>();
  /**
   * Names of the open elements, used to find a title's parent; elements skipped inside compare
   * blocks or copied sections are never pushed, and endElement skips their pops to match.
   */
  private Stack<String> elements = new Stack<String>();
  /**
   * Previous outline XML; while null, no section is ever reused.
   */
  private @Nullable String oldStructure = null;
  /**
   * Section id mapped to its old XML snippet, built on the first lookup and then kept.
   */
  private @Nullable Map<String, String> oldSections = null;

  public StructureBuilder() {
  }

  /**
   * Must be called before parsing for overwrite="false" sections to reuse their old markup.
   */
  public void setOldStructure(@Nullable String xml) {
    this.oldStructure = xml;
  }

  /**
   * A later call with the same ID in another case replaces the stored spelling.
   */
  public void addExistingFragmentID(String fragmentID) {
    this.fragmentIDs.put(fragmentID.toLowerCase(), fragmentID);
  }

  /**
   * Complete only after the document end tag has closed the root element.
   */
  public String getStructureXML() {
    return this.structureXML.toString();
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    this.namespaces.put(prefix, uri);
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    this.namespaces.remove(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException {
    // Uses the local name when the parser is namespace-aware, else the qualified name.
    String element = localName == null || localName.isEmpty() ? qName : localName;

    // See if we can match this against the previous structure if it's a section
    boolean isSection = "section".equals(element);
    // Reuse needs an old outline, a section opting out of overwriting, and no enclosing media
    // fragment; if no old snippet has that id, processing falls through and the section is built
    // from the new content.
    if (isSection && "false".equals(atts.getValue("overwrite")) && this.oldStructure != null && this.inMediaFragment == 0) {
      @Nullable String oldSection = findOldSection(atts.getValue("id"));
      if (oldSection != null) {
        try {
          this.structureXML.writeXML(oldSection);
          this.inPreviousSection = true;
        } catch (IOException ex) {
          throw new SAXException("Failed to output previous structure element section: " + ex.getMessage(), ex);
        }
        // Returning before the push keeps the stack in step with endElement, which also returns
        // early while inPreviousSection is set.
        return;
      }
    } else if (this.inPreviousSection) {
      // easiest to just ignore the rest
      return;
    }

    // What we might need ...
    String dad = this.elements.isEmpty() ? null : this.elements.peek();

    boolean isFragment = PSMLContentUtils.isFragmentElement(element);

    if ("compareto".equals(element) || "compare".equals(element)) {
      this.inCompare = true;
    }

    // The compare element itself returns here before being pushed, and endElement returns before
    // popping it, so the stack stays balanced.
    if (this.inCompare) {
      // skip
      return;
    }

    // Process fragment
    if (isFragment && !"true".equals(atts.getValue("deleted")) && this.inMediaFragment == 0) {
      // Fragments without an id, deleted ones and those inside media fragments produce no
      // fragment-ref.
      String id = atts.getValue("id");
      if (id != null) {
        try {
          // Example: with "Intro" registered, a fragment id="intro" finds "Intro", logs ("intro",
          // "Intro") and writes fragment-ref id="Intro"; an exact match or unknown ID is written
          // unchanged and is not added to the map.
          String existing = this.fragmentIDs.get(id.toLowerCase());
          if (existing != null && !existing.equals(id)) {
            this.renamedFragmentIDs.add(new Pair<String, String>(id, existing));
            id = existing;
          }
          this.structureXML.openElement("fragment-ref"); // we could copy some attributes...
          this.structureXML.attribute("id", id);
          this.structureXML.closeElement();
        } catch (IOException ex) {
          throw new SAXException("Failed to write structure fragment " + id + ": " + ex.getMessage(), ex);
        }
      }
    }

    // Recomputed for every element that gets this far, so any child element of a title stops text
    // capture.
    this.outputContentToStructure = "title".equals(element) && "section".equals(dad) && this.inMediaFragment == 0;

    // Process structure
    boolean isDocument = "document".equals(element);
    if ((isDocument || isSection
        || ("title".equals(element) && "section".equals(dad))
        || "toc".equals(element)) && this.inMediaFragment == 0) {
      try {
        this.structureXML.openElement(element);

        // meta information
        if (isDocument) {
          String editable = atts.getValue("edit");
          if (editable != null) {
            this.structureXML.attribute("edit", editable);
          }
          String lockstructure = atts.getValue("lockstructure");
          if (lockstructure != null) {
            this.structureXML.attribute("lockstructure", lockstructure);
          }
        } else {
          for (int i = 0; i < atts.getLength(); i++) {
            this.structureXML.attribute(atts.getLocalName(i), atts.getValue(i));
          }
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open structure element " + element + ": " + ex.getMessage(), ex);
      }
    }
    // The depth rises after the element's own output, so a media fragment's start tag is still
    // tested above; each nested one adds one.
    if (PSMLContentUtils.isMediaFragmentElement(element)) {
      this.inMediaFragment++;
    }
    this.elements.push(element);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    String element = localName == null || localName.isEmpty() ? qName : localName;

    // The first section end closes the copied block; nothing was pushed inside it, so no pop is
    // made.
    if (this.inPreviousSection) {
      if ("section".equals(element)) {
        this.inPreviousSection = false;
      }
      return;
    }

    if ("compareto".equals(element) || "compare".equals(element)) {
      this.inCompare = false;
      // Returns before the pop because the compare start tag was never pushed.
      return;
    }

    if (this.inCompare) {
      // skip
      return;
    }

    // Decrement and pop come before the depth check, so a media fragment's own end tag keeps the
    // stack balanced and falls through once the depth is back to zero.
    if (PSMLContentUtils.isMediaFragmentElement(element)) {
      this.inMediaFragment--;
    }
    this.elements.pop();

    if (this.inMediaFragment > 0) return;

    // The parent is read after the pop, so for a title it is the enclosing section, the same test
    // as made at its start.
    String dad = this.elements.isEmpty() ? null : this.elements.peek();
    this.outputContentToStructure = false;

    if ("document".equals(element)
        || "section".equals(element)
        || ("title".equals(element) && "section".equals(dad))
        || "toc".equals(element)) {
      try {
        this.structureXML.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close structure element " + element + ": " + ex.getMessage(), ex);
      }
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Parsers may split text across several calls; each piece is appended as it arrives.
    if (this.outputContentToStructure) {
      try {
        this.structureXML.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to output structure content: " + ex.getMessage(), ex);
      }
    }
  }

  public List<Pair<String, String>>getRenamedFragmentIDs() {
    return this.renamedFragmentIDs;
  }

  public Map<String, String> getFragmentIDs() {
    return this.fragmentIDs;
  }

  /**
   * Returns null when the id is missing, no old outline is set, or no old section has that id.
   */
  private @Nullable String findOldSection(@Nullable String id) {
    if (id == null || this.oldStructure == null) return null;
    if (this.oldSections == null) {
      findOldSections();
    }
    return this.oldSections.get(id);
  }

  private void findOldSections() {
    this.oldSections = new HashMap<>();
    if (this.oldStructure == null) return;  // just in case
    String[] sectionsFromOldStructure = this.oldStructure.split("<section ");
    for (String oldSection : sectionsFromOldStructure) {
      // Splitting removes the delimiter, so it is put back before matching.
      String sect = "<section " + oldSection;
      Matcher matcher = SECTION_PATTERN.matcher(sect);
      if (matcher.find()) {
        if (!sect.endsWith("</section>")) {
          // may need to trim section in case we have another one from external transclusion
          int end = sect.indexOf("</section>");
          if (end > -1) {
            // 10 is the length of "</section>", so the closing tag is kept and anything after it
            // is cut off.
            sect = sect.substring(0, end+10);
          } else {
            // may be self-closing
            int firstSlash = sect.indexOf('>');
            if (firstSlash != -1 && sect.charAt(firstSlash - 1) == '/') {
              sect = sect.substring(0, firstSlash + 1);
            }
          }
        }
        // A later piece with the same id overwrites the earlier one.
        this.oldSections.put(matcher.group(1), sect);
      }
    }
  }

}
