package com.obvavik.base.logback;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Base class for named loggers of XML events.
 *
 * <p>Each event is logged as one XML element by the slf4j logger
 * <code>com.obvavik.xlog.[name]</code>.
 */
public abstract class XLoggerAdaptor {

  private final String name;

  private final Logger logger;

  /**
   * @param name the name of this log, for example "Mail"
   */
  protected XLoggerAdaptor(String name) {
    this.name = name;
    this.logger = LoggerFactory.getLogger("com.obvavik.xlog." + name);
  }

  /**
   * @param event the event to log as information
   */
  public void info(XLoggable event) {
    log(Level.INFO, event);
  }

  /**
   * @param event the event to log as a warning
   */
  public void warn(XLoggable event) {
    log(Level.WARN, event);
  }

  /**
   * @param event the event to log as an error
   */
  public void error(XLoggable event) {
    log(Level.ERROR, event);
  }

  private void log(Level level, XLoggable event) {
    // Returns before any XML is built when the level is off, so disabled logs cost only this
    // check.
    if (!this.logger.isEnabledForLevel(level)) return;
    StringBuilder xml = new StringBuilder("<log name=\"").append(escape(this.name)).append('"');
    XLoggable.TYPE type = event.getType();
    // A null value leaves the attribute out entirely (see attribute). The type is written in lower
    // case, "start" or "end".
    attribute(xml, "type", type == null ? null : type.name().toLowerCase());
    attribute(xml, "ticket", event.getTicket());
    attribute(xml, "user", event.getUser());
    attribute(xml, "title", event.getTitle());
    Long groupId = event.getGroupID();
    attribute(xml, "groupid", groupId == null ? null : groupId.toString());
    attribute(xml, "group", event.getGroup());
    xml.append('>');
    try {
      // What the event appends goes inside the element unescaped, so the event must escape its own
      // text.
      event.toXMLLog(xml);
    } catch (IOException ex) {
      // A StringBuilder does not throw
      throw new IllegalStateException(ex);
    }
    // The closing tag is added only after the event has written, so the entry is one complete
    // element.
    this.logger.atLevel(level).log(xml.append("</log>").toString());
  }

  private static void attribute(StringBuilder xml, String name, @Nullable String value) {
    // Both the name and the value come from this class, and only the value is escaped.
    if (value != null) xml.append(' ').append(name).append("=\"").append(escape(value)).append('"');
  }

  /**
   * Escapes the characters that are not allowed in XML text or attribute values.
   *
   * @param text the text to escape
   *
   * @return the escaped text
   */
  static String escape(String text) {
    return XML.escape(text, true, false);
  }

}
