package com.obvavik.publisher.ant;

import com.obvavik.publisher.utils.XMLTools;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.Project;
import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Object to hold information about a log message that has been created during an Ant task
 * 
 */
public final class AntLogMessage {

  /**
   * The target for this message (if available)
   */
  private final @Nullable String target;

  /**
   * The task for this message (if available)
   */
  private final @Nullable String task;

  /**
   * The message
   */
  private final @Nullable String msg;

  /**
   * The type of message
   */
  private final @Nullable MessageType type;

  /**
   * Progress level
   */
  private final @Nullable String progress;

  /**
   * Message is empty
   */
  private final boolean empty;

  /**
   * Message Type
   */
  public enum MessageType {
    TARGETSTART {
      @Override
      public String toString() {
        return "target-start";
      }

      @Override
      public int getPriority() {
        return 2;
      }
    },
    TARGETEND {
      @Override
      public String toString() {
        return "target-end";
      }

      @Override
      public int getPriority() {
        return 2;
      }
    },
    INFO {
      @Override
      public String toString() {
        return "info";
      }

      @Override
      public int getPriority() {
        return 2;
      }
    },
    WARN {
      @Override
      public String toString() {
        return "warn";
      }

      @Override
      public int getPriority() {
        return 1;
      }
    },
    DEBUG {
      @Override
      public String toString() {
        return "debug";
      }

      @Override
      public int getPriority() {
        return 4;
      }
    },
    INPROGRESS {
      @Override
      public String toString() {
        return "in-progress";
      }

      @Override
      public int getPriority() {
        return 2;
      }
    },
    COMPLETE {
      @Override
      public String toString() {
        return "complete";
      }

      @Override
      public int getPriority() {
        return 2;
      }
    },
    ERROR {
      @Override
      public String toString() {
        return "error";
      }

      @Override
      public int getPriority() {
        return 0;
      }
    },
    FAIL {
      @Override
      public String toString() {
        return "fail";
      }

      @Override
      public int getPriority() {
        return 0;
      }
    },
    CANCEL {
      @Override
      public String toString() {
        return "cancel";
      }

      @Override
      public int getPriority() {
        return 2;
      }
    },;

    /**
     * Lower numbers are more urgent: ERROR and FAIL are 0, WARN 1, most types 2, DEBUG 4, matching
     * the Ant MSG_* scale the listener compares against.
     */
    public abstract int getPriority();
  };

  /**
   * Flag to denote if message has been logged.
   */
  private boolean logged = false;

  /**
   * Create a new handler with an Ant BuildEvent
   * 
   * @param event The log message.
   */
  public AntLogMessage(BuildEvent event) {
    this.target = event.getTarget() == null ? null : event.getTarget().getName();
    this.task = event.getTask() == null ? null : event.getTask().getTaskName();
    // A null Ant message is treated as empty text, so the code below never sees null.
    String message = event.getMessage() == null ? "" : event.getMessage().trim();

    // XML attached?
    if (message.startsWith("<?xml"))
      message = message.substring(message.indexOf('>') + 1).trim();

    // Emptiness is taken after stripping any XML declaration but before the message is rewritten
    // as progress or escaped text.
    this.empty = message.isEmpty();

    MessageType theType = toMessageType(event);
    String theProgress = null;

    // Progress message?
    Matcher m = Pattern.compile("^\b*<progress (.*?)/>").matcher(message);
    if (m.find()) {
      Matcher m1 = Pattern.compile("percent=\"(.*?)\"").matcher(m.group(1));
      Matcher m2 = Pattern.compile("text=\"(.*?)\"").matcher(m.group(1));
      theProgress = m1.find() ? m1.group(1) : null;
      message = m2.find() ? m2.group(1) : "";
      theType = MessageType.INPROGRESS;

    } else if ("echo".equals(this.task) || "echoxml".equals(this.task)) {
      try {
        // An echo made of a whole number alone is read as a progress percentage, so "echo 40"
        // yields progress "40" with the text "40".
        theProgress = String.valueOf(Integer.parseInt(message));
        theType = AntLogMessage.MessageType.INPROGRESS;

      } catch (NumberFormatException e) {
        theType = AntLogMessage.MessageType.INFO;
        if ("echo".equals(this.task)) {
          // Echoxml output is not escaped here because it is expected to carry markup already.
          message = XMLTools.escape(message);
        }
      }

    } else if (!message.startsWith("<")) {
      // All other messages are escaped
      if (this.task != null && !"progress".equals(this.task)) {
        message = XMLTools.escape(this.task + ": " + message);
      } else {
        message = XMLTools.escape(message);
      }
    }

    this.type = theType;
    this.progress = theProgress;
    // Empty text is stored as null, so toXML writes no content for it.
    this.msg = message.isEmpty() ? null : message;
  }

  /**
   * Create a new handler with a message type and message.
   * 
   * @param type The type of message
   * @param message The message
   * @param progress The progress message
   * @param target The target name (if not null)
   * @param task The task name (if not null)
   */
  public AntLogMessage(MessageType type, @Nullable String message, @Nullable String progress, @Nullable String target, @Nullable String task) {
    this.type = type;
    // A null message counts as not empty here but as empty in the other constructor, and it is
    // stored as "" rather than null.
    this.empty = message != null && message.isEmpty();
    this.msg = message == null ? "" : XMLTools.escape(message);
    this.progress = progress;
    this.target = target;
    this.task = task;
  }

  /**
   * Create a new handler with a message type and message.
   * 
   * @param type The type of message
   * @param message The message
   * @param progress The progress message
   * @param target The target name (if not null)
   * @param xml Message is already valid XML
   */
  public AntLogMessage(MessageType type, @Nullable String message, @Nullable String progress, @Nullable String target, boolean xml) {
    this.type = type;
    if (message == null) {
      this.empty = true;
      this.msg = "";
    } else {
      this.empty = message.isEmpty();
      // Only text flagged as XML skips escaping, since toXML writes it as raw markup.
      this.msg = xml ? message : XMLTools.escape(message);
    }
    this.progress = progress;
    this.target = target;
    this.task = null;
  }

  /**
   * Creates a simple message
   * 
   * @param type The type of message
   * @param message The message
   */
  public AntLogMessage(MessageType type, String message) {
    this(type, message, null, null, false);
  }

  /**
   * @return true if message is null or empty
   */
  public boolean isEmpty() {
    return this.empty;
  }

  /**
   * Set the logged state for this message.
   * 
   * @param log true if the message has been logged
   */
  public void setLogged(boolean log) {
    this.logged = log;
  }

  /**
   * Returns true if the type of this messages is that given
   * 
   * @param t The message type to check
   * 
   * @return true if same
   */
  public boolean isType(MessageType t) {
    // Both sides are enums, so identity comparison is enough.
    return this.type != null && this.type == t;
  }

  /**
   * @return The message type
   */
  public @Nullable MessageType getType() {
    return type;
  }

  /**
   * Write XML representation of message to writer
   * 
   * @param xml The output
   * 
   * @throws IOException If any problems occur
   */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("message");
    xml.attribute("logged", this.logged ? "true" : "false");
    if (this.type != null)
      xml.attribute("type", this.type.toString());
    if (this.target != null)
      xml.attribute("target", this.target);
    if (this.task != null)
      xml.attribute("task", this.task);
    if (this.progress != null)
      xml.attribute("progress", this.progress);
    if (this.msg != null)
      xml.writeXML(this.msg);
    xml.closeElement();
  }

  @Override
  public String toString() {
    // Null fields print as "null".
    return '[' + this.task + "]: " + this.msg + " (" + this.target + ')';
  }

  private MessageType toMessageType(BuildEvent event) {
    switch (event.getPriority()) {
      case Project.MSG_ERR:
        return AntLogMessage.MessageType.ERROR;
      case Project.MSG_WARN:
        return AntLogMessage.MessageType.WARN;
      case Project.MSG_DEBUG:
        return AntLogMessage.MessageType.DEBUG;
      // INFO and VERBOSE priorities, and any other level, fall through to INFO.
      default:
        return AntLogMessage.MessageType.INFO;
    }
  }

}
