package com.obvavik.lifecycle;

import javax.servlet.ServletContext;

/**
 * A module started when the web application starts and stopped when it stops.
 *
 * <p>{@link #stop(ServletContext)} is called on every module, whether or not its
 * {@link #init(ServletContext)} ran or succeeded: it must be safe to call at any time, more than
 * once, and must not throw.
 */
public interface LifeCycleTask {

  /**
   * @return the short lower-case name of the module, as shown in the start-up status
   */
  String name();

  /**
   * Starts the module.
   *
   * @param context the servlet context of the web application
   */
  void init(ServletContext context);

  /**
   * Stops what the module started.
   *
   * @param context the servlet context of the web application
   */
  void stop(ServletContext context);

}
