package com.obvavik.base.diff;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jspecify.annotations.Nullable;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * An XML token from a specific change.
 *
 */
public class TrackedToken<T> implements XMLToken {

  /**
   * The underlying token.
   */
  private final XMLToken token;

  /**
   * The origin of this token.
   */
  private final @Nullable T origin;

  /**
   * Set up a new tracked token with the specified origin.
   *
   * @param token  The underlying token
   * @param origin The origin of this change
   */
  public TrackedToken(XMLToken token, @Nullable T origin) {
    this.token = token;
    this.origin = origin;
  }

  /**
   * @return Returns the origin
   */
  public @Nullable T getOrigin() {
    return this.origin;
  }

  /**
   * @return the underlying token
   */
  public XMLToken getToken() {
    return this.token;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    TrackedToken<?> that = (TrackedToken<?>) o;
    // Equality and hash ignore the origin, which lets the diff match tokens from different
    // versions.
    return this.token.equals(that.token);
  }

  @Override
  public int hashCode() {
    return this.token.hashCode();
  }

  @Override
  public boolean equals(XMLToken token) {
    return this.token.equals(token);
  }

  @Override
  public String getName() {
    return this.token.getName();
  }

  @Override
  public String getValue() {
    return this.token.getValue();
  }

  @Override
  public String getNamespaceURI() {
    return this.token.getNamespaceURI();
  }

  @Override
  public XMLTokenType getType() {
    return this.token.getType();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    this.token.toXML(xml);
  }

  @Override
  public void toXML(XMLStreamWriter xml) throws XMLStreamException {
    this.token.toXML(xml);
  }

  @Override
  public String toString() {
    // Prints, for example, {v2:token}, with "null" for untracked tokens.
    return '{' + String.valueOf(this.origin) + ":" + this.token + '}';
  }
}
