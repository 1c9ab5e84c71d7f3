/*
 * Resolves a URI to content either held inline in the first Content of a PSML URI's XLink or as a
 * file under the web application's real path. The constructor works out the status, content type
 * and last-modified time up front. getContent opens one stream on first call, later calls return
 * that same stream, and close releases it. A NOT_FOUND fetcher keeps a null content type and -1 as
 * last-modified.
 */
package com.obvavik.base.rule;

import com.obvavik.base.document.URIException;
import com.obvavik.base.util.Medias;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

/**
 * Internal URI (local file)
 */
public final class InternalURIFetcher implements URIFetcher {

  /**
   * The URL
   */
  private final String uriString;
  private final @Nullable HttpServletRequest req;

  protected URIFetcherStatus status = URIFetcherStatus.UNDEFINED;
  protected @Nullable String statusMessage = null;

  private @Nullable File uriFile = null;
  private @Nullable String uriContent = null;
  private @Nullable String contentType = null;
  private long lastModified = -1;
  private @Nullable InputStream uriIS = null;

  /**
   * @param uri  the URI
   * @param req  the HTTP request
   *
   * @throws URIException If a URI is found to be malformed and not redirect to another URI
   */
  public InternalURIFetcher(URI uri, @Nullable HttpServletRequest req) throws URIException {
    this.uriString = URIRule.getURIString(uri);
    this.req = req;
    if (URIRule.isPSML(uri)) {
      XLink xl = uri.getXLink();
      if (xl != null && xl.getContents().hasNext())
        this.uriContent = ((Content) xl.getContents().next()).getData();
    }

    // With inline content, no file is resolved and uriFile stays null.
    if (this.uriContent == null) {
      try {
        URL url = new URL(this.uriString);
        String realPath = URIRule.getRealPath(Settings.getContextPath(), url.getFile());
        this.uriFile = new File(realPath);
        // A missing path is still accepted for a folder URI, which then reaches the "folder"
        // branch below.
        if (!this.uriFile.exists() && !uri.isFolder()) {
          this.status = URIFetcherStatus.NOT_FOUND;
          this.statusMessage = "The path " + url.getFile() + " could not be found on this web server";
          return;
        }
      } catch (IOException ex) {
        throw new URIException("Unable to retrieve URI", ex);
      }
    }

    // The folder type comes from the URI flag or from the resolved file being a directory, so a
    // physical directory counts even if the URI is not flagged.
    if (uri.isFolder() || (this.uriFile != null && this.uriFile.isDirectory())) {
      this.contentType = "folder";
    } else {
      // Grab MIME type from filename
      int i = this.uriString.lastIndexOf('/');
      if (i == -1)
        throw new IllegalStateException("URL is invalid:" + this.uriString);
      // Takes the extension after the last slash and dot, lower-cased: "/docs/a.PDF" gives "pdf",
      // and "/docs/README" gives "".
      String filename = this.uriString.substring(i + 1);
      String ext = "";
      i = filename.lastIndexOf('.');
      if (i != -1) ext = filename.substring(i+1).toLowerCase();
      this.contentType = Medias.getMediaType(ext);

    }

    // Extract Last Modification Date
    if (this.uriFile != null || uri.getDateCreated() != null) {
      // The file's modification time wins over the URI's creation date, which is used only for
      // inline content.
      this.lastModified = this.uriFile != null ? this.uriFile.lastModified() : uri.getDateCreated().getTime();
    }

    this.status = URIFetcherStatus.SUCCESS;
  }

  @Override
  public void close() throws IOException {
    if (this.uriIS != null) {
      this.uriIS.close();
    }
  }

  @Override
  public boolean getCachedAccess() {
    // getSession(false) does not create a session, so a request without one, or a null request,
    // gives false.
    return this.req != null && GroupURIRule.getCachedAccess(req.getSession(false), this.uriString);
  }

  @Override
  public InputStream getContent() throws IOException {
    // The stream is built once and never rewound, so a second caller gets it in whatever state the
    // first left it.
    if(this.uriIS == null) {
      if (this.uriContent != null) {
        this.uriIS = new ByteArrayInputStream(this.uriContent.getBytes(StandardCharsets.UTF_8));
      } else if (!"folder".equals(this.contentType) && !this.uriFile.isDirectory()) {
        this.uriIS = new FileInputStream(this.uriFile);
      } else {
        // Folders yield an empty stream rather than an error.
        this.uriIS = new ByteArrayInputStream(new byte[0]);
      }
    }
    return this.uriIS;
  }

  @Override
  public @Nullable File getFile() {
    return this.uriFile;
  }

  @Override
  public long getContentLength() {
    // Counts UTF-8 bytes to match what getContent yields: "é" is one character but two bytes.
    return this.uriContent != null ? this.uriContent.getBytes(StandardCharsets.UTF_8).length : this.uriFile.length();
  }

  @Override
  public @Nullable String getContentType() {
    return this.contentType;
  }

  @Override
  public long getLastModified() {
    return this.lastModified;
  }

  @Override
  public URIFetcherStatus getStatus() {
    return this.status;
  }

  @Override
  public @Nullable String getStatusMessage() {
    return this.statusMessage;
  }

  @Override
  public String getURIString() {
    return this.uriString;
  }
}
