package com.obvavik.base.generator;

import com.obvavik.base.serial.UniversalPrinter;

import java.io.IOException;
import java.io.PrintWriter;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The interface holding for information about the generator result.
 *
 */
public interface GeneratorResponse {

  /**
   * The eTag if any; <code>null</code> otherwise.
   *
   * @return The eTag if any; <code>null</code> otherwise.
   */
  @Nullable String getETag();

  /**
   * The status.
   *
   * @return The status of this generator response.
   */
  GeneratorStatus getStatus();

  /**
   * The message of the error if any.
   *
   * @return The message of the error if any.
   */
  @Nullable String getMessage();

  /**
   * The id of an error if any.
   *
   * @return The error ID if any; <code>null</code> otherwise.
   */
  @Nullable ErrorID getErrorID();

  /*
   * This methods are to be used by implementation classes
   */

  /**
   * Set eTag for this response.
   *
   * @param eTag the eTag to use in this response
   */
  void setETag(String eTag);

  /**
   * Set status.
   *
   * @param status The status.
   */
  void setStatus(GeneratorStatus status);

  /**
   * Set an error.
   *
   * <p>This will update the error ID to {@link FrameworkErrorID#UNSPECIFIED}.
   *
   * @param status  the status to use
   * @param message the error message
   */
  void setError(GeneratorStatus status, String message);

  /**
   * Set an error.
   *
   * @param status  the status to use
   * @param error   the Error to use
   */
  void setError(GeneratorStatus status, ErrorID error);

  /**
   * Set an error.
   *
   * @param status  the status to use
   * @param error   the Error to use
   * @param message the error message
   */
  void setError(GeneratorStatus status, ErrorID error, @Nullable String message);

  /**
   * The printer to output the result, typically XML.
   *
   * @return the printer to output the result.
   */
  @Deprecated PrintWriter getPrinter();

  /**
   * Returns the XML Writer.
   *
   * @return the XML Writer.
   */
  XMLWriter getXMLWriter();

  /**
   * Returns the output of the response as a Universal Printer.
   *
   * <p>This will be used by the framework to internally finalise output.
   *
   * @return the printer to output the result.
   *
   * @throws IOException if thrown by the underlying implementation
   */
  UniversalPrinter getUniversalWriter() throws IOException;

}
