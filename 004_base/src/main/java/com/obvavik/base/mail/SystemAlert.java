package com.obvavik.base.mail;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;

/// A System alert
/// 
/// @param title The title for the alert
/// @param message The main content for the alert
/// @param details Optional details specific to the situation
/// @param datetime A timestamp for when the alert was generated
/// 
public record SystemAlert(String title, String message, Map<String, String> details, LocalDateTime datetime) implements UniversallyPrintable {

  public SystemAlert {
    Objects.requireNonNull(title, "Title cannot be null");
    Objects.requireNonNull(message, "Message cannot be null");
    // Details must be non-null, so pass an empty map when there are none.
    Objects.requireNonNull(details, "Details cannot be null");
  }

  /// Create a simple System Alert
  ///
  public static SystemAlert of(String title, String message) {
    // The alert is stamped with the current local time and carries no details.
    return new SystemAlert(title, message, Map.of(), LocalDateTime.now());
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("system-alert");
    out.field("title", title);
    out.field("datetime", datetime.toString());
    // Only the message is written as an XML element; the other fields use the default form.
    out.field("message", message, OutputPrinter.FieldOption.XML_ELEMENT);
    out.startCollection("details");
    // Details print in the map's iteration order, and Map.of fixes no order.
    for (Map.Entry<String, String> entry : details.entrySet()) {
      out.startObject("detail");
      out.field("key", entry.getKey());
      out.field("value", entry.getValue());
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

}
