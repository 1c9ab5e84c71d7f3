/*
 * Checks cross-references between loaded documents. The first test loads a target and a document
 * linking to it, reads the target's content with fragment info, and writes one of the reverse
 * links read from the database as PSML. The second test builds XRef objects from SAX attributes
 * through retrieve. It checks how href, docid, uriid and frag find the target, and the warning
 * each failure leaves.
 */
package com.obvavik.base.xref;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.document.Docs;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Cross-references, recorded when a document is loaded, and shown on their targets.
 */
class XRefTest {

  @Test
  void xrefsRecordedByTheLoadShownOnTheTarget() throws Exception {
    long a = Docs.load("xr56-docs", "dora", "a.psml", Docs.psml("Doc A", "<para>Target</para>"));
    // The first xref targets fragment 1 of a, with a title, a reverse title and labels; the second
    // names no fragment.
    long b = Docs.load("xr56-docs", "dora", "sub/b.psml", Docs.psml("Doc B",
        "<para><xref frag=\"1\" href=\"../a.psml\" title=\"See A\" reversetitle=\"Back\" labels=\"x,y\">A</xref></para>",
        "<para><xref href=\"../a.psml\">A</xref></para>"));
    try (Database db = Database.open()) {
      DocumentContentResolver resolver = new DocumentContentResolver(a, "xr56-docs");
      resolver.setFragment("1");
      resolver.setFragmentInfo(true);
      // Reading fragment 1 with fragment info set adds the reverse links that point into it.
      String psml = Docs.text(resolver.getContent(db));
      assertTrue(psml.contains("<reversexrefs><reversexref uriid=\"" + b + "\" href=\"/xr56/docs/sub/b.psml\" frag=\"1\" urititle=\"Doc B\""), psml);
      assertTrue(psml.contains(" title=\"Back\" type=\"none\" forwardtype=\"none\" forwardtitle=\"See A\" forwarddisplay=\"document\" forwardfrag=\"1\" labels=\"x,y\"/></reversexrefs>"), psml);
      URI target = DatabaseQuery.getURIById(db, a);
      Group group = DatabaseQuery.getGroupByName(db, "xr56-docs");
      List<XLink> xrefs = DatabaseQuery.getReverseXRefsByURIFragmentGroup(db, target, "1", group);
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      // Writes the first reverse link of fragment 1 as it appears on the target, with its stored
      // titles and labels.
      new XRef(xrefs.getFirst()).xRefToPSML(xml, db, true);
      assertTrue(xml.toString().matches("<xref id=\"\\d+\" title=\"See A\" frag=\"1\" reversefrag=\"1\" reversetitle=\"Back\" reverselink=\"true\""
          + " .* labels=\"x,y\" uriid=\"" + a + "\" href=\"/xr56/docs/a.psml\" .*>Doc A</xref>"), xml.toString());
      // an xref without a fragment is to the whole document
      assertEquals(1, DatabaseQuery.getReverseXRefsByURIFragmentGroup(db, target, "default", group).size());
    }
  }

  @Test
  void targetsFoundByPathDocIDOrURIID() throws Exception {
    // Adds a docid by replacing text in the generated PSML, so it relies on that markup containing
    // "<uri title=".
    long d = Docs.load("xr56-docs", "dora", "d.psml", Docs.psml("Doc D", "<para>Target</para>").replace("<uri title=", "<uri docid=\"doc-d\" title="));
    try (Database db = Database.open()) {
      URI source = DatabaseQuery.getURIById(db, d);
      String id = Long.toString(d);
      // The result when the target is found with no fragment and no warning.
      String found = d + " null null";
      // A relative href resolves from the source's own folder, and frag gives the target fragment.
      assertEquals(d + " 1 null", retrieve(db, source, "xref", "href", "d.psml", "frag", "1"));
      // A path that leaves the folder and comes back into it, and the source's full path, find the
      // same target.
      assertEquals(found, retrieve(db, source, "xref", "href", "../docs/d.psml"));
      assertEquals(found, retrieve(db, source, "xref", "href", source.getPath()));
      assertEquals(found, retrieve(db, source, "xref", "docid", "doc-d"));
      assertEquals(found, retrieve(db, source, "xref", "uriid", id));
      // When the href fails but a uriid is given, the target is still found, with a warning naming
      // both.
      assertEquals(d + " null Failed to retrieve document with relative path 'none.psml' but succeeded using uriid " + id + " (URIID " + id + ")",
          retrieve(db, source, "xref", "href", "none.psml", "uriid", id));
      assertEquals("null null Failed to retrieve document with relative path 'none.psml' (URIID " + id + ")",
          retrieve(db, source, "xref", "href", "none.psml"));
      // With none of docid, href or uriid, nothing is found and the warning says so.
      assertEquals("null null Failed to retrieve document, one of docid, href or uriid must be specified (URIID " + id + ")",
          retrieve(db, source, "xref"));
      // An unknown fragment finds no target and keeps the asked fragment in the result.
      assertEquals("null zz Failed to find xref fragment: 'zz'", retrieve(db, source, "xref", "href", "d.psml", "frag", "zz"));
      // An image reference to a document fails, because the target is not an image; its fragment
      // stays "default".
      assertEquals("null default Failed to retrieve image with relative path 'd.psml': the target is not an image (URIID " + id + ")",
          retrieve(db, source, "image", "src", "d.psml"));
      // The fragment of a URL is the text after '#', here "a b". It is kept but reported as
      // invalid in the warning.
      assertEquals("null a b Failed to retrieve URL with URL 'https://example.org/x' (URIID " + id + "), URL fragment invalid: '#a b'",
          retrieve(db, source, "link", "href", "https://example.org/x#a b"));
    }
  }

  /** @return the target's URI ID, the target fragment and the warning of an xref found from the attributes. */
  private static String retrieve(Database db, URI source, String type, String... nameValues) {
    // Reads nameValues in pairs as attribute name and value; an unpaired last item is ignored.
    AttributesImpl atts = new AttributesImpl();
    for (int i = 0; i + 1 < nameValues.length; i += 2) atts.addAttribute("", nameValues[i], nameValues[i], "CDATA", nameValues[i + 1]);
    XRef xref = new XRef(source, "default", atts, type, false, false);
    // The folder is the source path up to its last slash, so relative hrefs resolve beside the
    // source.
    String folder = source.getPath().substring(0, source.getPath().lastIndexOf('/'));
    xref.retrieveTarget(db, source.getScheme(), source.getHost().getName(), source.getPort(), folder, null);
    URI target = xref.getTargetURI();
    // Joins the target id, the target fragment and the warning with spaces; each missing part
    // prints as null.
    return (target == null ? null : target.getId()) + " " + xref.getTargetFragment() + " " + xref.getWarning();
  }
}
