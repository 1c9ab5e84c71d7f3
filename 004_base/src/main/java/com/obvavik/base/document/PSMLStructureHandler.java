/*
 * Copies the SAX events of a document structure to an XMLWriter and swaps each fragment-ref
 * element for fragment content written by the PSMLContentBuilder. Just before the first section or
 * toc element, it has the builder write document info, fragment info and metadata, once per parse.
 * The handler also acts as the builder's fragment details loader. On the first query it parses the
 * original content from the URIFetcher into a PSMLFragmentLoader and then delegates every query to
 * it. The ignore flag and the first-section flag are the only parse state shared between
 * startElement and endElement.
 */
package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Produces the new PSML content from a document structure.
 */
public final class PSMLStructureHandler extends DefaultHandler implements PSMLContentBuilder.FragmentDetailsLoader {

  private final static Logger LOGGER = LoggerFactory.getLogger(PSMLStructureHandler.class);

  /** Where to get the original content from (maybe). */
  private final URIFetcher uriFetcher;

  /** Where the new content is written to. */
  private final XMLWriter output;

  /** Used to output the new metadata */
  private final PSMLContentBuilder psmlBuilder;

  /** True if the current fragment must be ignored. */
  private boolean ignore = false;

  /** True if the first section has been encountered. */
  private boolean firstSectionGone = false;

  /** Original content fetched from URI fetcher. Loaded on first use */
  private @Nullable PSMLFragmentLoader originalFragments = null;

  /**
   * Nothing is fetched here; the URIFetcher is read only when the builder first asks for fragment
   * details.
   */
  PSMLStructureHandler(PSMLContentBuilder builder, XMLWriter xml, URIFetcher urifetcher) {
    this.output = xml;
    this.psmlBuilder = builder;
    this.uriFetcher = urifetcher;
  }

  /**
   * Mappings are only declared on the output, so prefixed names from the structure keep their
   * prefixes; prefixes are never removed, since endPrefixMapping is not overridden.
   */
  @Override
  public void startPrefixMapping(String prefix, String uri) {
    this.output.setPrefixMapping(uri, prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    // Output the document info, fragment info and metadata before the first section
    if ("section".equals(localName) || "toc".equals(localName)) {
      // The flag makes the metadata block appear once: in a structure with three sections, it is
      // written only before the first. Passing this lets the builder query the original fragments,
      // which may trigger the lazy load.
      if (!this.firstSectionGone) {
        try {
          this.psmlBuilder.documentInfo(this.output);
          this.psmlBuilder.fragmentInfo(this.output, this);
          this.psmlBuilder.metadata(this.output, this);
        } catch (IOException ex) {
          LOGGER.error("Failed to output metadata elements", ex);
          throw new SAXException("Failed to output metadata elements", ex);
        }
        this.firstSectionGone = true;
      }
    }
    // Handle fragment-refs
    if ("fragment-ref".equals(localName)) {
      String id = attributes.getValue("id");
      if (id == null) {
        LOGGER.error("Invalid fragment has no 'id' attribute");
        throw new SAXException("Invalid fragment has no 'id' attribute");
      }
      try {
        // The fragment-ref element itself is not copied; the builder writes the fragment in its
        // place, looking up its original content through this handler.
        this.psmlBuilder.fragment(id, this, true, true, this.output);
      } catch (IOException ex) {
        LOGGER.error("Failed to output content for fragment {}", id, ex);
        throw new SAXException("Failed to output content for fragment " + id, ex);
      }
      // While set, endElement skips closeElement, so the end of the fragment-ref, which was never
      // opened in the output, does not close an element the builder or the structure opened.
      this.ignore = true;
    } else {
      try {
        // The document root is written by the builder from the structure's attributes instead of
        // being copied as is.
        if ("document".equals(localName)) {
          this.psmlBuilder.document(attributes, this.output);
        } else {
          this.output.openElement(Strings.isEmpty(uri) ? null : uri, localName, true);
          for (int i = 0; i < attributes.getLength(); i++) {
            this.output.attribute(Strings.isEmpty(attributes.getURI(i)) ? null : attributes.getURI(i),
                attributes.getLocalName(i), attributes.getValue(i));
          }
        }
      } catch (IOException ex) {
        LOGGER.error("Failed to output PSML content start element {}", localName, ex);
        throw new SAXException("Failed to output PSML content start element " + localName, ex);
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (!this.ignore) {
      try {
        this.output.closeElement();
      } catch (IOException ex) {
        LOGGER.error("Failed to output PSML content end element {}", localName, ex);
        throw new SAXException("Failed to output PSML content end element " + localName, ex);
      }
    }
    // Reset only at the fragment-ref end, so end elements after it are closed again.
    if ("fragment-ref".equals(localName)) {
      this.ignore = false;
    }
  }

  /**
   * Text is copied unconditionally, whether or not a fragment-ref is being replaced.
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      this.output.writeText(ch, start, length);
    } catch (IOException ex) {
      LOGGER.error("Failed to output PSML text content", ex);
      throw new SAXException("Failed to output PSML text content", ex);
    }
  }

  @Override
  public @Nullable String getFragmentContent(String fragmentID) {
    // Each getter shares this pattern: the first call parses the original content once, and later
    // calls reuse the same loader.
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }
    return this.originalFragments.getFragmentContent(fragmentID);
  }

  @Override
  public @Nullable String getLocatorContent(String fragmentID) {
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }
    return this.originalFragments.getLocatorContent(fragmentID);
  }

  @Override
  public @Nullable String getLabels(String fragmentID) {
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }
    return this.originalFragments.getLabels(fragmentID);
  }

  @Override
  public @Nullable String getModifiedDate(String fragmentID) {
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }
    return this.originalFragments.getModifiedDate(fragmentID);
  }

  @Override
  public String getStructureModifiedDate() {
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }
    return this.originalFragments.getStructureModifiedDate();
  }

  @Override
  public Collection<String> getFragments() {
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }
    return this.originalFragments.getFragments();
  }

  /**
   * On a fetch or parse failure the error is logged and an unchecked exception is thrown, so that
   * no content is built without the original fragments.
   */
  private void loadFragmentsFromContent() {
    // A fresh loader is filled by the parse and kept only if the parse succeeds.
    PSMLFragmentLoader loader = new PSMLFragmentLoader();
    // Try-with-resources closes the fetched stream after parsing, whether it succeeds or fails.
    try (InputStream in = this.uriFetcher.getContent()) {
      XMLHelpers.parse(in, loader);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to load content from file system", ex);
      throw new IllegalStateException("Failed to load original PSML content", ex);
    } catch (IOException ex) {
      LOGGER.error("Failed to write content from file system", ex);
      throw new IllegalStateException("Failed to load original PSML content", ex);
    }
    // Assigned only after a successful parse, so after a failure the field stays null and the next
    // query tries loading again.
    this.originalFragments = loader;
  }

}
