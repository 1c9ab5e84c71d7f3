package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

/**
 * A generator guarded by a single permission check, evaluated before it runs.
 */
public interface SingleCheck {

  /**
   * Returns the permission check for the specified request.
   *
   * @param req the generator request
   *
   * @return the check to run
   *
   * @throws DatabaseException if the objects of the check could not be loaded
   */
  PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException;

}
