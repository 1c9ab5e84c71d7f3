package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The request passed to a generator.
 *
 * <p>This interface contains the objects and data provided by the requester.
 */
public interface GeneratorRequest {

  /**
   * Returns the value of a request parameter as a String,
   * or <code>null</code> if the parameter does not exist.
   *
   * <pre>{@code
   *
   *     String ospace = req.getParameter("ospace");
   *     if (ospace != null)
   *       ...
   * }</pre>
   *
   * <p>You should only use this method when you are sure the
   * parameters has only one value.
   *
   * @param name          a String specifying the name of the parameter
   *
   * @return              a String representing the single value of the parameter
   *
   * @see                 #getParameters
   *
   */
  @Nullable String getParameter(String name);

  /**
   * Returns the value of a request parameter as a String,
   * or the default value if the parameter does not exist.
   *
   * @param name          a String specifying the name of the parameter
   * @param def           a default value
   *
   * @return              a String representing the single value of the parameter or default value if not specified
   */
  String getParameter(String name, String def);

  /**
   * Returns the value of a request parameter as a long,
   * or the default value if the parameter does not exist.
   *
   * @param name          a String specifying the name of the parameter
   * @param def           a default value
   *
   * @return              a long value of the parameter or default value if not specified
   */
  long getParameter(String name, long def);

  /**
   * Returns the value of a request parameter as a boolean,
   * or the default value if the parameter does not exist.
   *
   * @param name          a String specifying the name of the parameter
   * @param def           a default value
   *
   * @return              a boolean value of the parameter or default value if not specified
   */
  boolean getParameter(String name, boolean def);

  /**
   * Returns the value of a request parameter as a String,
   * or <code>null</code> if the parameter does not exist.
   *
   * <pre>{@code
   *
   *     String ospace = req.getParameter("ospace");
   *     if (ospace != null)
   *       ...
   * }</pre>
   *
   * <p>You should only use this method when you are sure the
   * parameters has only one value.
   *
   * @param parameter     the parameter to retrieve
   *
   * @return              a String representing the single value of the parameter
   *
   * @see                 #getParameters
   *
   */
  @Nullable String getParameter(Parameter parameter);

  /**
   * Returns the value of a request parameter as a String,
   * or the default value if the parameter does not exist.
   *
   * @param parameter     the parameter to retrieve
   * @param def           a default value
   *
   * @return              a String representing the single value of the parameter or default value if not specified
   */
  String getParameter(Parameter parameter, String def);

  /**
   * Returns the non empty value of a request parameter as a String,
   * or <code>null</code> if the parameter does not exist, value is empty.
   *
   * @param parameter     the parameter to retrieve
   *
   * @return              a String representing the non empty single value of the parameter
   */
  @Nullable String getNonEmptyParameter(Parameter parameter);

  /**
   * Returns the value of a request parameter as a long,
   * or the default value if the parameter does not exist.
   *
   * @param parameter     the parameter to retrieve
   * @param def           a default value
   *
   * @return              a long value of the parameter or default value if not specified
   */
  long getParameter(Parameter parameter, long def);

  /**
   * Returns the value of a request parameter as a boolean,
   * or the default value if the parameter does not exist.
   *
   * @param parameter     the parameter to retrieve
   * @param def           a default value
   *
   * @return              a boolean value of the parameter or default value if not specified
   */
  boolean getParameter(Parameter parameter, boolean def);

  /**
   * The parameters specified in the request.
   *
   * @return Returns a Map of String parameters; nether <code>null</code> key nor value.
   */
  Map<String, String> getParameters();

  /**
   * The database associated with this request.
   *
   * @return The database mandatory in most case.
   */
  Database getDatabase();

  /**
   * Allow subclass to get the transaction.
   *
   * @return The transaction requested.
   */
  Transaction getTransaction();

  /**
   * The group associated with this request.
   *
   * @return The group.
   */
  @Nullable Group getGroup();

  /**
   * The member associated with this request.
   *
   * <p>Depending on the request handler, this may return the authenticated member or any of the member specified in the parameters.
   *
   * @return The associated member.
   */
  @Nullable Member getMember();

  /**
   * The authenticated member associated with this request.
   *
   * @return The authenticated member if any.
   */
  @Nullable Member getAuthenticatedMember();

  /**
   * The URI object associated with this request, optional.
   *
   * @return The associated URI.
   */
  @Nullable URI getURI();

  /**
   * Returns the host name for this request (without http:// of parameters).
   *
   * @return The host name used to request this generator.
   */
  String getHostName();

  /**
   * Returns the eTag in case the request supports caching.
   *
   * @return The eTag if any; <code>null</code> otherwise.
   */
  @Nullable String getETag();

  /**
   * Returns the corresponding logger.
   *
   * @param o the object doing the logging.
   *
   * @return the corresponding logger
   */
  Logger getLogger(Object o);

  /**
   * Returns the underlying HTTP request.
   *
   * TODO Remove this as soon as possible
   *
   * @return the underlying HTTP request.
   */
  HttpServletRequest getHttpServletRequest();

  /**
   * Returns the contents of the request body as a String.
   * @return the contents of the request body; optional.
   * @throws IOException If thrown while reading the request.
   */
  @Nullable String getContent() throws IOException;

  /**
   * Returns the content of the specified header.
   * @param name the header name.
   *
   * @return the content of the specified header.
   */
  @Nullable String getHeader(String name);

  /**
   * Returns the contents of the request body as a byte array.
   * <br>
   * Will possibly be uncompressed.
   *
   * @return the contents of the request body; possibly <code>null</code>.
   * @throws IOException If thrown while reading the request.
   */
  byte @Nullable [] getData() throws IOException;

  /**
   * TODO replace with output
   * @return The output type.
   */
  OutputType getOutputType();

}
