package com.obvavik.ai.embedding;

import java.io.Reader;
import java.time.LocalDateTime;

import org.jspecify.annotations.Nullable;

/**
 * Interface representing embeddable content.
 *
 */
public sealed interface Embeddable permits PSMLDocumentReference, HelpArticleReference {

  /**
   * @return path of the embeddable, when known
   */
  String getPath();

  /**
   * @return URI id of the embeddable, when known
   */
  @Nullable Long getUriid();

  /**
   * @return the group id
   */
  Long getGroupid();

  /**
   * @return the group name
   */
  String getGroupName();

  /**
   * @return true if help
   */
  boolean isHelp();

  /**
   * @return the document title, when known
   */
  String getDocumentTitle();

  /**
   * @return the document type, when known
   */
  String getDocumentType();

  /**
   * @return returns a key to maintain uniqueness within the queue, based
   * on the groupid and uriid when the groupid is positive, or failing that, the path.
   * Returned like so: groupid:uriid or path
   */
  default String getKey() {
    // A group id of 0 or less falls back to the path. The uriid may be null, which gives a key
    // such as "12:null". The check unboxes the group id, so a null group id throws a
    // NullPointerException.
    return getGroupid() > 0L ? getGroupid() + ":" + getUriid() : getPath();
  }

  /**
   * @return the mediatype of the embeddable
   */
  default String getMediatype() {
    // By default every embeddable is treated as PSML. Implementations whose content is in another
    // format need to override this.
    return "application/vnd.obvavik.psml+xml";
  }

  /**
   * Resolves the embeddable to a Reader. The reader should be closed using
   * try-with-resources when available. Returns null if the resource is not found.
   *
   * @return a Reader for the content, or null
   *
   * @throws EmbeddingException if there is an error resolving the embeddable
   */
  @Nullable Reader resolve() throws EmbeddingException;

  /**
   * @return the last modified date of the underlying content (for docs this is the same
   * as the properties last modified date) - this should be in server local time
   */
  LocalDateTime getLastModified();

}
