package com.obvavik.base.rule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jspecify.annotations.Nullable;

/**
 * Interface for any implementation providing access to an URI
 *
 */
public interface URIFetcher extends AutoCloseable {

  /**
   * Narrows AutoCloseable.close to IOException so try-with-resources callers need not catch
   * Exception.
   */
  @Override
  void close() throws IOException;

  /**
   * Return <code>true</code> if it keeps a local copy.
   *
   * @return <code>true</code> if it keeps a local copy.
   */
  boolean getCachedAccess();

  /**
   * Return access to resource content.
   *
   * @return an input stream on the content.
   *
   * @throws IOException if an I/O exception occurs.
   */
  InputStream getContent() throws IOException;

  /**
   * Return access to resource as a file.
   *
   * @return a file on the content.
   */
  @Nullable File getFile();

  /**
   * Return the content length
   *
   * @return of the content.
   */
  long getContentLength();

  /**
   * Return the content type.
   *
   * @return the content type.
   */
  String getContentType();

  /**
   * Return the last modified date.
   *
   * @return last modified date.
   */
  long getLastModified();

  /**
   * @return the fetch status.
   */
  URIFetcherStatus getStatus();

  /**
   * @return the fetch status message if not successful.
   */
  @Nullable String getStatusMessage();

  /**
   * @return the fetched URI string.
   */
  @Nullable String getURIString();

}
