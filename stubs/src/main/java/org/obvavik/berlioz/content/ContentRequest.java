// Small replacement for the outside library org.obvavik.berlioz, written from the project's callers.
package org.obvavik.berlioz.content;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;

/**
 * The request given to a content generator: the HTTP request, the matched service path, the
 * parameters (request parameters and path variables) and the status to answer with.
 */
public interface ContentRequest {

  /**
   * @return The underlying HTTP request.
   */
  HttpServletRequest getHttpRequest();

  /**
   * @return The underlying HTTP response.
   */
  HttpServletResponse getHttpResponse();

  /**
   * @return The service path matched by the host.
   */
  String getPath();

  /**
   * @param name The parameter name.
   *
   * @return The first value of the parameter or path variable; <code>null</code> if absent.
   */
  @Nullable String getParameter(String name);

  /**
   * @param name The parameter name.
   * @param def  The default value.
   *
   * @return The value of the parameter, or the default if absent or empty.
   */
  String getParameter(String name, String def);

  /**
   * @return The parameters and path variables, first value per name.
   */
  Map<String, String> getParameters();

  /**
   * @param name The attribute name.
   *
   * @return The attribute of the HTTP request.
   */
  @Nullable Object getAttribute(String name);

  /**
   * Sets an attribute on the HTTP request.
   *
   * @param name  The attribute name.
   * @param value The value.
   */
  void setAttribute(String name, Object value);

  /**
   * @param status The status to answer with.
   */
  void setStatus(ContentStatus status);

}
