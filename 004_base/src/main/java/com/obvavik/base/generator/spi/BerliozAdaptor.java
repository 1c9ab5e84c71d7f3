package com.obvavik.base.generator.spi;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Connects generators to the Berlioz host; loaded with {@link java.util.ServiceLoader} by
 * {@link Generator#process(ContentRequest, XMLWriter)}.
 */
public interface BerliozAdaptor {

  /**
   * Turns the Berlioz request into a generator request.
   *
   * @param req the Berlioz request
   *
   * @return the generator request
   *
   * @throws BerliozException if the request cannot be prepared
   * @throws IOException      if thrown while reading the request
   */
  GeneratorRequest toRequest(ContentRequest req) throws BerliozException, IOException;

  /**
   * Returns the generator response that writes to the specified XML writer.
   *
   * @param xml the XML writer of the host
   *
   * @return the generator response
   */
  GeneratorResponse toResponse(XMLWriter xml);

  /**
   * Checks whether the request may run the generator.
   *
   * @param generator the generator
   * @param req       the generator request
   *
   * @return whether access is allowed
   *
   * @throws GeneratorException if the generator cannot build its check
   * @throws DatabaseException  if the objects of the check cannot be loaded
   */
  boolean hasPermission(Generator generator, GeneratorRequest req) throws GeneratorException, DatabaseException;

}
