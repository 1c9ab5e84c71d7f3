package com.obvavik.base.serial;

import java.io.IOException;
import java.io.Writer;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Writes printer output as CSV: one row per object.
 *
 * <p>Rows are the objects named in {@link #setColumns(String, Collection)}, with the configured
 * columns. Without any configuration, each top-level object is a row and the fields of the first
 * row give the columns. Only the fields written directly in a row object are used; fields marked
 * for XML or JSON only are ignored.
 */
public final class CSVOutputPrinter extends OutputPrinter {

  /**
   * The output has no offset: values are converted to the server's zone first.
   */
  private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  private final Writer out;

  /** Columns for each object name. */
  private final Map<String, List<String>> columns = new HashMap<>();

  private @Nullable List<String> headers = null;

  private List<String> dateTimeFields = List.of();

  /** The current depth of objects and collections. */
  private int depth = 0;

  /** The depth of the row object being read, or -1. */
  private int rowDepth = -1;

  /** The columns of the row being read. */
  private @Nullable List<String> rowColumns = null;

  /** Without configuration, the columns found in the first row. */
  private @Nullable List<String> defaultColumns = null;

  /** The values of the row being read. */
  private final Map<String, String> row = new LinkedHashMap<>();

  private boolean headerWritten = false;

  /**
   * @param out the writer to print to
   */
  public CSVOutputPrinter(Writer out) {
    this.out = out;
  }

  /**
   * Sets the objects to write as rows and their columns.
   *
   * @param objectName the name of the objects to write as rows
   * @param columns    the names of the fields to write, in order
   */
  public void setColumns(String objectName, Collection<String> columns) {
    this.columns.put(objectName, new ArrayList<>(columns));
  }

  /**
   * Sets the labels of the header line; the column names are used otherwise.
   *
   * @param headers the header labels
   */
  public void setHeaders(Collection<String> headers) {
    this.headers = new ArrayList<>(headers);
  }

  /**
   * Sets the fields holding ISO 8601 date-times, written as "yyyy-MM-dd HH:mm:ss" local time.
   *
   * @param fields the names of the date-time fields
   */
  public void setDateTimeFields(List<String> fields) {
    this.dateTimeFields = new ArrayList<>(fields);
  }

  @Override
  public OutputType getType() {
    return OutputType.CSV;
  }

  @Override
  public void startObject(String name, ObjectOption option) {
    this.depth++;
    // Objects nested in a row never start a row of their own. Depth is still counted so that
    // endObject matches.
    if (this.rowDepth >= 0) return;
    List<String> cols = this.columns.get(name);
    // A row is an object named in setColumns or, when nothing is configured, any top-level object.
    if (cols != null || (this.columns.isEmpty() && this.depth == 1)) {
      this.rowDepth = this.depth;
      // Before the first unconfigured row, defaultColumns is null, and writeRow then takes the
      // columns from that row.
      this.rowColumns = cols != null ? cols : this.defaultColumns;
      this.row.clear();
    }
  }

  @Override
  public void endObject() {
    // Only the close of the row object itself ends the row, not the close of objects nested in it.
    if (this.depth == this.rowDepth) {
      writeRow();
      this.rowDepth = -1;
    }
    this.depth--;
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    this.depth++;
  }

  @Override
  public void endCollection() {
    this.depth--;
  }

  @Override
  public void field(String name, boolean value, FieldOption option) {
    field(name, Boolean.toString(value), option);
  }

  @Override
  public void field(String name, long value, FieldOption option) {
    field(name, Long.toString(value), option);
  }

  @Override
  public void field(String name, String[] values, FieldOption option) {
    // The joined value holds commas, so writeLine quotes it.
    field(name, String.join(",", values), option);
  }

  @Override
  public void field(String name, Iterable<String> values, FieldOption option) {
    field(name, String.join(",", values), option);
  }

  @Override
  public void field(String name, String value, FieldOption option) {
    // Only fields directly in the row object count. Fields of nested objects or collections are
    // ignored.
    if (this.depth != this.rowDepth || option == FieldOption.JSON_ONLY || option == FieldOption.XML_COPY) return;
    // A repeated field name overwrites the value but keeps its first position.
    this.row.put(name, this.dateTimeFields.contains(name) ? toLocalDateTime(value) : value);
  }

  @Override
  public void flush() {
    try {
      this.out.flush();
    } catch (IOException ex) {
      throw new PrintException("Unable to flush CSV writer", ex);
    }
  }

  @Override
  public void close() {
    try {
      this.out.close();
    } catch (IOException ex) {
      throw new PrintException("Unable to close CSV writer", ex);
    }
  }

  private void writeRow() {
    List<String> cols = this.rowColumns;
    if (cols == null) {
      // Unconfigured: the first row decides the columns
      cols = new ArrayList<>(this.row.keySet());
      // Later rows reuse these columns. Fields absent from the first row are dropped, and missing
      // ones are written empty.
      this.defaultColumns = cols;
    }
    if (!this.headerWritten) {
      // The header is written once, just before the first row, so output with no rows is empty.
      // Header labels are not checked against the column count.
      writeLine(this.headers != null ? this.headers : cols);
      this.headerWritten = true;
    }
    List<String> values = new ArrayList<>();
    for (String col : cols) {
      values.add(this.row.getOrDefault(col, ""));
    }
    writeLine(values);
  }

  private void writeLine(List<String> values) {
    StringBuilder line = new StringBuilder();
    boolean first = true;
    for (String value : values) {
      if (!first) line.append(',');
      first = false;
      // Quoting as in RFC 4180: a"b is written "a""b" and a,b is written "a,b".
      if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
        line.append('"').append(value.replace("\"", "\"\"")).append('"');
      } else {
        line.append(value);
      }
    }
    try {
      // Lines end in CRLF, as RFC 4180 expects.
      this.out.write(line.append("\r\n").toString());
    } catch (IOException ex) {
      throw new PrintException("Unable to write CSV", ex);
    }
  }

  private static String toLocalDateTime(String value) {
    try {
      return OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).format(DATE_TIME);
    } catch (DateTimeParseException ex) {
      // Values that are not ISO date-times with an offset are written unchanged.
      return value;
    }
  }

}
