package com.obvavik.base.document;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the name and value of each property of PSML properties: the value attribute, or the
 * text of the value elements joined with commas when a property has several.
 */
public final class PropertiesFragmentHandler extends DefaultHandler {

  private final Map<String, String> values = new LinkedHashMap<>();

  private @Nullable String property = null;
  private @Nullable StringBuilder value = null;

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    // A parser that is not namespace aware leaves the local name empty, so the qualified name is
    // used.
    String name = localName.isEmpty() ? qName : localName;
    if ("property".equals(name)) {
      this.property = atts.getValue("name");
      String v = atts.getValue("value");
      // A value attribute is stored directly; value elements of the same property are appended
      // after it.
      if (this.property != null && v != null) this.values.put(this.property, v);
    } else if ("value".equals(name) && this.property != null) {
      this.value = new StringBuilder();
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    // Text may arrive in several calls, so it is appended.
    if (this.value != null) this.value.append(ch, start, length);
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    String name = localName.isEmpty() ? qName : localName;
    if ("value".equals(name) && this.property != null && this.value != null) {
      // Several values are joined in order: "a" then "b" gives "a,b".
      this.values.merge(this.property, this.value.toString(), (a, b) -> a + "," + b);
      this.value = null;
    } else if ("property".equals(name)) {
      // Clearing the property makes value elements after it ignored.
      this.property = null;
    }
  }

  /** @return the values by property name, in document order */
  public Map<String, String> getPropertyValues() {
    return this.values;
  }
}
