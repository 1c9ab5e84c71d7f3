package com.obvavik.base.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.util.FragmentIDsLoader;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obvavik.berlioz.util.Pair;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The structure of a loaded PSML document, its fragment IDs and the IDs renamed.
 */
class StructureBuilderTest {

  private static final String DOCUMENT = "<document level=\"portable\" edit=\"false\"><documentinfo><uri title=\"S\"/></documentinfo>"
      + "<section id=\"title\" title=\"T\"><title>Head</title><fragment id=\"0\"><heading level=\"1\">S</heading></fragment></section>"
      + "<section id=\"content\"><fragment id=\"1\"><para>One</para></fragment><media-fragment id=\"m\" mediatype=\"text/plain\">text</media-fragment>"
      + "<fragment id=\"d\" deleted=\"true\"/><properties-fragment id=\"p\"/></section><toc/></document>";

  @Test
  void structureOfALoadedDocument() throws Exception {
    long uriid = Docs.load("sb51-docs", "dora", "s.psml", DOCUMENT);
    try (Database db = Database.open()) {
      String structure = DatabaseQuery.getXLinkURIStructure(db, DatabaseQuery.getURIById(db, uriid),
          DatabaseQuery.getGroupByName(db, "sb51-docs"), null).getContents().next().getData();
      assertEquals("<document edit=\"false\"><section id=\"title\" title=\"T\"><title>Head</title><fragment-ref id=\"0\"/></section>"
          + "<section id=\"content\"><fragment-ref id=\"1\"/><fragment-ref id=\"m\"/><fragment-ref id=\"p\"/></section><toc/></document>", structure);
      String psml = Docs.text(new DocumentContentResolver(uriid, "sb51-docs").getContent(db));
      assertTrue(psml.contains("<section id=\"content\"><fragment id=\"1\"><para>One</para></fragment>"
          + "<media-fragment id=\"m\" mediatype=\"text/plain\">text</media-fragment><properties-fragment id=\"p\"/></section><toc/></document>"), psml);
    }
  }

  @Test
  void sectionsKeptAndIDsRenamed() throws Exception {
    StructureBuilder builder = new StructureBuilder();
    builder.setOldStructure("<document><section id=\"a\"><fragment-ref id=\"1\"/><fragment-ref id=\"2\"/></section>"
        + "<section id=\"c\"/><section id=\"b\"><fragment-ref id=\"3\"/></section></document>");
    builder.addExistingFragmentID("Intro");
    parse("<document><section id=\"a\" overwrite=\"false\"><fragment id=\"9\"/></section><section id=\"c\" overwrite=\"false\"><fragment id=\"8\"/></section>"
        + "<section id=\"x\" overwrite=\"false\"><fragment id=\"intro\"><compare><fragment id=\"old\"/></compare></fragment>"
        + "<media-fragment id=\"m\"><fragment id=\"in\"/></media-fragment></section>"
        + "<section id=\"b\" overwrite=\"false\"><fragment id=\"7\"/></section></document>", builder);
    assertEquals("<document><section id=\"a\"><fragment-ref id=\"1\"/><fragment-ref id=\"2\"/></section><section id=\"c\"/>"
        + "<section id=\"x\" overwrite=\"false\"><fragment-ref id=\"Intro\"/><fragment-ref id=\"m\"/></section>"
        + "<section id=\"b\"><fragment-ref id=\"3\"/></section></document>", builder.getStructureXML());
    assertEquals(List.of(new Pair<>("intro", "Intro")), builder.getRenamedFragmentIDs());
    assertEquals(Map.of("intro", "Intro"), builder.getFragmentIDs());
    FragmentIDsLoader ids = new FragmentIDsLoader();
    parse(builder.getStructureXML() + "", ids);
    assertEquals(List.of("1", "2", "Intro", "m", "3"), ids.getFragmentIDs());
  }

  private static void parse(String xml, DefaultHandler handler) throws Exception {
    XMLHelpers.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
  }
}
