package com.obvavik.common.http;

/**
 * HTTP request and response helpers.
 */
public final class HttpRequests {

  private HttpRequests() {}

  /** @return the value with its line breaks replaced by spaces, so it can't add header lines */
  public static String toSafeHeader(String value) {
    return value.replaceAll("[\\r\\n]", " ");
  }
}
