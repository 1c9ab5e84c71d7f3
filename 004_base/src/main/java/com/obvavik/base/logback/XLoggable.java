package com.obvavik.base.logback;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * An event that can write itself as one XML log entry.
 */
public interface XLoggable {

  /**
   * Whether an event starts or ends something.
   */
  enum TYPE { START, END }

  /**
   * Appends the XML of this event.
   *
   * @param xml where to write the XML
   *
   * @throws IOException if thrown by the appendable
   */
  void toXMLLog(Appendable xml) throws IOException;

  /**
   * @return the ticket (for example the ID of a process) if any
   */
  @Nullable String getTicket();

  /**
   * @return the user who triggered the event
   */
  String getUser();

  /**
   * @return the title of the event
   */
  String getTitle();

  /**
   * @return the ID of the group the event relates to, if any
   */
  @Nullable Long getGroupID();

  /**
   * @return the name of the group the event relates to, if any
   */
  @Nullable String getGroup();

  /**
   * @return whether the event starts or ends something; <code>null</code> otherwise
   */
  @Nullable TYPE getType();

}
