package com.obvavik.common.io;

import com.obvavik.common.properties.GlobalSettings;

import java.io.File;
import java.nio.file.Path;

/**
 * Locations of files for the browser.
 */
public final class Locations {

  private Locations() {}

  /**
   * @return the URL path of a file that the web application serves (in the web application
   *         folder, not under WEB-INF), with the site prefix; otherwise its {@code file:} URL
   */
  public static String toLocation(File webapp, File f) {
    Path base = webapp.getAbsoluteFile().toPath().normalize();
    Path file = f.getAbsoluteFile().toPath().normalize();
    if (file.startsWith(base) && !file.equals(base) && !file.startsWith(base.resolve("WEB-INF"))) {
      return GlobalSettings.getSitePrefix() + '/' + base.relativize(file).toString().replace(File.separatorChar, '/');
    }
    return file.toUri().toString();
  }
}
