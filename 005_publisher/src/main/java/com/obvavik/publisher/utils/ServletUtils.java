/*
 * Writes XML error responses for publishing requests to a caller-supplied Writer. Both methods
 * build the same shape: an outer element holding a publish element with the process id, a title, a
 * parameters list taken from the properties map, an error status and messages. writeError reports
 * a failure with an optional stack trace, while alreadyRunning reports another job that holds the
 * object. Each call wraps the writer in a new XMLWriterImpl and closes the elements it opened
 * before returning.
 */
package com.obvavik.publisher.utils;

import com.obvavik.publisher.exceptions.AlreadyRunningException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

public final class ServletUtils {

  private ServletUtils() {
  }

  public static void writeError(String processid, String error, String msg, 
      @Nullable Map<String, String> properties, Writer out) throws IOException {
    // Passes a null throwable, so no stacktrace element is written.
    writeError(processid, error, msg, properties, null, out);
  }

  public static void writeError(String processid, String error, String msg, 
      @Nullable Map<String, String> properties, @Nullable Throwable t, Writer out) throws IOException {

    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("check", true);

    xml.openElement("publish", true);
    xml.attribute("id", processid);
    xml.element("title", error);

    // parameters
    xml.openElement("parameters");
    // A null map gives an empty parameters element; each entry becomes a child element named by
    // its key.
    if (properties != null) {
      for (Map.Entry<String, String> property : properties.entrySet()) {
        xml.element(property.getKey(), property.getValue());
      }
    }
    xml.closeElement();

    // error message
    xml.element("status", "error");

    xml.openElement("message");
    xml.attribute("type", "error");
    xml.writeText(msg);
    xml.closeElement();

    xml.openElement("message");
    xml.attribute("type", "fail");
    xml.writeText("Action did not run.");
    xml.closeElement();
    
    // Stacktrace
    if (t != null) {
      // The full stack trace is captured as text and written as the content of one element.
      StringWriter stacktrace = new StringWriter();
      t.printStackTrace(new PrintWriter(stacktrace));
      xml.element("stacktrace", stacktrace.toString());
      stacktrace.close();
    }
    
    // Closes publish, then check, in the reverse order of opening.
    xml.closeElement();
    xml.closeElement();
  }

  public static void alreadyRunning(String processid, AlreadyRunningException ex,
      Map<String, String> properties, Writer out) throws IOException {

    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("root", true);

    xml.openElement("publish", true);
    xml.attribute("id", processid);
    xml.element("title", "Publishing Already Running");

    // Add properties
    xml.openElement("parameters");
    // Unlike writeError, this map is read without a null check, so callers must pass one.
    for (Map.Entry<String, String> property : properties.entrySet()) {
      xml.element(property.getKey(), property.getValue());
    }
    xml.closeElement();

    // Information messages
    xml.element("status", "error");
    xml.openElement("message");
    xml.attribute("type", "info");
    // The job already running is described by attributes read from the exception.
    xml.openElement("other-job");
    xml.attribute("id", ex.getJobID());
    xml.attribute("status", ex.getStatus());
    xml.attribute("message", ex.getMessage());
    xml.closeElement();
    xml.closeElement();

    // error message
    xml.openElement("message");
    xml.attribute("type", "error");
    xml.writeText("A publishing action is already running on this object, please try again in a few minutes.");
    xml.closeElement();

    xml.openElement("message");
    xml.attribute("type", "fail");
    xml.writeText("Action did not run.");
    xml.closeElement();

    // Closes publish, then root.
    xml.closeElement();
    xml.closeElement();
  }

}
