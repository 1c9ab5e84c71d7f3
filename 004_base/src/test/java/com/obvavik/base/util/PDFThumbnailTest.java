/*
 * Checks that PDFThumbnail renders only the first page of a saved PDF into an image that fits the
 * width and height asked, keeping the page's proportions. It also checks that a file it cannot
 * render is reported by a false result instead of an exception.
 */
package com.obvavik.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A thumbnail of the first page of a PDF, within the size asked, keeping the page's shape.
 */
class PDFThumbnailTest {

  @TempDir
  Path dir;

  @Test
  void firstPageScaledToFit() throws Exception {
    File pdf = dir.resolve("a4.pdf").toFile();
    try (PDDocument doc = new PDDocument()) {
      // The first page is 400 by 800 points, twice as tall as wide. The wide second page would
      // give a different shape, so it shows that only page one is used.
      doc.addPage(new PDPage(new PDRectangle(400, 800)));
      doc.addPage(new PDPage(new PDRectangle(800, 400)));
      doc.save(pdf);
    }
    PDFThumbnail thumbnail = new PDFThumbnail();
    thumbnail.setFilename(pdf.getName());
    thumbnail.setWidth(100);
    thumbnail.setHeight(100);
    File out = dir.resolve("thumb.jpg").toFile();
    assertTrue(thumbnail.createThumbnail(pdf, out));
    BufferedImage image = ImageIO.read(out);
    // Fitting the 400 by 800 page into a 100 by 100 box scales it by 100/800 = 0.125, giving 400 ×
    // 0.125 = 50 wide and 800 × 0.125 = 100 high.
    assertEquals(50, image.getWidth());
    assertEquals(100, image.getHeight());
  }

  @Test
  void failureIsReported() throws Exception {
    File notPDF = dir.resolve("broken.pdf").toFile();
    Files.writeString(notPDF.toPath(), "not a PDF");
    assertFalse(new PDFThumbnail().createThumbnail(notPDF, dir.resolve("t1.jpg").toFile()));
    File empty = dir.resolve("empty.pdf").toFile();
    try (PDDocument doc = new PDDocument()) {
      doc.save(empty);
    }
    // A valid PDF with no pages has no first page to render, so it also yields false.
    assertFalse(new PDFThumbnail().createThumbnail(empty, dir.resolve("t2.jpg").toFile()));
  }

}
