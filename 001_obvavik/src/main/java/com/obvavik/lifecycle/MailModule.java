package com.obvavik.lifecycle;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.mail.IncomingMailHandler;

import javax.servlet.ServletContext;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Lifecycle module that runs the SMTP server receiving incoming mail, each message being handled
 * by an {@link IncomingMailHandler}.
 *
 * <p>The server listens on the port of the global setting {@code smtpIncomingPort}; it is not
 * started when that setting is absent or not a port number.
 */
public final class MailModule implements LifeCycleTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(MailModule.class);

  private @Nullable SMTPServer server = null;

  @Override
  public String name() {
    return "mail";
  }

  @Override
  public synchronized void init(final ServletContext context) {
    int port = GlobalSettings.getInt("smtpIncomingPort", -1);
    // The default -1 makes an absent setting fail this range check. An out-of-range number also
    // disables mail, with the same log message.
    if (port <= 0 || port > 65535) {
      LOGGER.info("Incoming mail disabled: no 'smtpIncomingPort' setting");
      return;
    }
    // A second init keeps the running server instead of binding the port again.
    if (this.server != null) return;
    // The handler's shutdown flag is cleared before the server starts taking messages.
    IncomingMailHandler.setShutdown(false);
    SMTPServer smtp = SMTPServer.port(port)
        .messageHandlerFactory(ctx -> new IncomingMailHandler())
        .build();
    smtp.start();
    // Set only after start succeeds, so a failed start leaves nothing for stop to stop.
    this.server = smtp;
    LOGGER.info("Incoming mail server listening on port {}", smtp.getPortAllocated());
  }

  @Override
  public synchronized void stop(final ServletContext context) {
    // The field is cleared first, so a second stop returns at once even when this stop throws.
    SMTPServer smtp = this.server;
    this.server = null;
    if (smtp == null) return;
    try {
      smtp.stop();
      LOGGER.info("Incoming mail server stopped");
    } catch (RuntimeException ex) {
      LOGGER.warn("Unable to stop the incoming mail server", ex);
    }
  }

}
