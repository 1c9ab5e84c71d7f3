package com.obvavik.base.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.diff.OriginTracker;
import com.obvavik.base.diff.TrackerXMLOutput;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.testing.TestWebApp;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * A version compared with the current content, and the edits of a fragment tracked to the
 * tokens they brought.
 */
class CompareTest {

  private static long uriid;
  private static long version;
  private static final List<Long> EDITS = new ArrayList<>();

  @BeforeAll
  static void edits() throws Exception {
    uriid = Docs.load("cmp50-docs", "dora", "c.psml", Docs.psml("Doc C", "<para>One two</para>", "<para>Same</para>", "<para>Last words.</para>"));
    try (Database db = Database.open()) {
      URI uri = DatabaseQuery.getURIById(db, uriid);
      Group group = DatabaseQuery.getGroupByName(db, "cmp50-docs");
      Member dora = DatabaseQuery.getMemberByUsername(db, "dora");
      Member otto = DatabaseQuery.getMemberById(db, TestWebApp.member("otto", "secret-otto"));
      long now = System.currentTimeMillis() / 1000 * 1000;
      version = XLinkRule.createVersionXLink(db, uri, "1.0", null, dora, new Date(now + 1000), null, "", group, Notify.SILENT, false).getId();
      String[] texts = {"One two three", "One two three four", "One two three four five"};
      for (int i = 0; i < texts.length; i++) {
        Date date = new Date(now + 2000 + i * 1000);
        XLink edit = XLinkRule.createEditXLink(uri, "1", "Edit", "Documentation", null, true, group, null, null,
            "<fragment id=\"1\"><para>" + texts[i] + "</para></fragment>", DocumentContentResolverTest.PSML, date, i < 2 ? dora : otto, db);
        uri.setLastModified(date);
        EDITS.add(edit.getId());
      }
      XLinkRule.createEditXLink(uri, "3", "Edit", "Documentation", null, true, group, null, null, "<fragment id=\"3\"><para>Final words,"
          + " rewritten.</para><para>Added para.</para></fragment>", DocumentContentResolverTest.PSML, new Date(now + 5000), dora, db);
      uri.setLastModified(new Date(now + 5000));
    }
  }

  @Test
  void versionComparedWithTheCurrentContent() throws Exception {
    try (Database db = Database.open()) {
      String combined = compare(db, PSMLCompareHandler.DiffType.COMBINED);
      assertTrue(combined.contains("<compareto version=\"1.0\" versionid=\"" + version + "\""), combined);
      assertTrue(combined.contains("<compare><content><fragment id=\"1\"><para>One two</para></fragment></content><diff><fragment "
          + "xmlns:diff=\"https://www.obvavik.org/diffx\" id=\"1\"><para>One two<diff:ins> three four five</diff:ins></para></fragment></diff></compare>"), combined);
      assertTrue(combined.contains("<section id=\"content\"><fragment id=\"1\"><para>One two three four five</para></fragment><fragment id=\"2\"><para>Same</para></fragment>"), combined);
      // paragraphs deleted and inserted whole, at their own level
      assertTrue(combined.contains("id=\"3\"><para diff:delete=\"true\"><diff:del>Last words.</diff:del></para><para diff:insert=\"true\">"
          + "<diff:ins>Final words, rewritten.</diff:ins></para><para diff:insert=\"true\"><diff:ins>Added para.</diff:ins></para></fragment>"), combined);
      String split = compare(db, PSMLCompareHandler.DiffType.SPLIT);
      assertTrue(split.contains("<para>One two<track:ins origin=\"\"> three four five</track:ins></para>"), split);
      assertTrue(compare(db, PSMLCompareHandler.DiffType.NONE).contains("<compare><content><fragment id=\"1\"><para>One two</para></fragment></content></compare>"));
    }
  }

  @Test
  void editsTrackedToTheirAuthors() throws Exception {
    try (Database db = Database.open()) {
      URI uri = DatabaseQuery.getURIById(db, uriid);
      Group group = DatabaseQuery.getGroupByName(db, "cmp50-docs");
      FragmentTracker tracker = new FragmentTracker(uri, "1", group, db);
      List<FragmentTracker.Edit> edits = tracker.loadEdits(0, 0);
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      XMLOutputPrinter printer = new XMLOutputPrinter(xml);
      for (FragmentTracker.Edit edit : edits) edit.print(printer);
      printer.flush();
      assertTrue(xml.toString().matches("<edit id=\"" + EDITS.get(1) + "\" created=\"[^\"]+\" skipped=\"1\"><author id=\"\\d+\" firstname=\"dora\".*"
          + "<edit id=\"" + EDITS.get(2) + "\" .*username=\"otto\".*"), xml.toString());
      assertEquals("<fragment xmlns:diff=\"https://www.obvavik.org/diffx\" xmlns:track=\"https://www.obvavik.org/diffx/track\" id=\"1\" track:id=\""
          + EDITS.get(1) + "\"><para><track:span editid=\"" + EDITS.get(1) + "\">One two three four</track:span><track:span editid=\""
          + EDITS.get(2) + "\"> five</track:span></para></fragment>", track(edits));
      // after an edit: that edit is the first, the later ones follow
      FragmentTracker after = new FragmentTracker(uri, "1", group, db);
      List<FragmentTracker.Edit> later = new ArrayList<>(after.loadEdits(EDITS.get(1), 0));
      later.addFirst(after.getFirstEdit());
      assertEquals(track(edits), track(later));
      // a fragment never edited has its original content only
      List<FragmentTracker.Edit> none = new FragmentTracker(uri, "2", group, db).loadEdits(0, 0);
      assertTrue(track(none).contains("<para><track:span editid=\"0\">Same</track:span></para>"), track(none));
    }
  }

  private static String track(List<FragmentTracker.Edit> edits) throws Exception {
    StringWriter xml = new StringWriter();
    TrackerXMLOutput<FragmentTracker.Edit> out = new TrackerXMLOutput<>(xml);
    out.setTextFormat(FragmentTracker::toOriginAttributes);
    out.setReference(FragmentTracker::toOriginReference);
    out.write(new OriginTracker<FragmentTracker.Edit>().track(edits.stream().map(FragmentTracker::toTrackedContent).toList()));
    return xml.toString();
  }

  private static String compare(Database db, PSMLCompareHandler.DiffType type) throws Exception {
    DocumentContentResolver resolver = new DocumentContentResolver(uriid, "cmp50-docs");
    resolver.setCompareId(version, type);
    return Docs.text(resolver.getContent(db));
  }
}
