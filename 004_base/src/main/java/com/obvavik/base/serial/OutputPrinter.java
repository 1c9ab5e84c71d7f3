package com.obvavik.base.serial;

import com.obvavik.common.util.ISO8601;

import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * A format-neutral streaming writer of objects, collections and fields.
 *
 * <p>The XML, JSON and CSV printers implement it; I/O errors are thrown as {@link PrintException}.
 */
public abstract class OutputPrinter implements AutoCloseable {

  /**
   * The option of an open object or collection.
   */
  public interface ContextOption {
  }

  /**
   * How a field is written in each format.
   */
  public enum FieldOption {
    /** An attribute in XML, a field in JSON and CSV. */
    DEFAULT,
    /** The text of the current element in XML (the name is ignored). */
    XML_TEXT,
    /** A child element in XML. */
    XML_ELEMENT,
    /** Raw markup copied into XML. */
    XML_COPY,
    /** Written in JSON only. */
    JSON_ONLY,
    /** Written in CSV only. */
    CSV_ONLY,
    /** Not written in JSON. */
    NOT_JSON
  }

  /**
   * How an object is written.
   */
  public enum ObjectOption implements ContextOption {
    /** The default. */
    DEFAULT,
    /** An element expected to have no child elements in XML. */
    XML_EMPTY
  }

  /**
   * How a collection is written.
   */
  public enum CollectionOption implements ContextOption {
    /** A wrapper element in XML, an array in JSON. */
    DEFAULT,
    /** A wrapper element expected to have no child elements in XML. */
    XML_EMPTY,
    /** An array in JSON, no wrapper element in XML. */
    JSON_ONLY
  }

  /**
   * @return the output type of this printer
   */
  public abstract OutputType getType();

  /**
   * Starts an object.
   *
   * @param name   the name of the object
   * @param option how to write it
   */
  public abstract void startObject(String name, ObjectOption option);

  /**
   * Ends the current object.
   */
  public abstract void endObject();

  /**
   * Starts a collection.
   *
   * @param name   the name of the collection
   * @param option how to write it
   */
  public abstract void startCollection(String name, CollectionOption option);

  /**
   * Ends the current collection.
   */
  public abstract void endCollection();

  /**
   * Writes a boolean field.
   *
   * @param name   the field name
   * @param value  the value
   * @param option how to write it
   */
  public abstract void field(String name, boolean value, FieldOption option);

  /**
   * Writes a number field.
   *
   * @param name   the field name
   * @param value  the value
   * @param option how to write it
   */
  public abstract void field(String name, long value, FieldOption option);

  /**
   * Writes a text field.
   *
   * @param name   the field name
   * @param value  the value
   * @param option how to write it
   */
  public abstract void field(String name, String value, FieldOption option);

  /**
   * Writes a list of values.
   *
   * @param name   the field name
   * @param values the values
   * @param option how to write it
   */
  public abstract void field(String name, String[] values, FieldOption option);

  /**
   * Writes a list of values.
   *
   * @param name   the field name
   * @param values the values
   * @param option how to write it
   */
  public abstract void field(String name, Iterable<String> values, FieldOption option);

  /**
   * Flushes the output.
   */
  public abstract void flush();

  /**
   * Closes the output.
   */
  @Override
  public abstract void close();

  /**
   * Starts an object with the default option.
   *
   * @param name the name of the object
   */
  public void startObject(String name) {
    startObject(name, ObjectOption.DEFAULT);
  }

  /**
   * Starts a collection with the default option.
   *
   * @param name the name of the collection
   */
  public void startCollection(String name) {
    startCollection(name, CollectionOption.DEFAULT);
  }

  /**
   * Writes a text field with the default option.
   *
   * @param name  the field name
   * @param value the value
   */
  public void field(String name, String value) {
    field(name, value, FieldOption.DEFAULT);
  }

  /**
   * Writes a boolean field with the default option.
   *
   * @param name  the field name
   * @param value the value
   */
  public void field(String name, boolean value) {
    field(name, value, FieldOption.DEFAULT);
  }

  /**
   * Writes a number field with the default option.
   *
   * @param name  the field name
   * @param value the value
   */
  public void field(String name, long value) {
    field(name, value, FieldOption.DEFAULT);
  }

  /**
   * Writes a list of values with the default option.
   *
   * @param name   the field name
   * @param values the values
   */
  public void field(String name, Iterable<String> values) {
    field(name, values, FieldOption.DEFAULT);
  }

  /**
   * Writes a text field unless the value is <code>null</code>.
   *
   * @param name  the field name
   * @param value the value
   */
  public void optionalField(String name, @Nullable String value) {
    if (value != null) field(name, value, FieldOption.DEFAULT);
  }

  /**
   * Writes a date field as an ISO 8601 date-time unless the date is <code>null</code>.
   *
   * @param name  the field name
   * @param value the date
   */
  public void optionalField(String name, @Nullable Date value) {
    if (value != null) field(name, ISO8601.DATETIME.format(value.getTime()), FieldOption.DEFAULT);
  }

  /**
   * Writes a text field unless the value is <code>null</code>.
   *
   * @param name   the field name
   * @param value  the value
   * @param option how to write it
   */
  public void optionalField(String name, @Nullable String value, FieldOption option) {
    if (value != null) field(name, value, option);
  }

}
