/*
 * Holds one cached XML document as bytes with an optional last-modified date and a creation time
 * passed to the base class. Equality and hashing ignore that creation time and compare the date
 * and byte contents.
 */
package com.obvavik.base.document;

import com.obvavik.base.cache.CacheElementBase;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public final class CachedDocument extends CacheElementBase implements Serializable {
  
  private static final long serialVersionUID = 20260314L;
  
  @SuppressWarnings("serial")
  final @Nullable Date lastModified;
  final byte[] xmlContent;

  public CachedDocument(long created, @Nullable Date lastModified, byte[] xml) {
    super(created);
    // Copies the Date so later changes to the caller's object cannot alter this entry or its hash
    // code.
    this.lastModified = lastModified == null ? null : new Date(lastModified.getTime());
    // The array is kept as passed, so callers must not change it afterwards.
    this.xmlContent = xml;
  }

  public CachedDocument(@Nullable Date lastModified, byte[] xml) {
    this.lastModified = lastModified == null ? null : new Date(lastModified.getTime());
    this.xmlContent = xml;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    CachedDocument that = (CachedDocument) o;
    return Objects.equals(this.lastModified, that.lastModified) && Arrays.equals(this.xmlContent, that.xmlContent);
  }

  @Override
  public int hashCode() {
    int result = Objects.hashCode(lastModified);
    result = 31 * result + Arrays.hashCode(this.xmlContent);
    return result;
  }


}
