/*
 * Mutable holder for document metadata where each field stays unset (null, or -1 for size) until
 * its setter is called, and getters return exactly what was last set. Setters store the given
 * objects without copying or checking them.
 */
package com.obvavik.base.document;

import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * <p>This bean contains various metadata information about a document.</p>
 *
 * <p>Note: instances are not thread-safe.
 */
public final class DocumentMetadata {

  /**
   * -1 marks a size never set; getSize returns it unchanged, so callers should check for it before
   * using the value.
   */
  private long size = -1;
  private @Nullable Date lastModified = null;
  private @Nullable String mimeType = null;
  private @Nullable String description = null;
  private @Nullable String url = null;
  private @Nullable Date dueDate = null;
  private @Nullable String priority = null;
  private @Nullable String assignedTo = null;
  private @Nullable Date statusChangedDate = null;

  /**
   * Keeps the caller's Date instance itself, so later changes to that object show through
   * getLastModified.
   */
  public void setLastModified(Date lastModified) {
    this.lastModified = lastModified;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public @Nullable Date getDueDate() {
    return this.dueDate;
  }

  /**
   * Like the other Date setters, stores the reference, not a copy.
   */
  public void setDueDate(Date dueDate) {
    this.dueDate = dueDate;
  }

  public @Nullable String getPriority() {
    return this.priority;
  }

  public void setPriority(String priority) {
    this.priority = priority;
  }

  public @Nullable String getAssignedTo() {
    return this.assignedTo;
  }

  public void setAssignedTo(String assignedTo) {
    this.assignedTo = assignedTo;
  }

  public @Nullable Date getStatusChangedDate() {
    return this.statusChangedDate;
  }

  public void setStatusChangedDate(Date statusChangedDate) {
    this.statusChangedDate = statusChangedDate;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Stored as given, with no format check; getURL returns the same string.
   */
  public void setURL(String url) {
    this.url = url;
  }

  public @Nullable String getURL() {
    return this.url;
  }

  public @Nullable String getDescription() {
    return this.description;
  }

  public long getSize() {
    return this.size;
  }

  public @Nullable Date getLastModified() {
    return this.lastModified;
  }

  public @Nullable String getMimeType() {
    return this.mimeType;
  }
}
