package com.obvavik.lifecycle;

import com.obvavik.base.publication.PublicationManager;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle module of the background updates of publications.
 *
 * <p>They start with {@link PublicationManager#init()}, called by the cache module; on stop, the
 * update thread applies the updates still queued and the queue stops listening.
 */
public final class IndexingModule implements LifeCycleTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(IndexingModule.class);

  @Override
  public String name() {
    return "indexing";
  }

  @Override
  public void init(final ServletContext context) {
    // Nothing to start here: the updates begin with PublicationManager.init() in the cache module.
    LOGGER.debug("Publication updates started by the cache module");
  }

  @Override
  public void stop(final ServletContext context) {
    try {
      // LinkageError is caught as well, since stop must not throw even when a class cannot be
      // loaded during shutdown.
      PublicationManager.stop();
    } catch (RuntimeException | LinkageError ex) {
      LOGGER.warn("Unable to stop publication updates", ex);
    }
  }

}
