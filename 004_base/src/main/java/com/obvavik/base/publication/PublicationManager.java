package com.obvavik.base.publication;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.toc.DocumentTree;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.psml.toc.PublicationTree;
import org.obvavik.psml.toc.XRefLoopException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Builds and keeps the numbered table of contents (TOC) of each publication.
 *
 * <p>A publication tree is made of the tree of its root document and of the documents it embeds.
 * Changed documents reach the manager through the {@link UpdateQueue}, which the update thread
 * started by {@link #init()} drains: the TOCs holding a changed document are then rebuilt.
 */
public final class PublicationManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(PublicationManager.class);

  private static final PublicationManager SINGLETON = new PublicationManager();

  /** How long {@link #stop()} waits for the update thread to finish the queued updates. */
  private static final long STOP_WAIT_MS = 10_000;

  private static @Nullable Thread updateThread = null;

  /** A cached TOC and the documents it was built from. */
  private record Entry(NumberedTOC toc, Set<Long> uriids) {}

  /** The TOCs by publication key; see {@link #key(Publication)}. */
  private final Map<String, Entry> tocs = new ConcurrentHashMap<>();

  /** The keys of the TOCs holding a document that changed since they were built. */
  private final Set<String> stale = ConcurrentHashMap.newKeySet();

  private PublicationManager() {
  }

  /** @return the single instance */
  public static PublicationManager singleton() {
    return SINGLETON;
  }

  /**
   * Listens to document changes and starts the thread applying the queued updates.
   */
  public static synchronized void init() {
    ChangesManager.registerListener(UpdateQueue.singleton());
    if (updateThread == null || !updateThread.isAlive()) {
      Thread thread = new Thread(new UpdateThread(), "publication-updates");
      thread.setDaemon(true);
      thread.start();
      updateThread = thread;
      LOGGER.info("Publication update thread started");
    }
  }

  /**
   * Stops listening and stops the update thread once it has applied the queued updates.
   */
  public static synchronized void stop() {
    ChangesManager.deregisterListener(UpdateQueue.singleton());
    Thread thread = updateThread;
    updateThread = null;
    if (thread == null) return;
    thread.interrupt();
    try {
      thread.join(STOP_WAIT_MS);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    if (thread.isAlive()) UpdateThread.cancel();
    LOGGER.info("Publication update thread stopped");
  }

  /**
   * Returns the configuration of a publication type: "publication/[type]/publication-config.xml" in
   * the group's template, else in the global template, else the default one; the built-in
   * defaults when there is none or it is invalid.
   */
  public PublicationConfig getPublicationConfig(Group group, String pubType) {
    String template = GroupRule.getTemplate(group);
    String global = GlobalSettings.getGlobalTemplate();
    File file = template != null ? PSMLFiles.findPublicationConfigFile(template, pubType) : null;
    if (file == null && global != null) file = PSMLFiles.findPublicationConfigFile(global, pubType);
    if (file == null) file = PSMLFiles.findPublicationConfigFile("default", "default");
    if (file != null) {
      try (InputStream in = new FileInputStream(file)) {
        return PublicationConfig.load(in);
      } catch (IOException ex) {
        LOGGER.error("Invalid publication config {}, using defaults", file.getPath(), ex);
      }
    }
    return new PublicationConfig();
  }

  /**
   * Parses the current version of a document.
   *
   * @param psmlFormat whether a document that is not PSML is read in its PSML form
   */
  public DocumentTree parseDocument(Database db, Long uriid, Group group, boolean psmlFormat)
      throws DatabaseException, XRefLoopException {
    return parseDocument(db, uriid, group, psmlFormat, null, null);
  }

  /**
   * Parses a version of a document in a publication.
   *
   * @param psmlFormat whether a document that is not PSML is read in its PSML form
   * @param version the release version name, null or "current" for the current version
   * @param pub     the publication the release belongs to
   */
  public DocumentTree parseDocument(Database db, Long uriid, Group group, boolean psmlFormat,
      @Nullable String version, @Nullable Publication pub) throws DatabaseException, XRefLoopException {
    DocumentContentResolver resolver = new DocumentContentResolver(uriid, group.getName());
    resolver.setPSMLFormat(psmlFormat);
    if (version != null && !version.isEmpty() && !"current".equals(version)) {
      resolver.setReleaseVersion(version);
      resolver.setPublication(pub, -1, null, false);
    }
    try (InputStream in = resolver.getContent(db)) {
      return DocumentTree.parse(uriid, in);
    } catch (URIException | IOException | SAXException ex) {
      throw new DatabaseException("Unable to parse document " + uriid + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Parses the PSML of a document.
   *
   * @param in         the PSML
   * @param psmlFormat has no effect: the stream is PSML already
   */
  public DocumentTree parseDocument(InputStream in, Long uriid, boolean psmlFormat) throws SAXException {
    try {
      return DocumentTree.parse(uriid, in);
    } catch (IOException ex) {
      throw new SAXException("Unable to read document " + uriid, ex);
    }
  }

  /**
   * Returns the TOC of the current version of a publication.
   *
   * @param reload false to use the TOC kept even if a document changed since; true to rebuild it
   *               when any of its documents changed
   * @throws XRefLoopException if documents of the publication embed each other in a loop
   */
  public NumberedTOC getNumberedTOC(Database db, Publication pub, boolean reload)
      throws DatabaseException, XRefLoopException {
    String key = key(pub);
    Entry entry = this.tocs.get(key);
    boolean changed = entry != null && reload && (this.stale.contains(key) || modifiedSince(db, entry));
    if (entry != null && !changed) return entry.toc();
    return build(db, pub, null, key, changed);
  }

  /**
   * Returns the TOC of a released version of a publication; releases do not change, so it is built
   * once.
   *
   * @param version the release version name
   * @param uri     the document viewed: when it has no release for this version, the current TOC
   *                is returned
   */
  public NumberedTOC getNumberedTOC(Database db, Publication pub, String version, URI uri)
      throws DatabaseException, XRefLoopException {
    if (XLinkRule.getValidRelease(db, uri, null, version, pub) == null) return getNumberedTOC(db, pub, false);
    String key = key(pub) + "@" + version;
    Entry entry = this.tocs.get(key);
    return entry != null ? entry.toc() : build(db, pub, version, key, false);
  }

  /** Forgets the TOCs of a publication (all versions). */
  public void clearCachedTOC(Publication pub) {
    String key = key(pub);
    this.tocs.keySet().removeIf(k -> k.equals(key) || k.startsWith(key + "@"));
    this.stale.removeIf(k -> k.equals(key));
  }

  /**
   * Applies a queued update: the TOCs holding the document (embedded or transcluded) are rebuilt,
   * and those whose root document was deleted are dropped. The TOC of a publication whose root was
   * updated and that has none yet is built. So the documents of those publications are registered.
   */
  public void addTreeUpdates(UpdateQueue.Update update) {
    Set<Long> roots = new LinkedHashSet<>();
    if (!update.delete) roots.add(update.uriid);
    for (Map.Entry<String, Entry> e : this.tocs.entrySet()) {
      PublicationTree tree = e.getValue().toc().getPublicationTree();
      if (!tree.containsTree(update.uriid) && !tree.transclusions().containsKey(update.uriid)) continue;
      if (update.delete && e.getValue().uriids().iterator().next() == update.uriid) {
        this.tocs.remove(e.getKey());
        this.stale.remove(e.getKey());
      } else if (!e.getKey().contains("@")) {
        this.stale.add(e.getKey());
        roots.add(e.getValue().uriids().iterator().next());
      }
    }
    for (long rootId : roots) {
      try (Database db = Database.open()) {
        URI uri = DatabaseQuery.getURIById(db, rootId);
        Publication pub = uri == null ? null : DatabaseQuery.getPublicationByRootURI(db, uri);
        if (pub != null) build(db, pub, null, key(pub), this.tocs.containsKey(key(pub)));
      } catch (DatabaseException | XRefLoopException ex) {
        LOGGER.warn("Unable to build the TOC of the publication of document {}: {}", rootId, ex.getMessage());
      }
    }
  }

  // private helpers -------------------------------------------------------------------------------

  /** Builds the TOC: the root tree, then the embedded trees, breadth first. */
  private NumberedTOC build(Database db, Publication pub, @Nullable String version, String key, boolean update)
      throws DatabaseException, XRefLoopException {
    Group group = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
    if (group == null) throw new DatabaseException("Group not found for publication " + pub.getId());
    PublicationConfig config = getPublicationConfig(group, pub.getType());
    PublicationConfig.TocTitleCollapse collapse = config.getTocTitleCollapse();
    long rootId = pub.getRootURIId();
    DocumentTree root = parseDocument(db, rootId, group, true, version, pub).normalize(collapse);
    PublicationTree tree = new PublicationTree(root);
    Set<Long> uriids = new LinkedHashSet<>();
    uriids.add(rootId);
    Deque<DocumentTree> todo = new ArrayDeque<>();
    todo.add(root);
    while (!todo.isEmpty()) {
      for (long child : todo.poll().embeds()) {
        DocumentTree known = tree.tree(child);
        if (known != null) {
          // added again to check that it does not embed its ancestors
          tree.add(known);
          continue;
        }
        try {
          DocumentTree childTree = parseDocument(db, child, group, true, version, pub).normalize(collapse);
          tree.add(childTree);
          uriids.add(child);
          todo.add(childTree);
        } catch (DatabaseException ex) {
          LOGGER.warn("Document {} left out of publication {}: {}", child, pub.getId(), ex.getMessage());
        }
      }
    }
    if (version == null && pub.getXLinkId() != -1) register(db, pub, uriids);
    NumberedTOC toc = new NumberedTOC(tree, new FragmentNumbering(tree, config), pub.getDefaultGroupId(),
        pub.getType(), update, lastModified(db, uriids, pub), true);
    this.tocs.put(key, new Entry(toc, uriids));
    this.stale.remove(key);
    return toc;
  }

  /**
   * Registers the publication on the "default" locator of each of its documents (the root and the
   * documents it embeds), where the publications of a document are looked up, and on those only.
   */
  private static void register(Database db, Publication pub, Set<Long> uriids) throws DatabaseException {
    XLink xlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
    if (xlink == null) return;
    for (Locator loc : DatabaseQuery.getLocatorsForPublication(db, xlink)) {
      if (loc.getURI() == null || !uriids.contains(loc.getURI().getId())) loc.removePublications(xlink);
    }
    for (Long uriid : uriids) {
      URI uri = DatabaseQuery.getURIById(db, uriid);
      if (uri != null) LocatorRule.getLocatorByURIFragment(db, uri, "default").addPublications(xlink);
    }
  }

  /** @return whether a document of the TOC was modified after the TOC's last update */
  private static boolean modifiedSince(Database db, Entry entry) throws DatabaseException {
    Date updated = entry.toc().getLastUpdated();
    for (Long uriid : entry.uriids()) {
      URI uri = DatabaseQuery.getURIById(db, uriid);
      if (uri == null || uri.getLastModified() != null && uri.getLastModified().after(updated)) return true;
    }
    return false;
  }

  /** @return the latest modification date of the documents */
  private static Date lastModified(Database db, Set<Long> uriids, Publication pub) throws DatabaseException {
    Date last = pub.getRootModified() != null ? pub.getRootModified() : new Date(0);
    for (Long uriid : uriids) {
      URI uri = DatabaseQuery.getURIById(db, uriid);
      if (uri != null && uri.getLastModified() != null && uri.getLastModified().after(last)) last = uri.getLastModified();
    }
    return last;
  }

  /** @return the key of a publication: its XLink, or its root, type and group when it has none */
  private static String key(Publication pub) {
    return pub.getXLinkId() != -1 ? "x" + pub.getXLinkId()
        : "u" + pub.getRootURIId() + ":" + pub.getType() + ":" + pub.getDefaultGroupId();
  }
}
