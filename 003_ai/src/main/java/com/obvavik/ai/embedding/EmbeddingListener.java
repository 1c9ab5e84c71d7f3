/*
 * Keeps stored embeddings in step with group and document changes, acting only on items inside the
 * configured embedding scope. For a group that is renamed, archived or deleted, it deletes that
 * group's embeddings in every EmbeddingCollection when the original name was in scope; a rename
 * also rescans the group under its new name and queues its documents. A created or modified PSML
 * URI schedules an upsert, and an archived or deleted one queues a delete. Each of these builds
 * one PSMLDocumentReference per in-scope group the document belongs to.
 */
package com.obvavik.ai.embedding;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesListener;
import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process change events relating to embeddings.
 *
 * <p>The scope of the embedding is configurable, so we only process changes that are relevant for embeddings:
 * <ul>
 *   <li>Altering of the embeddable scope</li>
 *   <li>Creating, modifying, or deleting documents within the embeddable scope</li>
 * </ul>
 *
 * <p>This listening only occurs when the embedding configuration changes from disabled to enabled.
 *
 */
public final class EmbeddingListener implements ChangesListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingListener.class);

  /**
   * When both the old and the new name are in scope, all of the group's embeddings are deleted
   * first and then every document is queued again, which amounts to a full rebuild for that group.
   */
  @Override
  public void renameGroup(Database db, @Nullable ChangesBatch batch, Group group, String originalName) {
    // If the original group was within the embeddable scope, we now delete all embeddings for it
    if (isEmbeddableGroup(originalName)) {
      LOGGER.debug("Removing all embeddings for renamed group {}", group.getName());
      EmbeddingManager embeddingManager = EmbeddingManager.getInstance();
      // The loop covers every collection value, MANIFEST included.
      for (EmbeddingCollection collection : EmbeddingCollection.values()) {
        embeddingManager.deleteGroupEmbeddings(collection, group.getId());
      }
    }
    // If the new group is within the embeddable scope, we now scan for all documents in it
    if (isEmbeddableGroup(group)) {
      LOGGER.debug("Scanning all embeddings for renamed group {}", group.getName());
      GroupPSMLScanner scanner = new GroupPSMLScanner(db, group);
      // A failed scan is logged and swallowed, so any deletion above still stands and nothing is
      // queued for the group.
      try {
        List<PSMLDocumentReference> embeddable = scanner.scan();
        EmbeddingScheduler.getInstance().enqueueScanned(embeddable);
      } catch (EmbeddingException ex) {
        LOGGER.error("Unable to scan documents for group {}", group.getName(), ex);
      }
    }
  }

  /**
   * Only the original name is checked, and nothing is rescanned, so an archived group loses its
   * embeddings without any being re-added.
   */
  @Override
  public void archiveGroup(Database db, @Nullable ChangesBatch batch, Group group, String originalName) {
    if (isEmbeddableGroup(originalName)) {
      LOGGER.debug("Removing all embeddings for archived group {}", group.getName());
      EmbeddingManager embeddingManager = EmbeddingManager.getInstance();
      for (EmbeddingCollection collection : EmbeddingCollection.values()) {
        embeddingManager.deleteGroupEmbeddings(collection, group.getId());
      }
    }
  }

  /**
   * Only the id and the original name are available here, so the scope check rests on the name
   * alone.
   */
  @Override
  public void deleteGroup(Database db, @Nullable ChangesBatch batch, Long groupid, String originalName) {
    if (isEmbeddableGroup(originalName)) {
      LOGGER.debug("Removing all embeddings for deleted group {}", originalName);
      EmbeddingManager embeddingManager = EmbeddingManager.getInstance();
      for (EmbeddingCollection collection : EmbeddingCollection.values()) {
        embeddingManager.deleteGroupEmbeddings(collection, groupid);
      }
    }
  }

  /**
   * A document in several groups produces one upsert per in-scope group, each with its own key of
   * the form groupid:uriid when the group id is positive.
   */
  @Override
  public void createURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    if (!isEmbeddableURI(uri)) return;
    for (Group g : groups) {
      if (isEmbeddableGroup(g)) {
        LOGGER.debug("Scheduled embeddings for created URI {} on group {}", uri, g);
        Embeddable embeddable = new PSMLDocumentReference(
            uri.getId(),
            g.getId()
        );
        EmbeddingScheduler.getInstance().scheduleUpsert(embeddable);
      }
    }
  }

  @Override
  public void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    if (!isEmbeddableURI(uri)) return;
    for (Group g : groups) {
      if (isEmbeddableGroup(g)) {
        LOGGER.debug("Scheduled embeddings for modified URI {} on group {}", uri, g);
        Embeddable embeddable = new PSMLDocumentReference(
            uri.getId(),
            g.getId()
        );
        EmbeddingScheduler.getInstance().scheduleUpsert(embeddable);
      }
    }
  }

  /**
   * Archiving queues a delete through the scheduler rather than removing the embeddings directly.
   */
  @Override
  public void archiveURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    if (!isEmbeddableURI(uri)) return;
    for (Group g : groups) {
      if (isEmbeddableGroup(g)) {
        LOGGER.debug("Delete embeddings for archived URI {} on group {}", uri, g);
        Embeddable embeddable = new PSMLDocumentReference(
            uri.getId(),
            g.getId()
        );
        EmbeddingScheduler.getInstance().enqueueDelete(embeddable);
      }
    }
  }

  /**
   * Only a path is available here, so the suffix check on the path replaces URIRule.
   */
  @Override
  public void deleteDocument(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    if (!isEmbeddableURI(path)) return;
    for (Group g : groups) {
      if (isEmbeddableGroup(g)) {
        LOGGER.debug("Delete embeddings for deleted URI {}:{} on group {}", uriid, path, g);
        Embeddable embeddable = new PSMLDocumentReference(
            uriid,
            g.getId()
        );
        EmbeddingScheduler.getInstance().enqueueDelete(embeddable);
      }
    }
  }

  /**
   * endsWith is case-sensitive, so a path ending in ".PSML" does not match.
   */
  private boolean isEmbeddableURI(String path) {
    return path.endsWith(".psml");
  }

  private boolean isEmbeddableURI(URI uri) {
    return URIRule.isPSML(uri);
  }

  /**
   * This check uses the name only and covers old names whose group may no longer be current; it
   * relies solely on the projects configuration.
   */
  private boolean isEmbeddableGroup(String name) {
    return AIConfig.getInstance().getProjects().includes(name);
  }

  /**
   * Both conditions must hold: the group must pass Embeddings.isEmbeddable and its current name
   * must be included by the projects configuration.
   */
  private boolean isEmbeddableGroup(Group group) {
    return Embeddings.isEmbeddable(group) && isEmbeddableGroup(group.getName());
  }

}
