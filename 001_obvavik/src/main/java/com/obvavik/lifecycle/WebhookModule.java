package com.obvavik.lifecycle;

import javax.servlet.ServletContext;

/**
 * Lifecycle module for webhooks.
 *
 * <p>This code base has no webhook sender, so there is nothing to start or stop: webhook rows
 * ({@code com.obvavik.db.model.Webhook}) are only stored and listed.
 */
public final class WebhookModule implements LifeCycleTask {

  @Override
  public String name() {
    // The name still appears in the start-up status although the module does nothing.
    return "webhook";
  }

  @Override
  public void init(final ServletContext context) {
    // no webhook delivery in this code base
  }

  @Override
  public void stop(final ServletContext context) {
    // nothing was started
  }

}
