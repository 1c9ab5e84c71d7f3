/*
 * Builds an XML error report from an exception or from a message plus data, stamped with the time
 * of construction. toXML emits only the optional parts that are set, always ending with the date.
 */
package com.obvavik.base.web;

import com.obvavik.base.util.RuleUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * Represents an error.
 */
public final class Error {
  
  /**
   * Set once in each constructor, so the report time is when the Error was created, not when toXML
   * runs.
   */
  private final Date date;
  private @Nullable Exception exception = null;
  private @Nullable String message;
  private @Nullable String data = null;

  public Error(Exception ex) {
    this.exception = ex;
    // The message may be null if the exception has none, and then toXML writes no message element.
    this.message = ex.getMessage();
    this.date = new Date();
  }

  public Error(String message, String data) {
    this.message = message;
    this.data = data;
    this.date = new Date();
  }

  public void setData(String data) {
    this.data = data;
  }

  public void setErrorMessage(String message) {
    this.message = message;
  }

  public @Nullable Exception getException() {
    return this.exception;
  }

  /**
   * Returns the error as XML.
   * 
   * @return a new XML error
   */
  public String toXML() {
    String err = "<error>\n";
    if (this.data != null) {
      // remove the <?xml> tag
      String theData = this.data;
      // Example: data "<?xml version='1.0'?><a/>" becomes "<a/>". If no "?>" follows, the data is
      // kept whole.
      if (theData.startsWith("<?xml")) {
        int i = theData.indexOf("?>");
        if (i != -1) theData = theData.substring(i + 2);
      }
      // The data is embedded verbatim. The stack trace and message below are passed through
      // RuleUtils.makeXMLSafe.
      err += ("<data>" + theData + "</data>\n");
    }
    if (this.exception != null) {
      StringWriter sw = new StringWriter();
      this.exception.printStackTrace(new PrintWriter(sw));
      err += ("<stacktrace>" + RuleUtils.makeXMLSafe(sw.toString()) + "</stacktrace>\n");
    }
    if (this.message != null) {
      err += ("<message>" + RuleUtils.makeXMLSafe(this.message) + "</message>\n");
    }
    // Uses the default Date.toString form.
    err += ("<date>" + this.date + "</date>\n");
    err += "</error>";
    return err;
  }

}
