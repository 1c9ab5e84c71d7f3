package com.obvavik.db.util;

/**
 * Group URI helpers.
 */
public final class GroupURIs {

  private GroupURIs() {
  }

  /** @return The folder path of a group URI pattern: without a trailing "/*", "/%" or "/". */
  public static String truncatePath(String path) {
    String p = path.endsWith("/*") || path.endsWith("/%") ? path.substring(0, path.length() - 2) : path;
    return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
  }
}
