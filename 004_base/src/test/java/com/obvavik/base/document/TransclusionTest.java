package com.obvavik.base.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * Block transclusions resolved in a document's content, for a member who may see them.
 */
class TransclusionTest {

  @Test
  void transclusionsOfTheMembersGroupsResolved() throws Exception {
    long t = Docs.load("tr49-sec", "tom", "t.psml", Docs.psml("Doc T", "<para>Secret</para>"));
    long a = Docs.load("tr49-docs", "dora", "a.psml", Docs.psml("Doc A", "<para>Hello A</para>"));
    long h = Docs.load("tr49-docs", "dora", "h.psml", Docs.psml("Doc H",
        "<blockxref type=\"transclude\" uriid=\"" + a + "\" frag=\"1\">A</blockxref>",
        "<blockxref type=\"transclude\" uriid=\"" + t + "\" frag=\"1\">T</blockxref>"));
    try (Database db = Database.open()) {
      DocumentContentResolver resolver = new DocumentContentResolver(h, "tr49-docs");
      resolver.setTransclude(details(db, "dora"));
      String psml = Docs.text(resolver.getContent(db));
      assertTrue(resolver.hasTransclusions());
      assertTrue(psml.startsWith("<document level=\"processed\""), psml);
      assertTrue(psml.contains("<blockxref type=\"transclude\" uriid=\"" + a + "\" frag=\"1\"><locator fragment=\"1\"/>"
          + "<fragment id=\"1\"><para>Hello A</para></fragment></blockxref>"), psml);
      assertTrue(psml.contains("<blockxref type=\"transclude\" uriid=\"" + t + "\" frag=\"1\" message=\"Access denied\">T</blockxref>"), psml);
    }
  }

  @Test
  void transclusionsThatCannotBeResolved() throws Exception {
    long a = Docs.load("tr49-docs", "dora", "b.psml", Docs.psml("Doc B", "<para>Hello B</para>"));
    PSMLTransclusionResolver resolver = new PSMLTransclusionResolver();
    try (Database db = Database.open()) {
      UserDetails dora = details(db, "dora");
      assertEquals("<p>x</p>", resolve(resolver, db, dora, "<p>x</p>"));
      assertFalse(resolver.hasTransclusions("<p type=\"embed\">x</p>"));
      assertEquals("<p><blockxref type=\"transclude\" uriid=\"x\" message=\"Invalid transclusion with no URI ID x\">X</blockxref>"
          + "<blockxref type=\"transclude\" uriid=\"-5\" message=\"Invalid URI -5\"/>"
          + "<xref type=\"math\" uriid=\"" + a + "\" frag=\"default\" message=\"XRefs of type 'math' must point to mediatypes:"
          + " application/mathml+xml, application/x-tex or text/asciimath\">M</xref></p>",
          resolve(resolver, db, dora, "<p><blockxref type=\"transclude\" uriid=\"x\">X</blockxref><blockxref type=\"transclude\" uriid=\"-5\"/>"
          + "<xref type=\"math\" uriid=\"" + a + "\" frag=\"default\">M</xref></p>"));
      // content from an earlier transclusion is replaced
      assertEquals("<p><blockxref type=\"transclude\" uriid=\"" + a + "\" frag=\"1\"><locator fragment=\"1\"/>"
          + "<fragment id=\"1\"><para>Hello B</para></fragment></blockxref></p>",
          resolve(resolver, db, dora, "<p><blockxref type=\"transclude\" uriid=\"" + a + "\" frag=\"1\"><fragment id=\"1\"><para>Old</para></fragment></blockxref></p>"));
    }
  }

  private static String resolve(PSMLTransclusionResolver resolver, Database db, UserDetails details, String psml) throws Exception {
    StringWriter out = new StringWriter();
    resolver.resolveTransclusions(new StringReader(psml), out, db, details, null, null);
    return out.toString();
  }

  private static UserDetails details(Database db, String username) throws Exception {
    return new UserDetailsManager().get(db, DatabaseQuery.getMemberByUsername(db, username).getId(), false);
  }
}
