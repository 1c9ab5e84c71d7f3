package com.obvavik.base.publication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.document.Docs;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.testing.TestWebApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A publication loaded with its root document, its numbered TOC and the content of
 * its documents adjusted to it, and the TOC brought up to date when a document changes.
 */
class PublicationsTest {

  private static final String GROUP = "pub54-docs";
  private static long ch1;
  private static long ch2;
  private static long shared;
  private static long root;

  @BeforeAll
  static void publication() throws Exception {
    Path config = TestWebApp.folder().toPath().resolve("WEB-INF/config/template/pub54/publication/default/publication-config.xml");
    Files.createDirectories(config.getParent());
    Files.writeString(config, "<publication-config><level-adjust heading=\"content\"/></publication-config>");
    ch1 = Docs.load(GROUP, "pia", "ch1.psml", chapter("Intro", "<heading level=\"2\" numbered=\"true\">Scope</heading>"
        + "<para numbered=\"true\">Item</para>"));
    shared = Docs.load(GROUP, "pia", "shared.psml", Docs.psml("Shared", "<para>Shared text</para>"));
    ch2 = Docs.load(GROUP, "pia", "ch2.psml", chapter("Usage",
        "<para><xref display=\"template\" title=\"{prefix} {heading}\" uriid=\"" + ch1 + "\" frag=\"1\">x</xref>"
        + " <placeholder name=\"product\">?</placeholder></para>"));
    String manual = "<document level=\"portable\" type=\"default\"><documentinfo><uri title=\"Manual\"/>"
        + "<publication id=\"manual-54\" type=\"default\"/></documentinfo>"
        + "<metadata><properties><property name=\"product\" value=\"Widget\"/></properties></metadata><section id=\"title\"><fragment id=\"0\"><heading level=\"1\">Manual</heading></fragment></section>"
        + "<section id=\"xrefs\"><xref-fragment id=\"1\"><blockxref type=\"embed\" frag=\"default\" uriid=\"" + ch1 + "\">Intro</blockxref>"
        + "<blockxref type=\"embed\" frag=\"default\" uriid=\"" + ch2 + "\">Usage</blockxref>"
        + "<blockxref type=\"transclude\" frag=\"1\" uriid=\"" + shared + "\">Shared</blockxref></xref-fragment></section></document>";
    // the update thread builds the TOC of the loaded publication, so its chapters know it, and
    // rebuilds it when the publication is loaded again, embedding ch2 instead of shared
    Docs.load(GROUP, "pia", "manual.psml", manual.replace("uriid=\"" + ch2 + "\">Usage", "uriid=\"" + shared + "\">Usage"));
    assertEquals(List.of("manual-54"), publications(ch1));
    assertEquals(List.of("manual-54"), publications(shared));
    root = Docs.load(GROUP, "pia", "manual.psml", manual);
    assertEquals(List.of("manual-54"), publications(ch2));
    try (Database db = Database.open()) {
      assertTrue(DatabaseQuery.getPublicationsByURIEmbeded(db, shared).isEmpty());
    }
  }

  /** @return the IDs of the publications embedding the document, once the update thread has registered one */
  private static List<String> publications(long uriid) throws Exception {
    try (Database db = Database.open()) {
      for (int i = 0; i < 100 && DatabaseQuery.getPublicationsByURIEmbeded(db, uriid).isEmpty(); i++) Thread.sleep(50);
      return DatabaseQuery.getPublicationsByURIEmbeded(db, uriid).stream().map(Publication::getId).toList();
    }
  }

  private static String chapter(String title, String body) {
    return Docs.psml(title, body).replace("<heading level=\"1\">", "<heading level=\"1\" numbered=\"true\">");
  }

  @Test
  void documentsNumberedInTheirPublication() throws Exception {
    try (Database db = Database.open()) {
      URI rootUri = DatabaseQuery.getURIById(db, root);
      Publication pub = DatabaseQuery.getPublicationByRootURI(db, rootUri);
      assertEquals("manual-54", pub.getId());
      Group group = DatabaseQuery.getGroupByName(db, GROUP);
      UserDetails pia = new UserDetailsManager().get(db, DatabaseQuery.getMemberByUsername(db, "pia").getId(), false);
      assertEquals("manual-54", Publications.getDefaultPublication(db, rootUri, pia, group, null, null).getId());
      assertEquals(1, Publications.getDefaultPosition(db, DatabaseQuery.getURIById(db, ch2), pub, null, 0, null));
      // once its TOC is built, the publication is found from the documents it embeds
      URI chapter = DatabaseQuery.getURIById(db, ch1);
      assertEquals("manual-54", Publications.getDefaultPublication(db, chapter, pia, group, null, null).getId());
      NumberedTOC toc = Publications.getDefaultNumberedToc(db, ch1, pia);
      assertTrue(toc.getPublicationTree().containsTree(ch2));
      // a numbered para without indent is numbered below its heading, not at its document's level
      assertEquals("1.1.1.", toc.getFragmentNumbering().getPrefix(ch1, 1, "1", 2).value);
      DocumentContentResolver resolver = new DocumentContentResolver(ch2, GROUP);
      resolver.setPublication(pub, 1, Publications.loadPublicationMetadata(db, pub, group, null), false);
      resolver.setTransclude(pia);
      String psml = Docs.text(resolver.getContent(db));
      assertTrue(psml.startsWith("<document level=\"processed\" ") && psml.contains(" position=\"1\" publicationid=\"manual-54\">"), psml);
      assertTrue(psml.contains("<heading level=\"2\" numbered=\"true\" prefix=\"2.\">Usage</heading>"), psml);
      assertTrue(psml.contains("<xref display=\"template\" title=\"{prefix} {heading}\" uriid=\"" + ch1 + "\" frag=\"1\">1.1. Scope</xref>"
          + " <placeholder name=\"product\">Widget</placeholder>"), psml);
      Publication other = Publications.create(db, DatabaseQuery.getMemberByUsername(db, "pia"), "ch1-54", chapter, group, "default");
      Publication renamed = Publications.edit(db, other, "ch1-54b", "default");
      assertEquals("ch1-54b", DatabaseQuery.getPublicationByRootURI(db, chapter).getId());
      assertEquals(Set.of(chapter), Publications.delete(db, renamed));
      assertNull(DatabaseQuery.getPublicationByRootURI(db, chapter));
    }
  }

  @Test
  void changesReachTheTOCThroughTheUpdateThread() throws Exception {
    try (Database db = Database.open()) {
      Publication pub = DatabaseQuery.getPublicationByRootURI(db, DatabaseQuery.getURIById(db, root));
      PublicationManager manager = PublicationManager.singleton();
      NumberedTOC toc = manager.getNumberedTOC(db, pub, true);
      assertSame(toc, manager.getNumberedTOC(db, pub, true));
      // a document transcluded in the publication is updated
      Publications.updateURI(shared);
      NumberedTOC updated = toc;
      for (int i = 0; i < 100 && updated == toc; i++) {
        Thread.sleep(50);
        updated = manager.getNumberedTOC(db, pub, true);
      }
      assertNotSame(toc, updated);
      assertTrue(updated.updateRequired());
      assertSame(updated, manager.getNumberedTOC(db, pub, false));
    }
  }
}
