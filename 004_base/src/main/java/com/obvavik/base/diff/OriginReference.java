package com.obvavik.base.diff;

/**
 * How the origin of a tracked token is written as an attribute value.
 *
 * @param <T> the type of origin
 */
@FunctionalInterface
public interface OriginReference<T> {

  /**
   * @param origin the origin of a token
   * @return the reference to the origin, for example its ID
   */
  String getReference(T origin);
}
