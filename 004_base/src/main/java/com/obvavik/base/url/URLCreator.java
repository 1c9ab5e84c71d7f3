package com.obvavik.base.url;

import com.obvavik.base.FoundationException;
import com.obvavik.db.Database;
import com.obvavik.db.model.URI;

/**
 * Creates the record of a URL that links point to but that is not in the database yet.
 */
public interface URLCreator {

  /**
   * Creates the URI for the specified URL.
   *
   * @param href     the URL
   * @param db       the database
   * @param external whether the URL is external
   *
   * @return the new URI
   *
   * @throws FoundationException if the URI could not be created
   */
  URI create(String href, Database db, boolean external) throws FoundationException;

}
