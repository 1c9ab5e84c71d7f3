package com.obvavik.base.document;

import com.obvavik.common.UnforeseenException;
import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A handler that parses a PSML content and populates a collection of fragments with their SAX event details.
 */
public class PSMLFragmentLoader extends DefaultHandler implements PSMLContentBuilder.FragmentDetailsLoader  {

  /**
   * Stores the fragments and their details loaded from the document.
   */
  private final Map<String, FragmentDetails> fragments = new HashMap<>();

  /**
   * Holds the ID of the current fragment being processed.
   */
  private @Nullable String currentFragID = null;

  /**
   * Holds the output for the current fragment being processed.
   */
  private @Nullable XMLWriter myOutput = null;

  /**
   * True while the processing is in a locator element.
   */
  private boolean inLocator = false;

  /**
   * True while the processing is in a notes element.
   */
  private boolean inNotes = false;

  /**
   * Holds the current namespaces.
   */
  private final Map<String, String> namespaces = new HashMap<>();

  /**
   * Keeps track of media-file-specific fragment elements
   */
  protected int inMediaFragment = 0;

  /** May contain the structure modified date if found */
  private @Nullable String structureModified = null;

  public PSMLFragmentLoader() {}

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    this.namespaces.put(prefix, uri);
    if (this.myOutput != null) {
      this.myOutput.setPrefixMapping(uri, prefix);
    }
  }

  @Override
  public void endPrefixMapping(String prefix) {
    this.namespaces.remove(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    // Fragments marked deleted="true" get no output, so their content and anything nested inside
    // them is never captured.
    if (PSMLContentUtils.isFragmentElement(localName) && !"true".equals(atts.getValue("deleted")) && this.inMediaFragment == 0) {
      this.currentFragID = atts.getValue("id");
      this.myOutput = newOutput();
    } else if ("locator".equals(localName) && this.inMediaFragment == 0) {
      this.inLocator = true;
      this.currentFragID = atts.getValue("fragment");
      if (this.currentFragID != null) {
        FragmentDetails details = new FragmentDetails();
        String modified = atts.getValue("modified");
        if (!Strings.isEmpty(modified)) {
          details.modified = modified;
        }
        this.fragments.put(this.currentFragID, details);
      }
    } else if (this.inLocator && "notes".equals(localName) && this.inMediaFragment == 0) {
      this.myOutput = newOutput();
      this.inNotes = true;
    } else if ("fragmentinfo".equals(localName) && this.inMediaFragment == 0) {
      String modified = atts.getValue("structure-modified");
      if (!Strings.isEmpty(modified)) {
        this.structureModified = modified;
      }
    }
    // open the element in the output
    if (this.myOutput != null) {
      try {
        this.myOutput.openElement(Strings.isEmpty(uri) ? null : uri, localName, true);
        for (int i = 0; i < atts.getLength(); i++) {
          // Inside a locator, the id attribute of note elements is dropped from the captured
          // notes.
          if (!this.inLocator || !"note".equals(localName) || !"id".equals(atts.getLocalName(i))) {
            this.myOutput.attribute(Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i), atts.getLocalName(i),
                atts.getValue(i));
          }
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open element " + localName, ex);
      }
    }
    // check if we are in a specific child of the locator.
    if (this.inLocator && !this.inNotes && "labels".equals(localName) && this.inMediaFragment == 0) {
      this.myOutput = newOutput();
    }
    // media file metadata only, ignore all child fragments until this fragment ends
    if (PSMLContentUtils.isMediaFragmentElement(localName)) {
      this.inMediaFragment++;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (this.myOutput != null) {
      try {
        this.myOutput.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to write text", ex);
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Decremented before the checks below so the closing media fragment element is handled at
    // depth zero, matching its start tag.
    if (PSMLContentUtils.isMediaFragmentElement(localName)) {
      this.inMediaFragment--;
    }
    // check we have completed the labels
    if (this.inLocator && !this.inNotes && "labels".equals(localName) && this.currentFragID != null && this.inMediaFragment == 0) {
      // myOutput is non-null here because the labels start tag created it under the same
      // conditions.
      String labels = this.myOutput.toString();
      this.myOutput = null;
      if (!labels.isEmpty()) {
        // The entry was put by the locator start tag, which only runs when currentFragID is
        // non-null.
        FragmentDetails details = this.fragments.get(this.currentFragID);
        details.labels = labels;
      }
    }
    // close the element in the output
    if (this.myOutput != null) {
      try {
        this.myOutput.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close element " + localName, ex);
      }
      // check if we have completed the fragment
      if (PSMLContentUtils.isFragmentElement(localName) && this.currentFragID != null && this.inMediaFragment == 0) {
        // A fragment may have been preceded by its locator, so existing labels, notes and modified
        // date are kept and only the content is added.
        FragmentDetails details = this.fragments.get(this.currentFragID);
        if (details == null) {
          details = new FragmentDetails();
        }
        details.xmlContent = this.myOutput.toString();
        this.fragments.put(this.currentFragID, details);
        this.myOutput = null;
        this.currentFragID = null;
      }
      // check if we have completed the notes
      else if (this.inLocator && "notes".equals(localName) && this.currentFragID != null && this.inMediaFragment == 0) {
        // The locator start tag put this entry, so it is not null here.
        FragmentDetails details = this.fragments.get(this.currentFragID);
        details.xmlNotes = this.myOutput.toString();
        this.myOutput = null;
        this.inNotes = false;
      }
    } else if ("locator".equals(localName) && this.inMediaFragment == 0) {
      this.inLocator = false;
      this.currentFragID = null;
    }
  }

  @Override
  public final @Nullable String getFragmentContent(String fragment) {
    FragmentDetails details = this.fragments.get(fragment);
    // An empty captured content is reported as null, the same as an unknown fragment.
    return details != null && details.xmlContent != null && !details.xmlContent.isEmpty() ? details.xmlContent : null;
  }

  @Override
  public final @Nullable String getLocatorContent(String fragment) {
    FragmentDetails details = this.fragments.get(fragment);

    if (details == null) return null;

    // With no labels, the notes are returned as they are, which may be null.
    if (details.labels == null) return details.xmlNotes;

    // add the labels back to the locator content
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      xml.element("labels", details.labels);
      if (details.xmlNotes != null) {
        xml.writeXML(details.xmlNotes);
      }
    } catch (IOException ex) {
      throw new UnforeseenException(ex); // XML writer won't be throwing exceptions
    }
    return xml.toString();
  }

  @Override
  public final @Nullable String getLabels(String fragment) {
    FragmentDetails details = this.fragments.get(fragment);
    if (details == null) return null;
    return details.labels;
  }

  @Override
  public final @Nullable String getModifiedDate(String fragment) {
    FragmentDetails details = this.fragments.get(fragment);
    if (details == null) return null;
    return details.modified;
  }

  @Override
  public final String getStructureModifiedDate() {
    return this.structureModified;
  }

  @Override
  public final Collection<String> getFragments() {
    // This is a live key view of the map and it changes if more content is parsed.
    return this.fragments.keySet();
  }

  /**
   * @return A new output
   */
  private XMLWriter newOutput() {
    // Each new output gets the prefixes in scope at this point, so the fragment serializes on its
    // own with the same prefixes as the source.
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.Yes);
    for (Map.Entry<String, String> ns : this.namespaces.entrySet()) {
      xml.setPrefixMapping(ns.getValue(), ns.getKey());
    }
    return xml;
  }

  /**
   * Stores the values from the locator.
   */
  private static class FragmentDetails {

    /**
     * The fragment XML content.
     */
    @Nullable String xmlContent;

    /**
     * The fragment labels.
     */
    @Nullable String labels;

    /**
     * The modified date.
     */
    @Nullable String modified;

    /**
     * The fragment notes
     */
    @Nullable String xmlNotes;

    FragmentDetails() {};
  }

}
