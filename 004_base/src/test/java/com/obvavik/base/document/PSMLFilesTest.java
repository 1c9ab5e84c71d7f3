package com.obvavik.base.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.url.URLFiles;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Role;
import com.obvavik.testing.TestWebApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.obvavik.psml.toc.PublicationConfig.LevelAdjust;

/**
 * The configuration files of a project's template, found in the template, else in the
 * global template, else in the default template.
 */
class PSMLFilesTest {

  @Test
  void documentConfigOfATypeOverTheDefaultOne() throws Exception {
    Path webapp = TestWebApp.folder().toPath();
    Path defaults = write(webapp, "WEB-INF/template/default/psml/default/document-config.xml", "<document-config>"
        + "<labeling><labels type=\"document\"><label name=\"draft\"/></labels></labeling>"
        + "<publishing><action type=\"export\"><target name=\"pdf\" role=\"approver\"/><target name=\"html\"/></action></publishing>"
        + "</document-config>");
    write(webapp, "WEB-INF/config/template/pf52/psml/report/document-config.xml", "<document-config>"
        + "<creation><description>A report</description></creation>"
        + "<labeling override=\"true\"><labels type=\"document\"><label name=\"final\" color=\"red\"/></labels></labeling>"
        + "</document-config>");
    try {
      String xml = PSMLFiles.findDocumentConfig("pf52", "report", new LabelConfig("document=draft"), Role.CONTRIBUTOR);
      assertTrue(xml.contains("<labels type=\"document\"><label name=\"final\" color=\"red\"/></labels>"), xml);
      assertFalse(xml.contains("draft"), xml);
      assertTrue(xml.contains("<action type=\"export\"><source type=\"document\" extension=\"psml\" document-type=\"report\"/><target name=\"html\"/></action>"), xml);
      assertEquals("<document-config type=\"report\"><creation><description>A report</description></creation></document-config>",
          PSMLFiles.findCreationConfig("pf52", "report"));
      assertTrue(PSMLFiles.findDocumentConfig("pf52", "memo", new LabelConfig(""), Role.APPROVER).contains("<target name=\"pdf\" role=\"approver\"/>"));
    } finally {
      Files.delete(defaults);
    }
  }

  @Test
  void configsAndTemplatesOfAProjectsGroup() throws Exception {
    Path webapp = TestWebApp.folder().toPath();
    write(webapp, "WEB-INF/config/template/pf52/publication/book/publication-config.xml",
        "<publication-config><level-adjust heading=\"content\"/></publication-config>");
    write(webapp, "WEB-INF/config/template/pf52/document/txt/media-template.psml",
        "<document level=\"metadata\"><documentinfo><uri title=\"{$paramps.filename}\"/></documentinfo></document>");
    write(webapp, "WEB-INF/config/template/pf52/url/video/url-template.psml", "<document level=\"metadata\"/>");
    try (Database db = Database.open()) {
      Group group = DatabaseQuery.getGroupById(db, TestWebApp.group("pf52-team"));
      assertEquals(LevelAdjust.CONTENT, PublicationManager.singleton().getPublicationConfig(group, "book").getHeadingLevelAdjust());
      assertEquals(LevelAdjust.NONE, PublicationManager.singleton().getPublicationConfig(group, "other").getHeadingLevelAdjust());
    }
    assertEquals(Set.of("book"), PSMLFiles.listAvailableTypes("pf52", "publication"));
    File original = webapp.resolve("target-52.txt").toFile();
    Files.writeString(original.toPath(), "text");
    ByteArrayOutputStream metadata = new ByteArrayOutputStream();
    assertTrue(PSMLMetadata.generateMetadataFile(original, "pf52", "pf52-team", metadata));
    assertTrue(metadata.toString(StandardCharsets.UTF_8).contains("title=\"target-52.txt\""), metadata.toString(StandardCharsets.UTF_8));
    assertFalse(PSMLMetadata.generateMetadataFile(new File("x.pdf"), "pf52", "pf52-team", new ByteArrayOutputStream()));
    assertTrue(URLFiles.listAvailableTypes("pf52").contains("video"));
    assertNull(URLFiles.findURLTemplate("video"));
  }

  private static Path write(Path webapp, String path, String content) throws Exception {
    Path file = webapp.resolve(path);
    Files.createDirectories(file.getParent());
    Files.writeString(file, content);
    return file;
  }
}
