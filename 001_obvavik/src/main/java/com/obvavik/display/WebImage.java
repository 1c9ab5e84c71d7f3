package com.obvavik.display;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An image sent in an HTTP response; serializable so that it can be kept in a persistent cache.
 */
public interface WebImage extends Serializable {

  /**
   * Writes the headers and bytes of the image; the status is set by the caller.
   *
   * @param res the HTTP response
   * @throws IOException if the image cannot be written
   */
  void write(HttpServletResponse res) throws IOException;

  /**
   * Writes the image, or answers 304 (Not Modified) when the request's {@code If-None-Match} or
   * {@code If-Modified-Since} header shows that the client already has it.
   *
   * @param req the HTTP request
   * @param res the HTTP response
   * @throws IOException if the image cannot be written
   */
  default void write(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String match = req.getHeader("If-None-Match");
    boolean notModified;
    if (match != null) {
      // If-None-Match wins over If-Modified-Since. A substring test, so a list of tags, or a weak
      // W/ tag holding this quoted tag, also matches.
      notModified = match.contains(etag());
    } else {
      long since = -1;
      try {
        // getDateHeader gives -1 when the header is absent and throws when it is not a date.
        since = req.getDateHeader("If-Modified-Since");
      } catch (IllegalArgumentException ex) {
        // not a date: send the image
      }
      // Both times are cut to whole seconds, as HTTP dates carry no milliseconds; e.g. 1500 ms
      // against 1000 ms is second 1 on both sides, so 304.
      notModified = since >= 0 && lastModified() / 1000 <= since / 1000;
    }
    if (notModified) {
      res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      // A 304 has no body but repeats the tag.
      res.setHeader("ETag", etag());
    } else {
      write(res);
    }
  }

  /**
   * @return the entity tag of the image, quoted
   */
  String etag();

  /**
   * @return when the image last changed (epoch milliseconds)
   */
  long lastModified();

}
