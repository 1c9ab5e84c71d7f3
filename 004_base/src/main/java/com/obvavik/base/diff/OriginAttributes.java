package com.obvavik.base.diff;

import java.util.List;

import org.obvavik.diffx.token.AttributeToken;

/**
 * The attributes that mark a run of text coming from an origin.
 *
 * @param <T> the type of origin
 */
@FunctionalInterface
public interface OriginAttributes<T> {

  /**
   * @param origin the origin of the text
   * @return the attributes to write on the element wrapping the text
   */
  List<AttributeToken> attributes(T origin);
}
