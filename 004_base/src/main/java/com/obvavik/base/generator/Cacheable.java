package com.obvavik.base.generator;

import com.obvavik.db.DatabaseException;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * A generator that can be cached, and that can produce an eTag for a given request.
 *
 */
public interface Cacheable {
   /**
    * Returns an eTag based on the specified request if it is cacheable.
    *
    * @param req The corresponding request.
    *
    * @return an eTag when not <code>null</code>; or <code>null</code> if no unique eTag could be produced.
    *
    * @throws GeneratorException  If thrown by the generator.
    * @throws DatabaseException   If a database error occurred while building the eTag
    * @throws IOException         If thrown while reading input or writing output.
    */
  @Nullable String getETag(GeneratorRequest req) throws GeneratorException, DatabaseException, IOException;
}
