package com.obvavik.ai.embedding;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.model.Group;

import java.util.List;

/**
 * Metadata field names and constants shared between writing embeddings and filtering them in the
 * store. Renaming a field makes existing stored entries unmatchable.
 */
public final class Embeddings {

  private Embeddings() {
  }

  /**
   * The list of supported stores for embeddings.
   */
  public static final List<String> SUPPORTED_STORES = List.of(
      "none", "memory", "qdrant");

  /**
   * The stable unique identifier for an embedding.
   */
  public static final String ID_FIELD = "id";

  /**
   * The key of the document the embedding belongs to. This is used to
   * identify and remove existing embeddings.
   */
  public static final String DOC_KEY_FIELD = "doc_key";

  /**
   * The name field indicating which fragment an embedding
   * relates to.
   */
  public static final String FRAGMENT_FIELD = "fragment";

  /**
   * The group identifier.
   */
  public static final String GROUP_ID_FIELD = "group_id";

  /**
   * The group name.
   */
  public static final String GROUP_NAME_FIELD = "group_name";

  /**
   * The human readable title of the document associated with the embedding.
   */
  public static final String DOC_TITLE_FIELD = "doc_title";

  /**
   * The document type of the document associated with the embedding.
   */
  public static final String DOC_TYPE_FIELD = "doc_type";

  /**
   * The field name for help flag.
   */
  public static final String HELP_FLAG_FIELD = "is_help";

  /**
   * The field name for the 'last modified' of the document
   */
  public static final String MODIFIED_FIELD = "modified";

  /**
   * The MIME type of the document
   */
  public static final String MEDIATYPE_FIELD = "mediatype";

  /**
   * The path of a document
   */
  public static final String PATH_FIELD = "path";

  /**
   * The unique identifier of the document, which is used to link the embedding to its source document. e.g. 1000
   */
  public static final String URIID_FIELD = "uriid";

  /**
   * The name of the help group.
   */
  public static final String HELP_GROUP_NAME = "-help";

  /**
   * Indicates if a group can be used to generate embeddings.
   * @param group the group in question
   * @return {@code true} if it is possible to create embeddings for this group; {@code false} otherwise.
   */
  public static boolean isEmbeddable(Group group) {

    // Admin groups, public groups and projects are excluded from embedding.
    return !GroupRule.isAdminGroup(group.getName())
        && !GroupRule.isPublicGroup(group.getName())
        && !GroupRule.isProject(group);
  }
}
