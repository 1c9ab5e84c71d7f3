package com.obvavik.lifecycle;

import com.obvavik.ai.util.Help;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle module for the help articles ({@code weborganic/help}): reports whether they are
 * there. Their embeddings are kept up to date by the AI module.
 */
public final class HelpModule implements LifeCycleTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(HelpModule.class);

  @Override
  public String name() {
    return "help";
  }

  @Override
  public void init(final ServletContext context) {
    Path root = Help.getHelpRoot();
    // A missing help folder is only logged, not thrown, so it is not reported as a failed start.
    LOGGER.info(Files.isDirectory(root) ? "Help articles at {}" : "No help articles at {}", root);
  }

  @Override
  public void stop(final ServletContext context) {
    // nothing was started
  }

}
