/*
 * Copies a SAX event stream of a PSML document to a writer, keeping namespaces, and expands local
 * transclusions on the way. When an unnamespaced blockxref of type transclude or xref of type math
 * starts, resolveTransclusion checks the target URI, its media type and the user's group access,
 * fetches the content through DocumentContentResolver and writes it right after the start tag; the
 * ignored counter then drops the element's own children until its end tag. A failure becomes a
 * message attribute on that start tag, and the original children are kept.
 */
package com.obvavik.base.document;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handling local block transclusion.
 *
 */
public class TransclusionHandler extends DefaultHandler {

  /**
   * Serializer wrapping the caller's writer; every kept event is written through it.
   */
  private final XMLWriter xml;

  /**
   * User whose group access decides whether a target may be read.
   */
  private final UserDetails userDetails;

  private final Database db;

  /**
   * Release version handed to every resolver; may be null.
   */
  private final @Nullable String version;

  /**
   * Publication handed to every resolver; may be null.
   */
  private final @Nullable Publication publication;

  /** Depth in the element whose content was replaced by a transclusion, 0 outside. */
  private int ignored = 0;

  /**
   * One handler serves one parse; the writer receives output as events arrive and is neither
   * flushed nor closed here.
   */
  public TransclusionHandler(Database database, UserDetails ud, Writer out, @Nullable String version, @Nullable Publication pub) {
    this.db = database;
    this.userDetails = ud;
    this.xml = new XMLWriterNSImpl(out);
    this.version = version;
    this.publication = pub;
  }

  @Override
  public final void startPrefixMapping(String prefix, String uri) {
    // The writer takes the URI first and the prefix second, the reverse of the SAX callback.
    this.xml.setPrefixMapping(uri, prefix);
  }

  /**
   * Makes sure namespace is handled properly and uses replacements where necessary.
   */
  @Override
  public final void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException {
    // Inside a replaced element, each nested start only deepens the count so that endElement can
    // find the matching end.
    if (this.ignored > 0) {
      this.ignored++;
      return;
    }
    try {
      // An empty namespace URI is passed as null so the element is written with no namespace.
      xml.openElement(Strings.isEmpty(uri)? null : uri, localName, true);
    } catch (IOException ex) {
      throw new SAXException("Failed to open element " + localName, ex);
    }

    for (int i = 0; i < atts.getLength(); i++) {
      String auri = Strings.isEmpty(atts.getURI(i))? null : atts.getURI(i);
      String aname = atts.getQName(i);
      try {
        // Compares the qualified name, so only an unprefixed level attribute on the document
        // element is replaced.
        if ("document".equals(localName) && "level".equals(aname)) {
          // Assume it has been transcluded
          this.xml.attribute("level", "processed");
        } else {
          this.xml.attribute(auri, atts.getLocalName(i), atts.getValue(i));
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to add attribute \"" + atts.getLocalName(i) + "\" to element " + localName, ex);
      }
    }

    // Because && binds tighter than ||, the test reads: empty URI and (transclude blockxref or
    // math xref); names and type values are compared ignoring case.
    boolean isMathType = "xref".equalsIgnoreCase(localName) && "math".equalsIgnoreCase(atts.getValue("type"));
    if ((uri == null || uri.isEmpty()) &&
        ("blockxref".equalsIgnoreCase(localName) && "transclude".equalsIgnoreCase(atts.getValue("type")) || isMathType)) {
      // do the transclusion here...
      try {
        // Resolved content is written straight after the start tag, so the element's own content is
        // suppressed until its end tag.
        resolveTransclusion(atts.getValue("uriid"), atts.getValue("frag"), isMathType);
        // don't output anything between start and end tags
        this.ignored = 1;
      } catch (TransclusionException e) {
        try {
          // Nothing has been written since the attributes, so the start tag is still open and the
          // message lands on the xref element itself; with ignored at 0 its original children are
          // copied.
          this.xml.attribute("message", e.getMessage());
        } catch (IOException ex) {
          throw new SAXException("Failed to add message attribute to blockXref element", ex);
        }
        this.ignored = 0; // shouldn't actually have anything anyway!
      }
    }
  }

  @Override
  public final void endElement(String uri, String localName, String name) throws SAXException {
    // Elements inside the transclusion element were not written.
    if (this.ignored > 1) {
      this.ignored--;
      return;
    }
    // Example: a resolved blockxref sets ignored to 1, a child start raises it to 2, the child end
    // lowers it to 1 and returns, and the blockxref end finds 1, resets it to 0 and closes the
    // element.
    this.ignored = 0;
    try {
      this.xml.closeElement();
    } catch (IOException ex) {
      throw new SAXException("Failed to close element " + localName, ex);
    }
  }

  /**
   * Treat plain characters.
   */
  @Override
  public final void characters(char[] ch, int start, int length) throws SAXException {
    // Text inside a replaced element is dropped.
    if (this.ignored > 0) return;
    try {
      this.xml.writeText(ch, start, length);
    } catch (IOException ex) {
      throw new SAXException("Failed to write text", ex);
    }
  }

  /**
   * Resolve this transclusion and write the processed result.
   *
   * @param uriid    The URI ID to the resource.
   * @param fragment The fragment ID, if any.
   * @param mathType Whether this is a math xref.
   *
   * @throws TransclusionException If there is an error retrieving the transclusion.
   */
  private void resolveTransclusion(@Nullable String uriid, @Nullable String fragment, boolean mathType)
      throws TransclusionException {
    if (uriid == null) {
      throw new TransclusionException("Invalid transclusion with no URI ID");
    }
    // A missing or non-numeric uriid is reported as a transclusion error rather than thrown.
    long uriID;
    try {
      uriID = Long.parseLong(uriid);
    } catch (NumberFormatException ex) {
      throw new TransclusionException("Invalid transclusion with no URI ID " + uriid);
    }
    URI uri;
    try {
      // A failed query and a missing URI are both reported as transclusion errors.
      uri = DatabaseQuery.getURIById(this.db, uriID);
    } catch (QueryFailedException e) {
      throw new TransclusionException("Invalid transclusion, no URI was found with ID " + uriid);
    }
    if (uri == null) throw new TransclusionException("Invalid URI "+uriid);

    // A math xref with frag "default" targets the whole resource, which must have one of the three
    // math media types; any other xref, including a math one with a named fragment, must point to
    // a PSML document.
    if (mathType && "default".equals(fragment)) {
      if (isNotMathType(uri.getType())) {
        throw new TransclusionException("XRefs of type 'math' must point to mediatypes: application/mathml+xml, application/x-tex or "
            +"text/asciimath");
      }
    } else if (!URIRule.isPSML(uri)) {
      throw new TransclusionException("Only transclusions to PSML documents are supported here");
    }

    Group group;
    try {
      // Tries the URI's default group first and falls back to a lookup for this user when there is
      // none or it is not accessible; the check below still applies to the result.
      group = URIRule.getDefaultGroupForURI(uri);
      if (group == null || !GroupRule.userHasAccess(group, this.userDetails))
        group = URIRule.getGroupForURI(this.db, uri.getId(), this.userDetails);
    } catch (DatabaseException ex) {
      throw new TransclusionException("Unable to load group for URI: " + ex.getMessage());
    }
    if (!GroupRule.userHasAccess(group, this.userDetails)) {
      throw new TransclusionException("Access denied");
    }

    try {
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      // Only a named fragment narrows the output; null or "default" fetches the whole document.
      if (fragment != null && !"default".equals(fragment)) {
        resolver.setFragment(fragment);
        resolver.setFragmentInfo(true);
        resolver.setReverseXRefs(false);
      }
      resolver.setReleaseVersion(this.version);
      resolver.setPublication(this.publication, -1, null, false);

      InputStream in = resolver.getContent(this.db);
      // convert to string - assumes UTF-8

      String psml = toPsmlString(in);

      boolean wrapMediaFragment = false;
      if (mathType) {
        // Whole-resource math content is wrapped below in a media-fragment with id "media" and the
        // URI's media type.
        if ("default".equals(fragment)) {
          wrapMediaFragment = true;
        } else {
          // check mediatype of the first media fragment (not fool proof)
          int startTag = psml.indexOf("<media-fragment");
          // Only the first media-fragment start tag is examined; when there is none, startTag is
          // -1 and the check that follows rejects it.
          int endTag = psml.indexOf(">", startTag + 1);
          if (startTag == -1 || endTag == -1) {
            throw new TransclusionException("XRefs of type 'math' must point to mediatypes: application/mathml+xml, application/x-tex or "
                + "text/asciimath");
          } else {
            // Example: <media-fragment id="m1" mediatype="application/x-tex"> matches with group 3
            // = application/x-tex, which is accepted; matches() needs the whole tag, so more than
            // 500 characters on either side of mediatype, or a line break in the tag, gets it
            // rejected.
            Matcher matcher = Pattern.compile("\\<media-fragment(.{0,500}?)mediatype=([\"'])(.+?)([\"'])(.{0,500}?)>").matcher(psml.substring(startTag, endTag + 1));
            if (!matcher.matches() || isNotMathType(matcher.group(3))) {
              throw new TransclusionException("XRefs of type 'math' must point to mediatypes: application/mathml+xml, application/x-tex or "
                  +"text/asciimath");
            }
          }
        }
      }

      if (wrapMediaFragment) {
        this.xml.openElement("media-fragment");
        this.xml.attribute("id", "media");
        this.xml.attribute("mediatype", uri.getType());
      }

      // The content is inserted as markup when RuleUtils.isXMLMediaType accepts the URI type, and
      // otherwise as character data, as for a TeX or AsciiMath target.
      if (RuleUtils.isXMLMediaType(uri.getType())) {
        this.xml.writeXML(psml);
      } else {
        this.xml.writeText(psml);
      }

      if (wrapMediaFragment) {
        this.xml.closeElement();
      }

    } catch (IOException ex) {
      // Read failures and resolver failures are both reported with the target's URI ID.
      throw new TransclusionException("Failed to read target document with URI ID " + uriid, ex);
    } catch (URIException ex) {
      throw new TransclusionException("Failed to load content from target document with URI ID " + uriid, ex);
    }
  }

  /**
   * True for any value other than the three exact strings; the comparison is case-sensitive, so a
   * type carrying parameters after ';' counts as not math.
   */
  private static boolean isNotMathType(String mediatype) {
    return !"application/mathml+xml".equals(mediatype) && !"application/x-tex".equals(mediatype) && !"text/asciimath".equals(mediatype);
  }

  /**
   * Decodes the stream as UTF-8 and strips, in order, a byte order mark, an XML declaration, a
   * leading text starting "stylesheet " up to its first '>', and a document-fragment wrapper; each
   * step looks only at the very start, so leading whitespace stops it.
   */
  private String toPsmlString(InputStream in) throws IOException {
    String psml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    if (!psml.isEmpty() && psml.charAt(0) == '\uFEFF') {
      // BOM - no need for this!
      psml = psml.substring(1);
    }
    if (psml.startsWith("<?xml ")) {
      psml = psml.substring(psml.indexOf(">") + 1);
    }
    if (psml.startsWith("stylesheet ")) {
      psml = psml.substring(psml.indexOf(">") + 1);
    }
    if (psml.startsWith("<document-fragment>")) {
      psml = psml.substring("<document-fragment>".length(), psml.length() - "</document-fragment>".length());
    }
    return psml;
  }

  /**
   * This exception is thrown when it is not possible to handle a blockxref for transclusion.
   *
   */
  private static class TransclusionException extends Exception {

    private static final long serialVersionUID = 7733046469035213494L;

    /**
     * Message only
     */
    TransclusionException(String message) {
      // Carries the text that startElement writes as the message attribute.
      super(message);
    }

    /**
     * Message and cause
     * @param cause  the original cause
     */
    TransclusionException(String message, Throwable cause) {
      // Keeps the underlying IO or resolver failure as the cause; only the message reaches the
      // output.
      super(message, cause);
    }
  }
}
