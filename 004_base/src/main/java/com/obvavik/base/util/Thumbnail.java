package com.obvavik.base.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates a thumbnail image of a file.
 */
public interface Thumbnail {

  /**
   * @param height the maximum height of the thumbnail in pixels
   */
  void setHeight(int height);

  /**
   * @return the maximum height of the thumbnail in pixels
   */
  int getHeight();

  /**
   * @param width the maximum width of the thumbnail in pixels
   */
  void setWidth(int width);

  /**
   * @return the maximum width of the thumbnail in pixels
   */
  int getWidth();

  /**
   * Creates the thumbnail of a file.
   *
   * @param original  the file
   * @param thumbnail where to write the thumbnail
   *
   * @return whether the thumbnail was created
   *
   * @throws IOException if the file could not be read
   */
  boolean createThumbnail(File original, File thumbnail) throws IOException;

  /**
   * Creates the thumbnail of a file.
   *
   * @param in        the contents of the file
   * @param thumbnail where to write the thumbnail
   *
   * @return whether the thumbnail was created
   */
  boolean createThumbnail(InputStream in, File thumbnail);

}
