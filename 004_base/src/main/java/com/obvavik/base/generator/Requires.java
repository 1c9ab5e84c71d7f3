package com.obvavik.base.generator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares what a generator needs from the request; checked by {@link RequireErrorID#check} before
 * the generator runs.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Requires {

  /**
   * @return the names of the parameters that must be present
   */
  String[] parameters() default {};

  /**
   * @return whether the request must have a group
   */
  boolean group() default false;

  /**
   * @return whether the request must have a member
   */
  boolean member() default false;

  /**
   * @return whether the request must have a URI
   */
  boolean uri() default false;

  /**
   * @return whether the request must have a database
   */
  boolean database() default false;

}
