package com.obvavik.base.util;

import com.obvavik.common.properties.GlobalSettings;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;

/**
 * Utility class for cookies.
 */
public final class Cookies {

  /**
   * One year.
   */
  private static final int MAX_AGE = 60 * 60 * 24 * 365; // = one year

  /**
   * Utility class only.
   */
  private Cookies() {
  }

  /**
   * Returns the cookie with the specified name.
   *
   * @param request The request sent to the server.
   * @param name    The name of the cookie to be returned
   *
   * @return The cookie with that name or <code>null</code> if none was found.
   */
  public static @Nullable Cookie getCookie(HttpServletRequest request, String name) {
    // getCookies() returns null when the request has no cookies; the array overload handles that
    // case.
    return getCookie(request.getCookies(), name);
  }

  /**
   * Returns the cookie with the specified name.
   *
   * @param cookies The list of cookies
   * @param name    The name of the cookie to be returned
   *
   * @return The cookie with that name or <code>null</code> if none was found.
   */
  public static @Nullable Cookie getCookie(Cookie @Nullable [] cookies, String name) {
    // A null array means no cookies, and gives null rather than throwing.
    if (cookies == null) return null;
    for (Cookie cookie : cookies) {
      // Names are compared case-sensitively, and the first match wins when a name appears more
      // than once.
      if (cookie.getName().equals(name)) return cookie;
    }
    return null;
  }

  /**
   * Removes the cookie from the response.
   *
   * @param res  The servlet response to remove the cookie from.
   * @param name The name of the cookie.
   */
  public static void removeCookie(HttpServletResponse res, String name) {
    Cookie c = new Cookie(name, null);
    c.setHttpOnly(true);
    // A max age of zero tells the browser to delete the cookie at once.
    c.setMaxAge(0);
    // The browser only removes a cookie whose path matches the one it was set with, so this uses
    // the same site prefix as setCookie.
    c.setPath(GlobalSettings.getSitePrefix());
    c.setSecure(true);
    res.addCookie(c);
  }

  /**
   * Removes the cookie from the response.
   *
   * @param res  The servlet response to remove the cookie from.
   * @param name The name of the cookie.
   * @param path The path of the cookie.
   */
  public static void removeCookie(HttpServletResponse res, String name, String path) {
    Cookie c = new Cookie(name, null);
    c.setHttpOnly(true);
    c.setMaxAge(0);
    // Use this overload for cookies that were set on a path other than the site prefix.
    c.setPath(path);
    c.setSecure(true);
    res.addCookie(c);
  }

  /**
   * Adds a cookie to the response.
   *
   * @param res    The servlet response to add the cookie to.
   * @param name   The name of the cookie.
   * @param value  The cookie value.
   */
  public static void setCookie(HttpServletResponse res, String name, String value) {
    Cookie c = new Cookie(name, value);
    c.setHttpOnly(true);
    // The age is in seconds: 60*60*24*365 = 31,536,000.
    c.setMaxAge(MAX_AGE); // lasts for 1 year
    c.setPath(GlobalSettings.getSitePrefix());
    // Secure cookies are only sent over HTTPS, and HttpOnly keeps them out of reach of scripts.
    c.setSecure(true);
    res.addCookie(c);
  }

  /**
   * Returns the value of the cookie.
   *
   * @param req  The request to get the cookie from
   * @param name The name of the cookie
   *
   * @return The cookie value, <code>null</code> if none.
   */
  public static @Nullable String getCookieValue(HttpServletRequest req, String name) {
    Cookie c = getCookie(req, name);
    // Null both when the cookie is absent and when its value is null.
    return c == null ? null : c.getValue();
  }

}
