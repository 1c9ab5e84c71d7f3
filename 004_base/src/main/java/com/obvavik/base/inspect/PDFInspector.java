/*
 * Opens a PDF file with PDFBox and reads its document information dictionary. It returns the text
 * fields and the two dates as a map keyed by FileAttribute. Strings are trimmed and dropped when
 * blank, dates are formatted through ISO8601.DATETIME, and absent fields get no entry.
 */
package com.obvavik.base.inspect;

import com.obvavik.base.util.FileAttribute;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.jspecify.annotations.Nullable;

/**
 * A PDF inspector
 *
 */
public final class PDFInspector implements FileInspector {

  @Override
  public Map<FileAttribute, String> inspect(File file) throws IOException {
    final Map<FileAttribute, String> attributes = new EnumMap<>(FileAttribute.class);
    // The temp-file-only stream cache buffers the loaded PDF in temporary files rather than in
    // heap memory, and try-with-resources closes the document before the map is returned.
    try (PDDocument doc = Loader.loadPDF(file, IOUtils.createTempFileOnlyStreamCache())) {
      PDDocumentInformation docInfo = doc.getDocumentInformation();
      // When the PDF has no information dictionary, the result is an empty map.
      if (docInfo != null) {
        addStringAttribute(attributes, FileAttribute.DOCINFO_AUTHOR,   docInfo.getAuthor());
        addDateAttribute(attributes,   FileAttribute.DOCINFO_CREATIONDATE,  docInfo.getCreationDate());
        addStringAttribute(attributes, FileAttribute.DOCINFO_CREATOR,  docInfo.getCreator());
        addStringAttribute(attributes, FileAttribute.DOCINFO_KEYWORDS, docInfo.getKeywords());
        addDateAttribute(attributes,   FileAttribute.DOCINFO_MODDATE,  docInfo.getModificationDate());
        addStringAttribute(attributes, FileAttribute.DOCINFO_SUBJECT,  docInfo.getSubject());
        addStringAttribute(attributes, FileAttribute.DOCINFO_TITLE,    docInfo.getTitle());
        addStringAttribute(attributes, FileAttribute.DOCINFO_PRODUCER, docInfo.getProducer());
      }
    }
    return attributes;
  }

  private void addStringAttribute(Map<FileAttribute, String> attributes, FileAttribute attribute, @Nullable String value) {
    if (value != null) {
      String trimmed = value.trim();
      if (!trimmed.isEmpty()) attributes.put(attribute, trimmed);
    }
  }

  private void addDateAttribute(Map<FileAttribute, String> attributes, FileAttribute attribute, @Nullable Calendar value) {
    if (value != null) {
      // Calling getTime().getTime() turns the Calendar into epoch milliseconds, which is the form
      // given to the formatter.
      attributes.put(attribute, ISO8601.DATETIME.format(value.getTime().getTime()));
    }
  }

}
