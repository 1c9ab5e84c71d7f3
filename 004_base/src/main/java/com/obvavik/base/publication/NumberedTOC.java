package com.obvavik.base.publication;

import com.obvavik.base.cache.CacheElement;
import com.obvavik.base.cache.CacheElementBase;

import java.io.Serializable;
import java.util.Date;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationTree;

/**
 * Numbered table of contents of a publication.
 *
 * Holds the publication tree and optionally the fragment numbering used to
 * export documents with positions attached.
 *
 * Note: this class must be serializable as it may be stored in the cache.
 *
 */
public class NumberedTOC extends CacheElementBase implements CacheElement, Serializable {

  /**
   * For serialization.
   */
  private static final long serialVersionUID = 20260318L;

  /**
   * The publication structure.
   */
  private final PublicationTree publicationTree;

  /**
   * The set of fragment numberings.
   */
  private final @Nullable FragmentNumbering fragmentNumbering;

  /**
   * Group ID, publication type, the update and create flags and the update time are stored as
   * given and never checked here.
   */
  private final long defaultGroupId;
  private final String publicationType;

  /**
   * True means content exported with this TOC should not be reused, as stated on updateRequired.
   */
  private final boolean update;
  /**
   * True when this TOC was newly created and not reused.
   */
  private final boolean create;

  private final Date lastUpdated;

  /**
   * Constructor for the numbered toc
   *
   * @param tree        the "raw" publication tree
   * @param numbering   the fragment numbering
   */
  public NumberedTOC(PublicationTree tree, @Nullable FragmentNumbering numbering, long defaultGroupId, String publicationType, boolean update, Date lastUpdated, boolean create) {
    this.publicationTree = tree;
    this.fragmentNumbering = numbering;
    this.defaultGroupId = defaultGroupId;
    this.publicationType = publicationType;
    this.update = update;
    this.lastUpdated = lastUpdated;
    this.create = create;
  }

  /**
   * @return The publication tree.
   */
  public PublicationTree getPublicationTree() {
    return this.publicationTree;
  }

  /**
   * @return Numbering for the publication fragments.
   */
  public @Nullable FragmentNumbering getFragmentNumbering() {
    return this.fragmentNumbering;
  }

  public long getDefaultGroupId() {
    return this.defaultGroupId;
  }

  public String getPublicationType() {
    return this.publicationType;
  }

  /**
   * @return Whether the content associated with this NumberedTOC object should not be re-used.
   */
  public boolean updateRequired() {
    return this.update;
  }

  /**
   * @return True if a new TOC was created for this object.
   */
  public boolean newlyCreated() {
    return this.create;
  }

  /**
   * @return The time the publication this TOC refers to was last updated.
   */
  public Date getLastUpdated() {
    return this.lastUpdated;
  }
}
