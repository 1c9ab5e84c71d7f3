package com.obvavik.base.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.cache.PersistentCache;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.testing.TestWebApp;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The content of a loaded PSML document by URI, whole or a fragment, current or of a
 * version, with a member's drafts, and the cache it is kept in.
 */
class DocumentContentResolverTest {

  static final String PSML = "application/vnd.obvavik.psml+xml";

  @Test
  void loadedDocumentByURI() throws Exception {
    String metadata = "<metadata><properties><property name=\"product\" value=\"Widget\"/></properties></metadata>";
    long a = Docs.load("dcr48-docs", "dora", "a.psml", Docs.psml("Doc A", "<para>Hello A</para>", "<para>Bye</para>")
        .replace("</documentinfo>", "</documentinfo>" + metadata));
    try (Database db = Database.open()) {
      String psml = Docs.text(new DocumentContentResolver(a, "dcr48-docs").getContent(db));
      assertTrue(psml.startsWith("<document level=\"portable\" date=\""), psml);
      assertTrue(psml.contains("version=\"current\"><documentinfo><uri id=\"" + a + "\""), psml);
      assertTrue(psml.contains("<section id=\"content\"><fragment id=\"1\"><para>Hello A</para></fragment><fragment id=\"2\">"), psml);
      // the document's metadata is kept, as the edit of its "default" fragment
      assertTrue(psml.contains("\">" + metadata.substring(10) + "<section id=\"title\">"), psml);
      assertEquals("<fragment id=\"2\"><para>Bye</para></fragment>", fragment(db, a, "2"));
      assertEquals("", fragment(db, a, "9"));
      assertThrows(URIException.class, () -> new DocumentContentResolver(-1L, "dcr48-docs").getContent(db));
    }
  }

  @Test
  void versionsDraftsAndTheCache() throws Exception {
    long a = Docs.load("dcr48-docs", "dora", "v.psml", Docs.psml("Doc V", "<para>First</para>"));
    try (Database db = Database.open()) {
      URI uri = DatabaseQuery.getURIById(db, a);
      Group group = DatabaseQuery.getGroupByName(db, "dcr48-docs");
      Member dora = DatabaseQuery.getMemberByUsername(db, "dora");
      Member otto = DatabaseQuery.getMemberById(db, TestWebApp.member("otto", "secret-otto"));
      long now = System.currentTimeMillis() / 1000 * 1000;
      XLink version = XLinkRule.createVersionXLink(db, uri, "1.0", null, dora, new Date(now + 1000), null, "", group, Notify.SILENT, false);
      edit(db, uri, group, dora, null, "Second", new Date(now + 2000));
      edit(db, uri, group, otto, "Documentation-Draft", "Drafted", new Date(now + 3000));
      assertTrue(content(db, a, null, null).contains("<para>Second</para>"));
      String release = content(db, a, version.getId(), null);
      assertTrue(release.contains("version=\"1.0\"") && release.contains("<para>First</para>"), release);
      String original = content(db, a, 0L, null);
      assertTrue(original.contains("version=\"original\"") && original.contains("<para>First</para>"), original);
      // a member's drafts are shown to that member only
      assertTrue(content(db, a, null, otto.getId()).contains("<para>Drafted</para>"));
      assertTrue(content(db, a, null, null).contains("<para>Second</para>"));
      assertTrue(content(db, a, null, dora.getId()).contains("<para>Second</para>"));
      // a new status is written into the cached current content
      Date approved = new Date(now + 4000);
      XLinkRule.createWorkflowXLink(db, uri, dora, approved, "Approved", null, null, null, null, null, "", "text/plain", false, group, true);
      CachedDocument cached = PersistentCache.getInstance(DocumentContentResolver.CACHE_SPEC).get(group.getId() + "-" + a + "-");
      String patched = new String(cached.xmlContent, StandardCharsets.UTF_8);
      assertEquals(approved, cached.lastModified);
      assertTrue(patched.contains(" date=\"" + iso(approved) + "\" status=\"Approved\" version=\"current\""), patched);
      assertTrue(patched.contains(" modified=\"" + iso(approved) + "\""), patched);
      assertFalse(content(db, a, null, null).contains("Drafted"));
    }
  }

  private static String iso(Date date) {
    return com.obvavik.common.util.ISO8601.format(date.getTime(), com.obvavik.common.util.ISO8601.DATETIME);
  }

  private static void edit(Database db, URI uri, Group group, Member author, String status, String text, Date date) throws Exception {
    XLinkRule.createEditXLink(uri, "1", "Edit", "Documentation", status, true, group, null, null,
        "<fragment id=\"1\"><para>" + text + "</para></fragment>", PSML, date, author, db);
    if (status == null) uri.setLastModified(date);
  }

  private static String content(Database db, long uriid, Long release, Long draftMember) throws Exception {
    DocumentContentResolver resolver = new DocumentContentResolver(uriid, "dcr48-docs");
    resolver.setReleaseId(release);
    if (draftMember != null) resolver.includeDraftContent(draftMember);
    return Docs.text(resolver.getContent(db));
  }

  private static String fragment(Database db, long uriid, String fragment) throws Exception {
    DocumentContentResolver resolver = new DocumentContentResolver(uriid, "dcr48-docs");
    resolver.setFragment(fragment);
    return Docs.text(resolver.getContent(db));
  }
}
