package com.obvavik.base.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.util.FileAttribute;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.Medias;
import com.obvavik.common.util.ISO8601;
import com.obvavik.testing.TestWebApp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File inspection (as the loading zone's files call it) and media types.
 */
class FileInspectionTest {

  @TempDir
  Path dir;

  @Test
  void inspectPDFAndKeepAttributesCached() throws Exception {
    File pdf = dir.resolve("report.pdf").toFile();
    Calendar created = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    created.setTimeInMillis(1_700_000_000_000L);
    try (PDDocument doc = new PDDocument()) {
      doc.addPage(new PDPage());
      doc.getDocumentInformation().setAuthor("  Ann Author ");
      doc.getDocumentInformation().setTitle("Annual report");
      doc.getDocumentInformation().setSubject("   ");
      doc.getDocumentInformation().setCreationDate(created);
      doc.save(pdf);
    }
    Map<FileAttribute, String> atts = FileInspection.inspect(pdf);
    assertEquals("Ann Author", atts.get(FileAttribute.DOCINFO_AUTHOR));
    assertEquals("Annual report", atts.get(FileAttribute.DOCINFO_TITLE));
    assertFalse(atts.containsKey(FileAttribute.DOCINFO_SUBJECT));
    assertEquals(ISO8601.DATETIME.format(1_700_000_000_000L), atts.get(FileAttribute.DOCINFO_CREATIONDATE));
    // the cache keeps attributes until the file changes
    FileAttributes.putAttributes(pdf, atts);
    assertSame(atts, FileAttributes.getAttributes(new File(pdf.getPath())));
    assertTrue(pdf.setLastModified(pdf.lastModified() - 10_000));
    assertNull(FileAttributes.getAttributes(pdf));
    // unknown or upper-case extensions have no inspector
    assertTrue(FileInspection.inspect(dir.resolve("REPORT.PDF").toFile()).isEmpty());
  }

  @Test
  void inspectImageExifWithRotation() throws Exception {
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
    byte[] plain = jpeg.toByteArray();
    byte[] exif = exif();
    File image = dir.resolve("photo.jpg").toFile();
    try (FileOutputStream out = new FileOutputStream(image)) {
      out.write(plain, 0, 2);
      out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) ((exif.length + 2) >> 8), (byte) (exif.length + 2)});
      out.write(exif);
      out.write(plain, 2, plain.length - 2);
    }
    Map<FileAttribute, String> atts = FileInspection.inspect(image);
    assertEquals("Acme", atts.get(FileAttribute.EXIF_MAKE));
    assertEquals("2.8", atts.get(FileAttribute.EXIF_F_NUMBER));
    // orientation 6: the 4000x3000 stored image is shown 3000 wide and 4000 high
    assertEquals("3000", atts.get(FileAttribute.EXIF_IMAGE_WIDTH));
    assertEquals("4000", atts.get(FileAttribute.EXIF_IMAGE_HEIGHT));
  }

  @Test
  void inspectOfficeAndPSML() throws Exception {
    File docx = dir.resolve("letter.docx").toFile();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(docx))) {
      zip.putNextEntry(new ZipEntry("docProps/core.xml"));
      zip.write(("<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\""
          + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dcterms=\"http://purl.org/dc/terms/\">"
          + "<dc:title>Letter</dc:title><dc:creator>Bob</dc:creator><cp:keywords> </cp:keywords>"
          + "<dcterms:created>2024-01-02T03:04:05Z</dcterms:created><title>not dc</title></cp:coreProperties>")
          .getBytes(StandardCharsets.UTF_8));
    }
    Map<FileAttribute, String> office = FileInspection.inspect(docx);
    assertEquals(Map.of(FileAttribute.DC_TITLE, "Letter", FileAttribute.DC_CREATOR, "Bob",
        FileAttribute.DCTERMS_CREATED, "2024-01-02T03:04:05Z"), office);

    File psml = dir.resolve("notes.psml").toFile();
    Files.writeString(psml.toPath(), "<document level=\"portable\" type=\"default\"><documentinfo>"
        + "<uri title=\"Notes\" docid=\"n-1\" documenttype=\"minutes\" decodedpath=\"/ps/proj/notes.psml\">"
        + "<description>About</description><labels>,a,b,</labels></uri></documentinfo>"
        + "<metadata><properties><property name=\"p\" value=\"v\"/></properties></metadata></document>");
    Map<FileAttribute, String> atts = FileInspection.inspect(psml);
    assertEquals("portable", atts.get(FileAttribute.PSML_LEVEL));
    assertEquals("minutes", atts.get(FileAttribute.DOCUMENT_TYPE));
    assertEquals("psml-minutes-", atts.get(FileAttribute.BEHAVIOR));
    assertEquals("Notes", atts.get(FileAttribute.TITLE));
    assertEquals("n-1", atts.get(FileAttribute.DOCUMENT_ID));
    assertEquals("notes", atts.get(FileAttribute.FILENAME));
    assertEquals(".psml", atts.get(FileAttribute.EXTENSION));
    assertEquals("a,b", atts.get(FileAttribute.LABELS));
    assertEquals("About", atts.get(FileAttribute.DESCRIPTION));
    assertEquals("true", atts.get(FileAttribute.HAS_METADATA));
    // a file's metadata PSML describes it without naming it
    Map<FileAttribute, String> described = FileInspection.inspectPSML(docx, psml);
    assertEquals("Notes", described.get(FileAttribute.TITLE));
    assertFalse(described.containsKey(FileAttribute.FILENAME) || described.containsKey(FileAttribute.BEHAVIOR));
  }

  @Test
  void mediaTypes() {
    TestWebApp.folder();
    assertEquals("application/pdf", Medias.getMediaType(new File("a/b.tar.PDF")));
    assertEquals(Medias.UNKNOWN_MEDIATYPE, Medias.getMediaType(new File("x.unknownext")));
    assertNull(Medias.getMediaType(new File("README")));
    assertEquals("text/plain", Medias.getMediaType(new File("README"), "text/plain"));
    assertEquals("application/vnd.obvavik.psml+xml", Medias.getMediaTypeForPath("/ps/a/b.psml"));
    assertTrue(Medias.isText("application/vnd.obvavik.psml+xml") && Medias.isText("application/json"));
    assertFalse(Medias.isText("image/jpeg") || Medias.isText(null));
  }

  /** An EXIF segment: Make, orientation 6, and an Exif IFD with f/2.8 and 4000x3000. */
  private static byte[] exif() {
    ByteBuffer b = ByteBuffer.allocate(128);
    b.put("Exif\0\0".getBytes(StandardCharsets.US_ASCII)).put("MM".getBytes(StandardCharsets.US_ASCII))
        .putShort((short) 42).putInt(8);
    // IFD0 at 8: 3 entries, next IFD 0; data follows at 8 + 2 + 36 + 4 = 50
    b.putShort((short) 3);
    b.putShort((short) 0x010F).putShort((short) 2).putInt(5).putInt(50);
    b.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) 6).putShort((short) 0);
    b.putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(56);
    b.putInt(0).put("Acme\0\0".getBytes(StandardCharsets.US_ASCII));
    // Exif IFD at 56: 3 entries, rational at 56 + 2 + 36 + 4 = 98
    b.putShort((short) 3);
    b.putShort((short) 0x829D).putShort((short) 5).putInt(1).putInt(98);
    b.putShort((short) 0xA002).putShort((short) 4).putInt(1).putInt(4000);
    b.putShort((short) 0xA003).putShort((short) 4).putInt(1).putInt(3000);
    b.putInt(0).putInt(28).putInt(10);
    byte[] out = new byte[b.position()];
    b.flip().get(out);
    return out;
  }

}
