// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.token.impl;

import java.io.IOException;
import java.util.Objects;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jspecify.annotations.Nullable;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The value and output shared by the tokens of this package.
 */
abstract class TokenBase implements XMLToken {

  private final XMLTokenType type;
  private final String uri;
  private final String name;
  private final String value;
  private final int hash;

  TokenBase(XMLTokenType type, String uri, String name, String value) {
    this.type = type;
    this.uri = uri;
    this.name = name;
    this.value = value;
    this.hash = Objects.hash(type, uri, name, value);
  }

  @Override
  public final boolean equals(XMLToken token) {
    return this.type == token.getType() && this.uri.equals(token.getNamespaceURI())
        && this.name.equals(token.getName()) && this.value.equals(token.getValue());
  }

  @Override
  public final boolean equals(@Nullable Object o) {
    return this == o || o instanceof TokenBase t && this.hash == t.hash && equals((XMLToken) t);
  }

  @Override
  public final int hashCode() {
    return this.hash;
  }

  @Override
  public final String getName() {
    return this.name;
  }

  @Override
  public final String getValue() {
    return this.value;
  }

  @Override
  public final String getNamespaceURI() {
    return this.uri;
  }

  @Override
  public final XMLTokenType getType() {
    return this.type;
  }

  @Override
  public final void toXML(XMLWriter xml) throws IOException {
    @Nullable String u = this.uri.isEmpty() ? null : this.uri;
    switch (this.type) {
      case START_ELEMENT -> xml.openElement(u, this.name, true);
      case END_ELEMENT -> xml.closeElement();
      case ATTRIBUTE -> xml.attribute(u, this.name, this.value);
      case TEXT -> xml.writeText(this.value);
    }
  }

  @Override
  public final void toXML(XMLStreamWriter xml) throws XMLStreamException {
    switch (this.type) {
      case START_ELEMENT -> {
        if (this.uri.isEmpty()) xml.writeStartElement(this.name);
        else xml.writeStartElement(this.uri, this.name);
      }
      case END_ELEMENT -> xml.writeEndElement();
      case ATTRIBUTE -> {
        if (this.uri.isEmpty()) xml.writeAttribute(this.name, this.value);
        else xml.writeAttribute(this.uri, this.name, this.value);
      }
      case TEXT -> xml.writeCharacters(this.value);
    }
  }

  @Override
  public String toString() {
    String n = this.uri.isEmpty() ? this.name : '{' + this.uri + '}' + this.name;
    return switch (this.type) {
      case START_ELEMENT -> '<' + n + '>';
      case END_ELEMENT -> "</" + n + '>';
      case ATTRIBUTE -> '@' + n + "=\"" + this.value + '"';
      case TEXT -> '"' + this.value + '"';
    };
  }
}
