package com.obvavik.base.generator;

import com.obvavik.base.generator.spi.BerliozAdaptor;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.util.Iterator;
import java.util.ServiceLoader;

import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.content.ContentGenerator;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.content.ContentStatus;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Generates structured contents (XML) based on an HTTP request.
 *
 * <p>All Generators must implement this interface. A generator can be used to produce
 * information to be included into a ObvaVik page or to generate a response entirely.
 *
 * <p>In Berlioz, an instance of a generator class must be passed every time it is called to ensure
 * thread safety.
 *
 * <p>Generators may optionally be cached, in which case you must implement {@link Cacheable} and add the
 * {@link Cached} annotation to the Generator.
 */
public interface Generator extends ContentGenerator {

  /**
   * Process the ObvaVik request.
   *
   * <p>This method should always write valid XML to the output stream.
   *
   * <p>This method should throw a {@link GeneratorException} if any error occurs not related
   * to writing the output, such as argument checking or specific errors while processing ...etc.
   * A server error is defined as one that happened within the code, and therefore should not
   * be sent to the client.
   *
   * @param req      The underlying request
   * @param res      The response object.
   *
   * @throws GeneratorException  If thrown by the generator.
   * @throws DatabaseException   If a database error occurred
   * @throws IOException         If thrown while reading input or writing output.
   */
  void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException;

  /**
   * Process the request and response using the Berlioz interfaces.
   *
   * @param req The Berlioz request.
   * @param xml The XML writer.
   *
   * @throws BerliozException If thrown by the application.
   * @throws IOException      If thrown by an underlying library.
   */
  default void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    // Looks up adaptors on every call, so each request sees whatever providers are on the class
    // path at that moment.
    ServiceLoader<BerliozAdaptor> loader = ServiceLoader.load(BerliozAdaptor.class);
    Iterator<BerliozAdaptor> adaptors = loader.iterator();
    if (adaptors.hasNext()) {
      // Convert the request and response
      // TODO Which adaptor should we use?
      BerliozAdaptor adaptor = adaptors.next();
      // Both conversions must happen before the requirement check, since the check reads the
      // converted request rather than the Berlioz one.
      GeneratorRequest request = adaptor.toRequest(req);
      GeneratorResponse response = adaptor.toResponse(xml);

      // Make sure that the parameters, group and member are found
      @Nullable
      ErrorID error = RequireErrorID.check(this, request);
      // A failed requirement writes the error and sets BAD_REQUEST, and the generator's own
      // process method is never called.
      if (error != null) {
        writeError(xml, error, error.message());
        req.setStatus(ContentStatus.BAD_REQUEST);
      } else {

        checkPermissionAndProcess(req, xml, adaptor, request, response);
      }
    } else {
      // With no adaptor registered nothing can be converted, so the request fails as unavailable
      // instead of throwing.
      writeError(xml, FrameworkErrorID.UNSPECIFIED, "ObvaVik build error");
      req.setStatus(ContentStatus.SERVICE_UNAVAILABLE);
    }
  }

  /**
   * Checks permission, runs the generator, then maps its status and any error back onto the
   * Berlioz request and output.
   */
  private void checkPermissionAndProcess(ContentRequest req, XMLWriter xml, BerliozAdaptor adaptor,
                                         GeneratorRequest request, GeneratorResponse response) throws BerliozException, IOException {
    try {
      boolean hasPermission = adaptor.hasPermission(this, request);
      if (hasPermission) {
        this.process(request, response);
        // update Berlioz status
        GeneratorStatus status = response.getStatus();
        // Only these four statuses are copied back; any other status, OK included, leaves the
        // Berlioz status unchanged.
        if (status == GeneratorStatus.ACCEPTED)
          req.setStatus(ContentStatus.ACCEPTED);
        else if (status == GeneratorStatus.CREATED)
          req.setStatus(ContentStatus.CREATED);
        else if (status == GeneratorStatus.BAD_REQUEST)
          req.setStatus(ContentStatus.BAD_REQUEST);
        else if (status == GeneratorStatus.SERVER_ERROR)
          req.setStatus(ContentStatus.INTERNAL_SERVER_ERROR);
        // Responses with a status OK may have an error
        ErrorID error = response.getErrorID();
        // Written after process, so the error element follows any XML the generator already
        // produced.
        if (error != null) {
          writeError(xml, error, response.getMessage());
        }
      } else {
        // A denied request writes no XML at all, only the FORBIDDEN status.
        req.setStatus(ContentStatus.FORBIDDEN);
      }
    } catch (GeneratorException | DatabaseException ex) {
      // Wrap it as a Berlioz exception
      throw new BerliozException("A generator or database exception occurred", ex);
    } catch (Exception ex) {
      // Runtime exceptions are rethrown unchanged, with the standard servlet error attributes set
      // so an error page can report them.
      req.setAttribute("javax.servlet.error.exception", ex);
      req.setAttribute("javax.servlet.error.exception_type", ex.getClass());
      throw ex;
    }
  }

  /**
   * The message falls back to the error's default when none is given, so the message element is
   * never null.
   */
  private static void writeError(XMLWriter xml, ErrorID error, @Nullable String message) throws IOException {
    xml.openElement("error");
    xml.attribute("id", GeneratorErrors.format(error.id()));
    xml.element("message", message != null ? message : error.message());
    xml.closeElement();
  }

}
