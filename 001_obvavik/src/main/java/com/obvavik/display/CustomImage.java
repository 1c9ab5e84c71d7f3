package com.obvavik.display;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

/**
 * An image made of stored bytes, such as a picture uploaded by a member.
 */
public final class CustomImage implements WebImage {

  /**
   * Changing this makes images already serialized in the cache unreadable.
   */
  private static final long serialVersionUID = 20251201L;

  private final byte[] data;

  private final String mediaType;

  private final long lastModified;

  /**
   * @param data         the bytes of the image
   * @param mediaType    the media type of the image, such as "image/png"
   * @param lastModified when the image last changed (epoch milliseconds)
   */
  public CustomImage(byte[] data, String mediaType, long lastModified) {
    // The copy keeps later changes to the caller's array out of the bytes sent and out of the
    // entity tag.
    this.data = data.clone();
    this.mediaType = mediaType;
    this.lastModified = lastModified;
  }

  @Override
  public void write(HttpServletResponse res) throws IOException {
    res.setContentType(this.mediaType);
    res.setContentLength(this.data.length);
    res.setDateHeader("Last-Modified", this.lastModified);
    res.setHeader("ETag", etag());
    res.getOutputStream().write(this.data);
  }

  @Override
  public String etag() {
    // The tag joins the time and the content hash in hex, so it changes when either changes; e.g.
    // time 255 and hash 16 give "ff-10" in quotes.
    return "\"" + Long.toHexString(this.lastModified) + '-' + Integer.toHexString(Arrays.hashCode(this.data)) + "\"";
  }

  @Override
  public long lastModified() {
    return this.lastModified;
  }

}
