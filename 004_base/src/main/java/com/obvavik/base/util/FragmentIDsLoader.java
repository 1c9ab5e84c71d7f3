package com.obvavik.base.util;

import com.obvavik.base.document.PSMLContentUtils;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX content handler for extracting fragment IDs from PSML (XML) files.
 */
public class FragmentIDsLoader extends DefaultHandler {

  /**
   * The fragment-ref element attribute for the ID.
   */
  private final static String ID_ATTRIBUTE = "id";

  // ---------------------------------------------------------------------------------------------

  /**
   * For storing the IDs.
   */
  private final List<String> fragmentIDs;

  /**
   * This default handler captures a list of fragment IDs.
   */
  public FragmentIDsLoader() {
    super();
    this.fragmentIDs = new ArrayList<>();
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * Receive notification of the beginning of an element.
   *
   * @see org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)
   *
   * @param uri        The Namespace URI, or the empty string if the element has no Namespace URI or
   *                   if Namespace processing is not being performed.
   * @param localName  The local name (without prefix), or the empty string if Namespace processing is
   *                   not being performed.
   * @param qName      The qualified name (with prefix), or the empty string if qualified names are not
   *                   available.
   * @param atts       The attributes attached to the element. If there are no attributes, it shall be an
   *                   empty Attributes object.
   *
   * @throws SAXException not thrown by this method.
   */
  @Override
  public void startElement(String uri, @Nullable String localName, String qName, Attributes atts) throws SAXException {
    // Without namespace processing localName is empty, so qName is used instead.
    String element = localName != null && !localName.isEmpty() ? localName : qName;

    // Matching "fragment-ref" ignores case; other fragment elements are recognised by
    // PSMLContentUtils.
    if ("fragment-ref".equalsIgnoreCase(element) || PSMLContentUtils.isFragmentElement(element)) {
      String id = atts.getValue(ID_ATTRIBUTE);
      // Elements without an id are skipped, and duplicate ids are kept in document order.
      if (id != null) this.fragmentIDs.add(id);
    }
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * Returns the list of extracted fragment IDs.
   *
   * @return the extracted IDs.
   */
  public List<String> getFragmentIDs() {
    // The live list is returned, and it keeps growing if the handler is reused for another parse.
    return this.fragmentIDs;
  }

}
