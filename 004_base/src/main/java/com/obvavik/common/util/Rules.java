package com.obvavik.common.util;

import java.util.Locale;

/**
 * Rules shared by URL handling.
 */
public final class Rules {

  private Rules() {}

  /** @return the default port of the scheme (http 80, https 443, ftp 21), or -1 if unknown */
  public static int getDefaultPort(String scheme) {
    return switch (scheme.toLowerCase(Locale.ROOT)) {
      case "http" -> 80;
      case "https" -> 443;
      case "ftp" -> 21;
      default -> -1;
    };
  }
}
