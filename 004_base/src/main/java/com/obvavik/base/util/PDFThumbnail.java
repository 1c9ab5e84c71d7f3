package com.obvavik.base.util;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.DefaultResourceCache;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF Thumbnail Creation. Thumbnail is created from first page of the pdf.
 */
public class PDFThumbnail implements Thumbnail {

  /**
   * The maximum number of seconds to allow when creating thumbnails.
   */
  public final static int MAX_SECONDS = 30;

  /**
   * Default image size.
   */
  private final static int DEFAULT_SIZE = 200;

  /**
   * Thread priority
   */
  private final static int THREAD_PRIORITY = Math.round(1f);

  /**
   * Creates a pool of exactly one thread for this thumbnail work.
   */
  private static ExecutorService threadPool = Executors.newFixedThreadPool(1, r -> {
    // The pool's single thread means thumbnails are created one at a time, in submission order.
    Thread t = new Thread(r, "ps-pdf-thumbnail-creator");
    // A priority of 1 equals Thread.MIN_PRIORITY.
    t.setPriority(THREAD_PRIORITY);
    return t;
  });

  static {
    // use pure Java CMYK conversion when rendering
    System.setProperty("org.apache.pdfbox.rendering.UsePureJavaCMYKConversion", "true");
    // use the KCMS color management module
    System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
  }

  /**
   * The height of the thumbnail.
   */
  private int height = DEFAULT_SIZE;

  /**
   * The width of the thumbnail.
   */
  private int width = DEFAULT_SIZE;

  /**
   * Set the height.
   *
   * @see com.obvavik.base.util.Thumbnail#setHeight(int)
   *
   * @param height the preferred height in pixels.
   */
  @Override
  public void setHeight(int height) throws IllegalArgumentException {
    this.height = height;
  }

  /**
   * @return the height in pixels of the thumbnail.
   */
  @Override
  public int getHeight() {
    return this.height;
  }

  /**
   * Set the width.
   *
   * @see com.obvavik.base.util.Thumbnail#setWidth(int)
   *
   * @param width the preferred width in pixels.
   */
  @Override
  public void setWidth(int width) throws IllegalArgumentException {
    this.width = width;
  }

  /**
   * Name of file that thumbnail will be created for. Used in logging, and is optional.
   *
   * @param filename Name of pdf file for which the thumbnail is being created.
   */
  public void setFilename(String filename) {
    this.filename = filename;
  }

  /**
   * @return the width in pixels of the thumbnail.
   */
  @Override
  public int getWidth() {
    return this.width;
  }

  /**
   * Creates a thumbnail of a PDF file.
   *
   * @param original The PDF file.
   * @param thumbnail The file where to store the thumbnail.
   *
   * @return <code>true</code> if the thumbnail was successfully created;
   *         <code>false</code> otherwise.
   *
   * @throws IOException If the PDF file could not be read.
   */
  @Override
  public boolean createThumbnail(File original, File thumbnail) throws IOException {
    try (InputStream in = new FileInputStream(original)) {
      return createThumbnail(in, thumbnail);
    }
  }

  /**
   * Creates a thumbnail of a PDF file.
   *
   * @param in        The input stream for the PDF file.
   * @param thumbnail The file where to store the thumbnail.
   *
   * @return <code>false</code> if the creation failed, was interrupted or timed out;
   *         <code>true</code> otherwise.
   */
  @Override
  public boolean createThumbnail(InputStream in, File thumbnail) {
    PDFThumbnailCreator creator = new PDFThumbnailCreator(this.filename, in, thumbnail, this.width, this.height);
    // run in the thumbnail thread pool
    Future<String> running = startThread(creator);
    // wait at most MAX_SECONDS
    try {
      // A failure inside the creator is caught there and returned as "error".
      if ("error".equals(running.get(MAX_SECONDS, TimeUnit.SECONDS))) return false;
    } catch (TimeoutException ex) {
      // A timeout returns false; cancel only interrupts the render, which may leave a partial
      // or empty thumbnail file.
      running.cancel(true);
      return false;
    } catch (InterruptedException | ExecutionException ex) {
      return false;
    }
    return true;
  }

  /**
   * Name of file thumbnail is being create for (used for logging);
   */
  private String filename = null;

  // private methods ----------------------------------------------------

  /**
   * Starts a new thread for a thumbnail creator supplied.
   *
   * @param thread The callable object.
   *
   * @return the Future for checking on the status of the thread.
   */
  private static Future<String> startThread(Callable<String> thread) {
    return threadPool.submit(thread);
  }

  // inner classes -------------------------------------------------------

  /**
   * Callable to create a thumbnail of PDF.
   *
   */
  private static class PDFThumbnailCreator implements Callable<String> {

    private final static Logger LOGGER = LoggerFactory.getLogger(PDFThumbnailCreator.class);

    /**
     * The name of the PDF file (used for logging).
     */
    private final String filename;

    /**
     * The height of the thumbnail.
     */
    private final int height;

    /**
     * The width of the thumbnail.
     */
    private final int width;

    private final InputStream in;

    private final File thumbnail;

    private PDFThumbnailCreator(String filename, InputStream in, File thumbnail, int width, int height) {
      this.filename= filename;
      this.width = width;
      this.height = height;
      this.in = in;
      this.thumbnail = thumbnail;
    }

    @Override
    public String call() {

      LOGGER.debug("Creating thumbnail ({}x{}) for PDF {}", this.width, this.height, this.filename);

      try (BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(this.thumbnail))) {

        // The whole stream is buffered in memory and pages are cached in temporary files, to limit
        // heap use on large PDFs.
        try (final PDDocument document = Loader.loadPDF(new RandomAccessReadBuffer(this.in), IOUtils.createTempFileOnlyStreamCache())) {

          // An override that does nothing stops images from being cached while the page renders,
          // keeping memory use down.
          document.setResourceCache(new DefaultResourceCache() {
            @Override
            public void put(COSObject indirect, PDXObject obj) {
              // Do not cache PDXObjects
            }
          });

          // Only the first page is rendered; a PDF with no pages throws here and returns "error".
          final PDRectangle page = document.getPage(0).getCropBox();
          float scaleWidth = this.width / page.getWidth();
          float scaleHeight = this.height / page.getHeight();
          // The smaller ratio keeps the page within both limits at its own aspect ratio; a 612x792
          // page in 200x200 gives a scale of 0.2525.
          float scale = Math.min(scaleHeight, scaleWidth);
          LOGGER.debug("Scale is {}", scale);

          final PDFRenderer pdfRenderer = new PDFRenderer(document);
          // Subsampling lets large images be read at a lower resolution, which is quicker for a
          // small output.
          pdfRenderer.setSubsamplingAllowed(true);
          final BufferedImage image = pdfRenderer.renderImage(0, scale, ImageType.RGB);
          ImageIOUtil.writeImage(image, "jpeg", bout);

        }
        return "success";
      } catch (Exception ex) {
        // Thread.interrupted() also clears the flag, so the pooled thread is free for the next
        // job.
        if (Thread.interrupted()) {
          LOGGER.error("PDF creation interrupted for {}", this.filename, ex);
          return "error";
        } else {
          LOGGER.error("Failed to create PDF for {}", this.filename, ex);
          return "error";
        }
      } finally {
        LOGGER.debug("Finished for {}!", this.filename);
      }
    }
  }

}
