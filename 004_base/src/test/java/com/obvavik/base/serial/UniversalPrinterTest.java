package com.obvavik.base.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.testing.TestWebApp;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Groups, members and files written as XML, JSON and CSV.
 */
class UniversalPrinterTest {

  @Test
  void groupAndMemberInXMLAndJSON() throws Exception {
    long id = TestWebApp.group("ser66");
    long mid = TestWebApp.member("ser66", "secret-ser66-1");
    try (Database db = Database.open()) {
      Group group = DatabaseQuery.getGroupById(db, id);
      group.setFlags("fpctlo");
      UniversalPrinter json = UniversalPrinter.newWriter(OutputType.JSON);
      json.writeGroup(group, true, true, false, false);
      assertEquals("{\"id\":" + id + ",\"name\":\"ser66\",\"type\":\"project\",\"title\":\"Group ser66\","
          + "\"description\":\"Test group ser66\",\"owner\":\"Tester\",\"access\":\"public\",\"common\":false,"
          + "\"visibility\":\"ser66\",\"template\":\"ser66\",\"editurls\":false,\"commenting\":\"contributor\","
          + "\"moderation\":\"none\",\"registration\":\"confirmed\",\"defaultrole\":\"contributor\","
          + "\"defaultnotify\":\"essential\"}", json.toString());
      UniversalPrinter xml = UniversalPrinter.newWriter(OutputType.XML);
      xml.writeGroup(group);
      assertEquals("<group id=\"" + id + "\" name=\"ser66\" title=\"Group ser66\" description=\"Test group ser66\""
          + " owner=\"Tester\" access=\"public\" common=\"false\"/>", xml.toString());

      Member m = DatabaseQuery.getMemberById(db, mid);
      String status = "";
      for (String prefs : List.of("pu", "u", "dp", "vt")) {
        m.setSubmitPref(prefs);
        UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
        out.writeMember(m, prefs.equals("vt"));
        status += out.toString().replaceAll(".* status=\"([^\"]+)\".*", "$1") + ",";
        if (prefs.equals("vt")) {
          assertEquals("<member id=\"" + mid + "\" firstname=\"ser66\" surname=\"Tester\" username=\"ser66\""
              + " onvacation=\"true\" attachments=\"true\" email=\"ser66@example.org\" status=\"activated\">"
              + "<fullname>ser66 Tester</fullname></member>", out.toString());
        }
      }
      assertEquals("set-password,unactivated,disabled,activated,", status);
      m.setSubmitPref(null);
    }
  }

  @Test
  void filesAsXMLAndJSON() throws Exception {
    File root = new File(TestWebApp.folder(), "WEB-INF/state/ser66");
    new File(root, "sub").mkdirs();
    Files.writeString(new File(root, "a.txt").toPath(), "Hello <you>");
    Files.writeString(new File(root, ".hidden").toPath(), "x");
    Files.writeString(new File(root, "sub/b.txt").toPath(), "deep");
    UniversalPrinter xml = UniversalPrinter.newWriter(OutputType.XML);
    xml.writeFile(root, 1, true);
    String x = xml.toString();
    assertTrue(x.startsWith("<file name=\"ser66\" path=\"/WEB-INF/state/ser66\" type=\"folder\">"), x);
    assertTrue(x.contains("<file name=\"a.txt\" path=\"/WEB-INF/state/ser66/a.txt\" type=\"file\" mediatype=\"text/plain\""
        + " length=\"11\" modified=\""), x);
    assertTrue(x.contains(" text=\"true\">Hello &lt;you&gt;</file>"), x);
    assertTrue(x.contains("<file name=\"sub\" path=\"/WEB-INF/state/ser66/sub\" type=\"folder\"/>"), x);
    assertTrue(!x.contains("hidden") && !x.contains("b.txt"), x);
    UniversalPrinter json = UniversalPrinter.newWriter(OutputType.JSON);
    json.writeFile(new File(root, "gone.pdf"), 0, false);
    assertEquals("{\"name\":\"gone.pdf\",\"path\":\"/WEB-INF/state/ser66/gone.pdf\",\"status\":\"not-found\","
        + "\"mediatype\":\"application/pdf\",\"text\":false}", json.toString());
    UniversalPrinter folder = UniversalPrinter.newWriter(OutputType.JSON);
    folder.writeFile(new File(root, "sub"), 1, true);
    assertTrue(folder.toString().contains("\"files\":[{\"name\":\"b.txt\""), folder.toString());
    assertTrue(folder.toString().contains("\"content\":\"deep\""), folder.toString());
  }

  @Test
  void csvRowsAndJSONText() {
    StringWriter csv = new StringWriter();
    UniversalPrinter out = UniversalPrinter.newWriter(csv, OutputType.CSV);
    Map<String, String> columns = new LinkedHashMap<>();
    columns.put("name", "Name");
    columns.put("created", "Created");
    columns.put("note", "Note");
    out.setCSVOutput("row", columns);
    out.setCSVDateTimeFields(List.of("created"));
    out.startCollection("rows");
    for (int i = 1; i <= 2; i++) {
      out.startObject("row");
      out.field("created", "2024-01-02T03:04:05Z");
      out.field("name", "a\"b," + i);
      out.field("hidden", "x", OutputPrinter.FieldOption.JSON_ONLY);
      out.startObject("inner");
      out.field("note", "not a row field");
      out.endObject();
      out.endObject();
    }
    // a row without its first value keeps its other values in their columns
    out.startObject("row");
    out.field("created", "2024-01-02T03:04:05Z");
    out.endObject();
    out.endCollection();
    out.flush();
    String local = OffsetDateTime.parse("2024-01-02T03:04:05Z").atZoneSameInstant(ZoneId.systemDefault())
        .toLocalDateTime().toString().replace('T', ' ');
    assertEquals("Name,Created,Note\r\n\"a\"\"b,1\"," + local + ",\r\n\"a\"\"b,2\"," + local + ",\r\n," + local + ",\r\n", csv.toString());

    UniversalPrinter json = UniversalPrinter.newWriter(OutputType.JSON);
    json.startObject("o");
    json.field("text", "say \"hi\"\n\u0001", OutputPrinter.FieldOption.XML_TEXT);
    json.field("xml", "only", OutputPrinter.FieldOption.NOT_JSON);
    json.startCollection("list");
    json.field("ignored", true);
    json.field("tags", List.of("a", "b"));
    json.endCollection();
    json.endObject();
    assertEquals("{\"text\":\"say \\\"hi\\\"\\n\\u0001\",\"list\":[true,[\"a\",\"b\"]]}", json.toString());
  }

}
