package com.obvavik.base.inspect;

import com.obvavik.base.util.FileAttribute;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyse Microsoft Office documents to retrieve the common metadata.
 *
 */
public class OfficeDocumentInspector implements FileInspector {

    private static final Logger LOGGER = LoggerFactory.getLogger(OfficeDocumentInspector.class);

    private static final String PROP_FILE_PATH = "docProps/core.xml";
    private static final String DC_NAMESPACE_URI = "http://purl.org/dc/elements/1.1/";
    private static final String DCTERMS_NAMESPACE_URI = "http://purl.org/dc/terms/";
    private static final String CP_NAMESPACE_URI = "http://schemas.openxmlformats.org/package/2006/metadata/core-properties";

    /**
     * These are the core.xml elements that are kept. Each one is matched on both its local name
     * and its namespace.
     */
    private static final List<OfficeProperty> OFFICE_DOCUMENT_PROPERTIES = List.of(
            // Dublin Core common metadata
            new OfficeProperty(FileAttribute.DC_CREATOR, "creator", DC_NAMESPACE_URI),
            new OfficeProperty(FileAttribute.DC_DESCRIPTION, "description", DC_NAMESPACE_URI),
            new OfficeProperty(FileAttribute.DC_SUBJECT, "subject", DC_NAMESPACE_URI),
            new OfficeProperty(FileAttribute.DC_TITLE, "title", DC_NAMESPACE_URI),
            // Dublin Terms metadata
            new OfficeProperty(FileAttribute.DCTERMS_CREATED, "created", DCTERMS_NAMESPACE_URI),
            new OfficeProperty(FileAttribute.DCTERMS_MODIFIED, "modified", DCTERMS_NAMESPACE_URI),
            // Core Properties
            new OfficeProperty(FileAttribute.CP_CATEGORY, "category", CP_NAMESPACE_URI),
            new OfficeProperty(FileAttribute.CP_KEYWORDS, "keywords", CP_NAMESPACE_URI),
            new OfficeProperty(FileAttribute.CP_REVISION, "revision", CP_NAMESPACE_URI),
            new OfficeProperty(FileAttribute.CP_VERSION, "version", CP_NAMESPACE_URI)
    );

    /**
     * toUnmodifiableMap throws on duplicate keys, so every element name in the list must be
     * unique.
     */
    private static final Map<String, OfficeProperty> PROPERTIES_BY_ELEMENT =
            OFFICE_DOCUMENT_PROPERTIES.stream()
                    .collect(Collectors.toUnmodifiableMap(OfficeProperty::elementName, metadata -> metadata));


    @Override
    public Map<FileAttribute, String> inspect(File file) throws IOException {
        return parsePropertiesFile(file, StandardCharsets.UTF_8);
    }

    /**
     * Gets Office file properties from the <i>docProps/core.xml</i> file of an Office document.
     *
     * @param file An Office document.
     * @param encoding The encoding type to read the file with. If a problem is encountered, another encoding might try
     *                 again. (CP437, or ISO-8859-1 if CP437 is unsupported, will be tried.)
     *
     * @return Any properties as read from the XML file.
     */
    private Map<FileAttribute, String> parsePropertiesFile(File file, Charset encoding) {
        // The charset only decodes entry names in the zip. It is the "MALFORMED" failure from
        // decoding those names that triggers the retry below.
        try (ZipFile zip = new ZipFile(file, encoding)) {
            ZipEntry props = zip.getEntry(PROP_FILE_PATH);
            if (props != null) {
                return parse(zip.getInputStream(props));
            }
            LOGGER.warn("Invalid Office document {}, ObvaVik cannot find the {} file",
                    file.getName(), PROP_FILE_PATH);
        } catch (XMLStreamException ex) {
            LOGGER.warn("Invalid Office document {}, ObvaVik cannot parse the {} file",
                    file.getName(), PROP_FILE_PATH);
        } catch (Exception ex) {
            // Retrying only from UTF-8 limits the recursion to a single extra attempt.
            if ("MALFORMED".equals(ex.getMessage()) && StandardCharsets.UTF_8.equals(encoding)) {
                // Retry with another encoding
                Charset other;
                try {
                    other = Charset.forName("CP437");
                } catch (UnsupportedCharsetException unsupportedCharsetException) {
                    other = StandardCharsets.ISO_8859_1;
                }
                return parsePropertiesFile(file, other);
            }
            LOGGER.warn("Invalid Office document {}, ObvaVik cannot read the file because of a suspicious encoding",
                    file.getName());
        }
        // Every failure yields an empty map, so IOException is never actually thrown to the
        // caller.
        return Map.of();
    }

    /**
     * Parse the document properties from an input stream.
     *
     * @param input The input stream of the document properties XML file.
     *
     * @return A {@code Map} containing all parsed properties.
     *
     * @throws IOException Any input/output problem.
     * @throws XMLStreamException Any exception in parsing the document properties XML file.
     */
    private static Map<FileAttribute, String> parse(InputStream input) throws IOException, XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_COALESCING, true);
        // DTDs and external entities are disabled, so the document cannot pull in outside content.
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        // Namespace awareness is required, because properties are matched by namespace URI.
        factory.setProperty("javax.xml.stream.isNamespaceAware", true);
        Map<FileAttribute, String> attributes = new EnumMap<>(FileAttribute.class);
        try (input) {
            XMLStreamReader xml = factory.createXMLStreamReader(input);
            try {
                do {
                    xml.next();
                    // After calling next, the cursor might be on a start element which
                    // is the start of that property.
                    if (xml.isStartElement()) {
                        String element = xml.getLocalName();
                        OfficeProperty property = PROPERTIES_BY_ELEMENT.get(element);
                        if (property != null && property.namespaceUri().equals(xml.getNamespaceURI())) {
                            // getElementText throws if the element has child elements. That lands
                            // in the XMLStreamException handler, and all properties are then lost.
                            String value = xml.getElementText();
                            // Blank values are left out, so the map never holds an empty string.
                            if (!value.isBlank()) {
                                attributes.put(property.attribute(), value);
                            }
                        }
                    }
                } while (xml.hasNext());
            } finally {
                xml.close();
            }
        }
        return attributes;
    }

    private record OfficeProperty(
            FileAttribute attribute,
            String elementName,
            String namespaceUri
    ) { }

}
