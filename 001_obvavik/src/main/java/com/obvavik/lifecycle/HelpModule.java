package com.obvavik.lifecycle;

import com.obvavik.ai.util.Help;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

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
    if (!Files.isDirectory(root)) {
      LOGGER.info("No help articles at {}", root);
      return;
    }
    try (Stream<Path> files = Files.walk(root)) {
      long count = files.filter(p -> p.toString().endsWith(".psml")).count();
      LOGGER.info("{} help articles at {}", count, root);
    } catch (IOException ex) {
      LOGGER.warn("Unable to list the help articles at {}", root, ex);
    }
  }

  @Override
  public void stop(final ServletContext context) {
    // nothing was started
  }

}
