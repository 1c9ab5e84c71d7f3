package com.obvavik.ai.embedding;

import com.obvavik.base.rule.URIRule;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Embeddable provider that can be used to provide embeddable documents based on a group.
 * 
 */
public final class GroupPSMLScanner implements EmbeddableScanner<PSMLDocumentReference> {

  private static final Logger LOGGER = LoggerFactory.getLogger(GroupPSMLScanner.class);

  private final Database db;
  private final Group group;

  public GroupPSMLScanner(Database db, Group group) {
    this.db = Objects.requireNonNull(db);
    this.group = Objects.requireNonNull(group);
  }

  @Override
  public List<PSMLDocumentReference> scan() throws EmbeddingException {
    // Group URIs are read lazily from the database, so iteration must happen inside the
    // transaction. Any failure aborts the transaction and is wrapped in an EmbeddingException.
    final Transaction tr = new Transaction(this.db);
    final List<PSMLDocumentReference> documents = new ArrayList<>();
    try {

      tr.begin();
      Collection<GroupURI> groupUris = this.group.getGroupURIsCol();
      for (final GroupURI guri : groupUris) {
        addGroupURI(guri, documents);
      }
      tr.commit();

      return documents;
    } catch (Exception ex) {
      tr.abort();
      throw new EmbeddingException("An error occurs while collecting PSML documents to embed", ex);
    }
  }

  /**
   * Add a group URI to the list of PSML documents to embed if appropriate.
   * @param guri     the GroupURI of the document
   * @param documents the list to update
   * @throws QueryFailedException if an error occurs while accessing the database
   */
  private void addGroupURI(GroupURI guri, List<PSMLDocumentReference> documents) throws QueryFailedException {
    final String path = guri.getPath();

    if (path.startsWith(GlobalSettings.getServletPrefix()) ||
        URIRule.isExternal(guri) ||
        !path.endsWith("/*")) {
      // Only non-external group URIs covering a folder outside the servlet prefix are embedded.
      return;
    }
    // get each of the URIs that this group URI points to, skipping archived ones
    final Collection<URI> uris = DatabaseQuery.getURIsByGroupURIPSML(this.db, guri);
    for (final URI u : uris) {
      if (!URIRule.isArchived(u)) {
        LOGGER.debug("Adding file: {}", u.getPath());
        // Each reference carries the scanned group's id, so a URI reachable from several groups
        // yields one reference per group.
        documents.add(new PSMLDocumentReference(u.getId().longValue(), this.group.getId().longValue()));
      }
    }
    return;
  }

}
