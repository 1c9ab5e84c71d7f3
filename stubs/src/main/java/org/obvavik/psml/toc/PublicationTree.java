// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.toc;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The documents of a publication: the root document and the documents it embeds, directly or
 * not, each as a {@link DocumentTree}, plus the documents they transclude.
 *
 * <p>Built from the root tree, then each embedded tree is added with {@link #add(DocumentTree)}
 * (see {@link DocumentTree#embeds()}); trees should be normalized first.
 */
public final class PublicationTree implements Serializable {

  private static final long serialVersionUID = 1L;

  private final long rootId;

  private final LinkedHashMap<Long, DocumentTree> trees = new LinkedHashMap<>();

  /** Transcluded URI ID to the URI ID of the first document transcluding it. */
  private final LinkedHashMap<Long, Long> transclusions = new LinkedHashMap<>();

  /**
   * @param root the tree of the root document
   */
  public PublicationTree(DocumentTree root) {
    this.rootId = root.id();
    this.trees.put(root.id(), root);
    root.transclusions().forEach(this.transclusions::putIfAbsent);
  }

  /**
   * Adds (or replaces) the tree of an embedded document.
   *
   * @param tree the document tree
   * @return this publication tree
   * @throws XRefLoopException if the documents now embed each other in a loop (the tree is not added)
   */
  public PublicationTree add(DocumentTree tree) throws XRefLoopException {
    DocumentTree previous = this.trees.put(tree.id(), tree);
    try {
      checkLoops(this.rootId, new LinkedHashSet<>(), new HashSet<>());
    } catch (XRefLoopException ex) {
      if (previous == null) this.trees.remove(tree.id());
      else this.trees.put(tree.id(), previous);
      throw ex;
    }
    tree.transclusions().forEach(this.transclusions::putIfAbsent);
    return this;
  }

  private void checkLoops(long id, Set<Long> path, Set<Long> done) throws XRefLoopException {
    DocumentTree tree = this.trees.get(id);
    if (tree == null || done.contains(id)) return;
    path.add(id);
    for (long child : tree.embeds()) {
      if (path.contains(child)) throw new XRefLoopException("Documents embed each other in a loop: " + path + " -> " + child);
      checkLoops(child, path, done);
    }
    path.remove(id);
    done.add(id);
  }

  /** @return the root document tree */
  DocumentTree root() {
    return this.trees.get(this.rootId);
  }

  /**
   * @return whether the document is the root or an added tree of this publication
   */
  public boolean containsTree(long uriid) {
    return this.trees.containsKey(uriid);
  }

  /**
   * @return transcluded URI ID to the URI ID of the document transcluding it
   */
  public Map<Long, Long> transclusions() {
    return Collections.unmodifiableMap(this.transclusions);
  }

  /**
   * @return the tree of the document or null
   */
  public @Nullable DocumentTree tree(long uriid) {
    return this.trees.get(uriid);
  }

  /**
   * @param uriid a document of the publication, or a document transcluded in it
   * @param fragment the fragment ID
   * @return the first heading of the fragment as XML (may hold placeholder elements), or null
   */
  public @Nullable String getFragmentHeading(long uriid, String fragment) {
    DocumentTree tree = this.trees.get(uriid);
    String heading = tree == null ? null : tree.heading(fragment);
    for (DocumentTree t : this.trees.values()) {
      if (heading == null) heading = t.transcludedHeading(uriid, fragment);
    }
    return heading;
  }
}
