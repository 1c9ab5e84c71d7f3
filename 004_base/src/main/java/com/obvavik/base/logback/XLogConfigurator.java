package com.obvavik.base.logback;

import java.net.URL;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter2;

/**
 * Reconfigures logback from a configuration file on the class path.
 */
public final class XLogConfigurator {

  private static final Logger LOGGER = LoggerFactory.getLogger(XLogConfigurator.class);

  private XLogConfigurator() {
  }

  /**
   * Replaces the current logback configuration with the one in the named class path resource.
   *
   * <p>Errors are logged and the current configuration is kept when the file is missing.
   *
   * @param configName the name of the resource, for example "logback-obvavik.xml"
   */
  public static void reload(String configName) {
    ILoggerFactory factory = LoggerFactory.getILoggerFactory();
    if (!(factory instanceof LoggerContext context)) {
      LOGGER.warn("Logging is not backed by logback, {} ignored", configName);
      return;
    }
    URL url = XLogConfigurator.class.getClassLoader().getResource(configName);
    if (url == null) {
      LOGGER.warn("Logging configuration {} not found", configName);
      return;
    }
    JoranConfigurator configurator = new JoranConfigurator();
    configurator.setContext(context);
    // Reset only after the resource is found, so a missing file keeps the current configuration.
    // Reset drops the current appenders and loggers, so the new file replaces them rather than
    // adding to them.
    context.reset();
    try {
      configurator.doConfigure(url);
    } catch (JoranException ex) {
      // logback reports the details in its status
    }
    // Errors from doConfigure are swallowed above, so this status output is the only place they
    // show.
    new StatusPrinter2().printInCaseOfErrorsOrWarnings(context);
    LOGGER.info("Logging configured from {}", url);
  }

}
