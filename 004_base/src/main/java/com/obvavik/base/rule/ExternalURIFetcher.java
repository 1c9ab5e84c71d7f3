/*
 * Presents an external URI as a small internet-shortcut text document instead of fetching it.
 * getContent builds that body on its first call and keeps the same stream until close. Status and
 * message keep their initial success values here. Cached access is delegated to GroupURIRule
 * through the request's existing session.
 */
package com.obvavik.base.rule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

public final class ExternalURIFetcher implements URIFetcher {

  private final @Nullable HttpServletRequest req;
  private final String uriString;
  protected URIFetcherStatus status = URIFetcherStatus.SUCCESS;
  protected @Nullable String statusMessage = null;
  private @Nullable InputStream uriIS = null;

  public ExternalURIFetcher(String uristring, @Nullable HttpServletRequest req) {
    this.uriString = uristring;
    this.req = req;
  }

  @Override
  public void close() throws IOException {
    if (uriIS != null)
      uriIS.close();
  }

  @Override
  public boolean getCachedAccess() {
    // getSession(false) does not create a session, and a fetcher built without a request always
    // reports no cached access.
    return req != null && GroupURIRule.getCachedAccess(req.getSession(false), this.uriString);
  }

  @Override
  public InputStream getContent() {
    // Later calls return the same stream, so a caller that has already read it sees its current
    // position.
    if (uriIS == null) {
      String shortcut = "[InternetShortcut]\nURL=" + this.uriString;
      this.uriIS = new ByteArrayInputStream(shortcut.getBytes(StandardCharsets.UTF_8));
    }
    return this.uriIS;
  }

  @Nullable
  @Override
  public File getFile() {
    // There is no backing file, so callers must read the body through getContent.
    return null;
  }

  /**
   * Counts UTF-8 bytes to match the bytes served by getContent; a 10-byte URI gives 10 + 23 = 33.
   */
  @Override
  public long getContentLength() {
    // 23 is the length of the "[InternetShortcut]\nURL=" header
    return this.uriString.getBytes(StandardCharsets.UTF_8).length + 23;
  }

  @Override
  public String getContentType() {
    return "text/url";
  }

  @Override
  public long getLastModified() {
    return 0;
  }

  @Override
  public URIFetcherStatus getStatus() {
    return this.status;
  }

  @Nullable
  @Override
  public String getStatusMessage() {
    return this.statusMessage;
  }

  @Override
  public String getURIString() {
    return this.uriString;
  }

}
