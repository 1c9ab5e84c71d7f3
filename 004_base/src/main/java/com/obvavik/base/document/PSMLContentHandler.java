package com.obvavik.base.document;

import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.util.ArrayDeque;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The {@code PSMLContentHandler} used for processing PSML content.
 *
 */
public final class PSMLContentHandler extends PSMLFragmentLoader {
  /**
   * Slf4J Logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLContentHandler.class);

  /**
   * Output
   */
  private XMLWriter output;

  /**
   * Temporary XML output
   */
  private XMLWriter temporaryXML;

  /**
   * Current ID fragment being processed
   */
  private @Nullable String currentFragmentID = null;

  /**
   * The PSMLContentBuilder used to output the fragment content
   */
  private final PSMLContentBuilder psmlBuilder;

  /**
   * The fragment to generate the content for
   */
  private @Nullable String fragment = null;

  /**
   * whether content should be ignored or not
   */
  private boolean ignore = false;

  /**
   * Whether the fragment being processed is deleted
   */
  private boolean deleted = false;

  /**
   * Flag used to determine whether the fist section was already found
   */
  private boolean firstSectionGone = false;

  /**
   * List of elements
   */
  private ArrayDeque<String> elements = new ArrayDeque<>();

  /**
   *
   * @param builder the PSML Content Builder
   * @param xml      the XMLWriter to stream the content to
   */
  PSMLContentHandler(PSMLContentBuilder builder, XMLWriter xml) {
    this.output = xml;
    this.psmlBuilder = builder;
  }


  public void setFragment(String frag) {
    this.fragment = frag;
    // Setting a fragment makes the handler skip content until that fragment is found.
    this.ignore = this.fragment != null;
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {

    super.startPrefixMapping(prefix, uri);
  }

  @Override
  public void endPrefixMapping(String prefix) {
    super.endPrefixMapping(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    super.startElement(uri, localName, qName, attributes);

    boolean isSection = "section".equals(localName);

    // Info and metadata blocks are always left out here because endDocument writes them; sections
    // and toc are left out too when only one fragment is wanted.
    if ("documentinfo".equals(localName) || "fragmentinfo".equals(localName) ||
         "metadata".equals(localName) || (isSection || "toc".equals(localName)) && this.fragment != null) {
      this.ignore = true;
    } else {
      if ((isSection || "toc".equals(localName)) && !this.firstSectionGone && this.fragment == null) {
        this.firstSectionGone = true;
        this.temporaryXML = new XMLStringWriter(XML.NamespaceAware.Yes);
      } else if (PSMLContentUtils.isFragmentElement(localName)) {
        // A fragment element's own markup and body are never copied; the builder writes the whole
        // fragment when the element closes. Outside single fragment mode, nested fragment elements
        // inside an ignored area change no state.
        if (!this.ignore || (this.fragment != null && this.currentFragmentID == null)) {
          this.ignore = true;
          this.deleted = "true".equals(attributes.getValue("deleted"));
          this.currentFragmentID = attributes.getValue("id");
          if (this.currentFragmentID == null) {
            LOGGER.error("Invalid fragment has no 'id' attribute");
            // Without an id the fragment cannot be written, so parsing stops.
            throw new SAXException("Invalid fragment has no 'id' attribute");
          }
        }
      }
    }

    if (!this.ignore) {
      try {
        if ("document".equals(localName))
          this.psmlBuilder.document(attributes, currentOutput());
        else {
          currentOutput().openElement(Strings.isEmpty(uri) ? null : uri, localName, true);
          for (int i = 0; i < attributes.getLength(); i++) {
            currentOutput().attribute(Strings.isEmpty(attributes.getURI(i)) ? null : attributes.getURI(i), attributes.getLocalName(i), attributes.getValue(i));
          }
        }
      } catch (IOException ex) {
        LOGGER.error("Failed to output PSML content start element {}", localName, ex);
        throw new SAXException("Failed to output PSML content start element " + localName, ex);
      }
    }

    this.elements.push(localName);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Popped before the check below so that peek returns the parent of the closing element.
    this.elements.pop();
    super.endElement(uri, localName, qName);
    if (!this.ignore && !"document".equals(localName)) {
      try {
        currentOutput().closeElement();
      } catch (IOException ex) {
        LOGGER.error("Failed to output PSML content end element {}", localName, ex);
        throw new SAXException("Failed to output PSML content end element " + localName, ex);
      }
    }

    if (PSMLContentUtils.isFragmentElement(localName)) {
      if (this.currentFragmentID != null) {
        // Deleted fragments, and those other than the one requested, are dropped without output.
        if ((this.fragment == null || this.currentFragmentID.equals(this.fragment)) && !this.deleted) {
          try {
            this.psmlBuilder.fragment(this.currentFragmentID, this, true, false, currentOutput());
          } catch (IOException ex) {
            LOGGER.error("Failed to output fragment {}", this.currentFragmentID, ex);
            throw new SAXException("Failed to output fragment " + this.currentFragmentID, ex);
          }
        }
        this.currentFragmentID = null;
        this.ignore = false;
      }
    }

    if ("documentinfo".equals(localName) || "fragmentinfo".equals(localName)
      || ("metadata".equals(localName) && "document".equals(this.elements.peek()))) {
      this.ignore = false;
    } else if (this.fragment != null && PSMLContentUtils.isFragmentElement(localName)) {
      // In single fragment mode skipping resumes after each fragment, so only the requested one is
      // written.
      this.ignore = true;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    super.characters(ch, start, length);
    if (!this.ignore) {
      try {
        currentOutput().writeText(ch, start, length);
      } catch (IOException ex) {
        LOGGER.error("Failed to output text content", ex);
        throw new SAXException("Failed to output text content", ex);
      }
    }
  }

  @Override
  public void endDocument() throws SAXException {
    try {
      this.psmlBuilder.documentInfo(this.output);
      this.psmlBuilder.fragmentInfo(this.output, this);
      this.psmlBuilder.metadata(this.output, this);
      // Outside single fragment mode, a document with no section or toc has no buffered body and is rejected.
      if (this.temporaryXML == null && this.fragment == null) {
        throw new SAXException("PSML document is not valid for URI ID: " + this.psmlBuilder.getURI().getId());
      }
      if (this.temporaryXML != null) {
        this.output.writeXML(this.temporaryXML.toString());
      }
      // Closes the document element, whose closing tag endElement deliberately never writes.
      this.output.closeElement();
    } catch (IOException ex) {
      LOGGER.error("Failed to output entire content", ex);
      throw new SAXException("Failed to output entire content", ex);
    }
  }

  private XMLWriter currentOutput() {
    return this.temporaryXML == null ? this.output : this.temporaryXML;
  }
}
