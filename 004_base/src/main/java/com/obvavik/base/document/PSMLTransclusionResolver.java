package com.obvavik.base.document;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.model.Publication;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.jspecify.annotations.Nullable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PSMLTransclusionResolver {

  /**
   * Returns whether the content contains a {@code ps:fragment} that is an inclusion or an equation
   *
   * @param content The content
   * @return True if the content contains inclusions or equations
   */
  public final boolean hasTransclusions(String content) {
    // A plain substring test with a leading space. It can match text outside fragment elements, so
    // it is a cheap pre-check before parsing.
    return content.contains(" type=\"transclude\"") || content.contains(" type=\"math\"");
  }

  /**
   * Resolve transclusions in the content.
   *
   * @param content The content to process as a Reader (closed by this method)
   * @param out The destination for the new content
   * @param db The database to use to load target fragments
   * @param userDetails The current user
   * @param version The version, may be null
   * @param pub The publication, may be null
   * @throws IOException Should any error occur
   */
  public final void resolveTransclusions(
      Reader content,
      Writer out,
      Database db,
      UserDetails userDetails,
      @Nullable String version,
      @Nullable Publication pub)
      throws IOException {
    try {
      XMLReader reader = XMLHelpers.safeXMLReader();
      // Namespace processing is enabled so the handler receives localName and uri, while prefixed
      // attribute names are left out of the attribute lists.
      reader.setFeature("http://xml.org/sax/features/namespaces", true);
      reader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
      reader.setContentHandler(new TransclusionHandler(db, userDetails, out, version, pub));
      reader.parse(new InputSource(content));
    } catch (SAXException ex) {
      throw new IOException("Failed to read XML input", ex);
    } finally {
      // The reader is closed whether parsing succeeds or fails, as the contract promises. The out
      // writer is left open for the caller.
      content.close();
    }
  }
}
