/*
 * Extracts attributes from a PSML document by SAX parsing: document type and level, publication
 * and URI details, labels, description, whether metadata is present, and each metadata property
 * with its values. The callbacks share flags for being inside documentinfo, uri, metadata or a
 * property, and they share a text buffer. startElement reads element attributes and opens the
 * buffer where text is wanted, characters fills it, and endElement stores the text, clears flags
 * and files finished properties.
 */
package com.obvavik.base.inspect;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.base.util.XMLHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the documentinfo and metadata elements from a PSML file.
 *
 */
public class PSMLFileInspector extends DefaultHandler implements FileInspector {

  /**
   * The PSML metadata already extracted.
   */
  private final Map<FileAttribute, String> psmlAttributes = new EnumMap<>(FileAttribute.class);

  /**
   * For property elements.
   */
  private final List<PSMLProperty> metadataProperties = new ArrayList<>();

  /**
   * Whether the current element is in documentinfo
   */
  private boolean inDocumentinfo = false;

  /**
   * Whether the current element is in the documentinfo uri
   */
  private boolean inURI = false;

  /**
   * Whether the current element is in metadata
   */
  private boolean inMetadata = false;

  /**
   * For property elements.
   */
  private @Nullable PSMLProperty currentProperty = null;

  /**
   * To store the text values.
   */
  private @Nullable StringBuilder text = null;

  /**
   * Parsing goes into a new handler, so its flags and buffer start clear. A FoundationException is
   * logged and the attributes set before it are returned, while an IOException from opening the
   * file propagates.
   */
  @Override
  public Map<FileAttribute, String> inspect(File file) throws IOException {
    PSMLFileInspector inspector = new PSMLFileInspector();
    try (InputStream in = FileUtils.openInputStream(file)) {
      XMLHelpers.parse(in, inspector);
    } catch (FoundationException ex) {
      FileInspection.LOGGER.warn("Failed to load metadata from PSML file: {}", file.getName(), ex);
    }
    return inspector.psmlAttributes;
  }

  public static Map<FileAttribute, String> inspect(final InputStream in) throws IOException {
    PSMLFileInspector inspector = new PSMLFileInspector();
    // The caller's stream is wrapped in try-with-resources, so it is closed once parsing ends,
    // whether or not parsing succeeded.
    try (InputStream stream = in) {
      XMLHelpers.parse(in, inspector);
    } catch (FoundationException ex) {
      FileInspection.LOGGER.warn("Failed to load metadata from PSML stream", ex);
    }
    return inspector.psmlAttributes;
  }

  /**
   * @return the metadata properties
   */
  public List<PSMLProperty> getMetadataProperties() {
    return this.metadataProperties;
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text is buffered only while a StringBuilder is open, which startElement creates for a
    // property value or for any other element inside uri.
    if (this.text != null)
      this.text.append(ch, start, length);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    if ("document".equals(localName)) {

      // get the file type
      setAttribute(FileAttribute.PSML_LEVEL, attributes.getValue("level"));

      // document category
      String doctype = attributes.getValue("type");
      // A missing or "default" type yields BEHAVIOR "psml--", while type="references" yields
      // "psml-references-" and also sets DOCUMENT_TYPE.
      if (doctype != null && !"default".equalsIgnoreCase(doctype)) {
        setAttribute(FileAttribute.DOCUMENT_TYPE, doctype);
      } else {
        doctype = ""; // default document type
      }

      // set default behaviour by document type
      setAttribute(FileAttribute.BEHAVIOR, "psml-" + doctype + "-");

    } else if ("documentinfo".equals(localName)) {
      this.inDocumentinfo = true;
    } else if ("metadata".equals(localName)) {
      setAttribute(FileAttribute.HAS_METADATA, "true");
      this.inMetadata = true;
    } else if (this.inMetadata && "property".equals(localName)) {
      // A property without a name is skipped, so currentProperty is not set and its children are
      // not collected.
      String name = attributes.getValue("name");
      if (name != null) {
        PSMLProperty property = new PSMLProperty(name, attributes.getValue("title"));
        this.currentProperty = property;
        String value = attributes.getValue("value");
        if (value != null)
          property.values.add(value);
      }
    } else if (this.currentProperty != null) {
      // Each value element opens a fresh buffer. An xref or link records its uriid and switches
      // the property type, and the last such child decides how print names the values.
      if ("value".equals(localName)) {
        this.text = new StringBuilder();
      } else if ("xref".equals(localName)) {
        this.currentProperty.type = PropertyType.XREF;
        this.currentProperty.values.add(attributes.getValue("uriid"));
      } else if ("link".equals(localName)) {
        this.currentProperty.type = PropertyType.LINK;
        this.currentProperty.values.add(attributes.getValue("uriid"));
      }
    } else if (this.inDocumentinfo && "publication".equals(localName)) {

      // publication info
      setAttribute(FileAttribute.PUBLICATION_ID,   attributes.getValue("id"));
      setAttribute(FileAttribute.PUBLICATION_TYPE, attributes.getValue("type"));

    } else if (this.inDocumentinfo && "uri".equals(localName)) {

      // document title
      setAttribute(FileAttribute.TITLE,       attributes.getValue("title"));
      setAttribute(FileAttribute.TYPE,        attributes.getValue("mediatype"));
      setAttribute(FileAttribute.DOCUMENT_ID, attributes.getValue("docid"));

      String doctype = attributes.getValue("documenttype");
      if (!this.psmlAttributes.containsKey(FileAttribute.DOCUMENT_TYPE) && doctype != null) {
        setAttribute(FileAttribute.DOCUMENT_TYPE, doctype);
      }

      // set default behaviour by document type
      if (!this.psmlAttributes.containsKey(FileAttribute.BEHAVIOR) || "psml--".equals(this.psmlAttributes.get(FileAttribute.BEHAVIOR))) {
        // BEHAVIOR from the document element is replaced only when it is the default "psml--". For
        // example, a default document type with documenttype="xyz" gives "psml-xyz-".
        setAttribute(FileAttribute.BEHAVIOR, "psml-" +
            (doctype == null || "default".equalsIgnoreCase(doctype)? "" : doctype) + "-");
      }

      String path = attributes.getValue("decodedpath");
      // inURI is set before the external checks, so the early returns below still let labels and
      // description inside uri be collected.
      this.inURI = true;

      if (path != null) {

        // if it links to external URL
        if ("true".equals(attributes.getValue("external"))) {

          // get decoded path and host
          String scheme = attributes.getValue("scheme");
          String host   = attributes.getValue("host");
          String port   = attributes.getValue("port");
          if (port == null) {
            if ("http".equals(scheme))
              port = "80";
            if ("https".equals(scheme))
              port = "443";
          }

          if (scheme == null || host == null || port == null)
            return;

          try {
            // The port is only checked to parse as a base-10 integer. A value such as "8x" skips
            // the URL, FOLDER, SIZE and url behavior.
            Integer.parseInt(port, 10);
          } catch (NumberFormatException ex) {
            return;
          }

          // The link to the original external source
          setAttribute(FileAttribute.URL, scheme + "://" + host + ":" + port + path);

          // folder of the external resource
          setAttribute(FileAttribute.FOLDER, attributes.getValue("folder"));

          // size of the external resource
          setAttribute(FileAttribute.SIZE, attributes.getValue("size"));

          // behaviour by URL type
          String urltype = attributes.getValue("urltype");
          setAttribute(FileAttribute.BEHAVIOR, "url-"+(urltype == null ? "default" : urltype)+"-");

        } else {

          // collect filename and extension
          String[] filename = URIRule.getFilename(path);
          setAttribute(FileAttribute.FILENAME, filename[0]);
          if (!filename[1].isEmpty()) {
            setAttribute(FileAttribute.EXTENSION, filename[1]);
          }
        }
      }
    } else if (this.inURI) {
      // Any other element inside uri, such as labels or description, restarts the buffer, so only
      // the text after the most recent such start is kept.
      this.text = new StringBuilder();
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if ("documentinfo".equals(localName)) {
      this.inDocumentinfo = false;
    } else if ("metadata".equals(localName)) {
      this.inMetadata = false;
    } else if (this.inDocumentinfo && "uri".equals(localName)) {

      this.inURI = false;

    } else if (this.inURI && "labels".equals(localName)) {

      // store the content
      String labels = this.text.toString().trim().replaceAll("^,|,$", "");
      // The buffer exists because the labels start tag went through the inURI branch. After
      // trimming, one leading and one trailing comma are removed, so " ,a,b, " becomes "a,b".
      setAttribute(FileAttribute.LABELS, labels);
      this.text = null;

    } else if (this.inURI && "description".equals(localName)) {

      // description of the content
      setAttribute(FileAttribute.DESCRIPTION, this.text.toString());
      // The description is stored untrimmed, and the buffer is closed so later text is ignored.
      this.text = null;

    } else if (this.currentProperty != null && "property".equals(localName)) {
      // A finished property is filed in document order and then cleared, so later value, xref or
      // link elements outside a property are ignored.
      this.metadataProperties.add(this.currentProperty);
      this.currentProperty = null;
    } else if (this.currentProperty != null) {
      // Empty value elements add nothing, and the buffer is dropped at the end of every child of a
      // property.
      if ("value".equals(localName) && this.text != null && this.text.length() > 0) {
        this.currentProperty.values.add(this.text.toString());
      }
      this.text = null;
    }
  }

  /**
   * Later calls overwrite earlier values for the same key, which the uri and external branches
   * rely on to refine BEHAVIOR.
   */
  private void setAttribute(FileAttribute key, @Nullable String value) {
    if (value != null && !value.isEmpty())
      this.psmlAttributes.put(key, value);
  }

  private enum PropertyType {
    XREF, LINK, TEXT;
  }

  /**
   * Represents a property in the PSML metadata.
   */
  public static class PSMLProperty implements UniversallyPrintable {

    private final String name;
    private final String title;

    /**
     * Holds values in the order they appear, taken from the value attribute, value elements and
     * the uriid of xref or link children.
     */
    private final List<String> values = new ArrayList<>();
    private PropertyType type = PropertyType.TEXT;

    /**
     * Create property metadata with the provided name and title
     * @param name  Name of the property
     * @param title Label for the value
     */
    PSMLProperty(String name, String title) {
      this.name  = name;
      this.title = title;
    }

    @Override
    public void print(OutputPrinter out) {
      out.startObject("property");
      out.field("name",  this.name);
      out.field("title", this.title);
      String element = toElementName(this.type);
      // A single value prints as one field named by the type. Otherwise, including zero values,
      // JSON gets a list under the plural name and XML gets one element per value, so two xrefs
      // give "xrefs" in JSON and two xref elements in XML.
      if (this.values.size() == 1) {
        out.field(element, this.values.getFirst());
      } else {
        out.field(element+"s", this.values, OutputPrinter.FieldOption.JSON_ONLY);
        if (out.getType() == OutputType.XML) {
          for (String value : this.values) {
            out.field(element, value, OutputPrinter.FieldOption.XML_ELEMENT);
          }
        }
      }
      out.endObject();
    }

    private static String toElementName(PropertyType type) {
      if (type == PropertyType.LINK) return "link";
      else if (type == PropertyType.XREF) return "xref";
      else return "value";
    }

  }

}
