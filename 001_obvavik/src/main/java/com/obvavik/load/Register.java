package com.obvavik.load;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.StructureBuilder;
import com.obvavik.base.document.URIException;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Rules;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Labels;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Step 4 of a load: finds which files would overwrite documents in place, then creates the
 * folders, copies the files to the document folder and creates or updates their URIs, and
 * creates or updates the external URIs of the URL files.
 *
 * <p>The registration runs in one database transaction that stays open through the mediation
 * step (which uses it through {@link #getReverts()}): {@link #cleanup()} commits it, and
 * {@link #revert()} rolls it back and puts the document files back as they were.
 */
public final class Register extends ProgressAction {

  /** How a publication changed. */
  public enum UpdateType { CREATED, DELETED, MODIFIED, MODIFIED_ID }

  /** A publication that the registration created, changed or deleted. */
  public static final class PublicationUpdate {

    /** The publication. */
    public final Publication publication;

    /** How it changed. */
    public final UpdateType type;

    PublicationUpdate(Publication publication, UpdateType type) {
      this.publication = publication;
      this.type = type;
    }
  }

  /** The open registration: its database and transaction, and the document files to put back. */
  public static final class Reverts {

    private @Nullable Database db = null;

    private @Nullable Transaction tr = null;

    private boolean reverted = false;

    /** Each document file written, with the copy of what it replaced (null if it was new). */
    private final List<File[]> written = new ArrayList<>();

    /** The folders created on disk, parents first. */
    private final List<File> folders = new ArrayList<>();

    /** @return the database of the registration while it is open, null otherwise */
    public @Nullable Database getDatabase() {
      return this.reverted ? null : this.db;
    }
  }

  private static final String PSML_TYPE = "application/vnd.obvavik.psml+xml";

  private final LoadingZone zone;

  private final @Nullable URL url;

  private final LoadingThread.OverwriteBehavior overwrite;

  private final boolean createManifest;

  private final String @Nullable [] eventLabels;

  private boolean overwriteProperties = false;

  private final List<IncomingFile> files = new ArrayList<>();

  private final List<IncomingFile> urls = new ArrayList<>();

  /** The decoded path that each file is loaded to. */
  private final Map<IncomingFile, String> targets = new HashMap<>();

  /** The URI that each file overwrites. */
  private final Map<IncomingFile, Long> existing = new HashMap<>();

  private final List<IncomingFile> withMetadataCreated = new ArrayList<>();

  private final Map<IncomingFile, File> backups = new HashMap<>();

  private final Set<Long> created = new HashSet<>();

  private final Set<Long> createdFolders = new LinkedHashSet<>();

  private final Set<Long> publicationUpdateUris = new LinkedHashSet<>();

  private final List<PublicationUpdate> publicationUpdates = new ArrayList<>();

  private final Set<Long> xrefUris = new LinkedHashSet<>();

  private final Set<Long> commentUris = new HashSet<>();

  private @Nullable Long destination = null;

  private final Reverts reverts = new Reverts();

  private final File backupDirectory;

  private String scheme = "";

  private String host = "";

  private int port = -1;

  private @Nullable String basePath = null;

  /**
   * @param dad            the loading thread
   * @param zone           the loading zone
   * @param url            the folder to load into, null for the group's default folder
   * @param overwrite      what to do with files that exist
   * @param createManifest whether to record the structure of each PSML document
   * @param eventLabels    the labels of the history entries of the loaded URIs
   */
  public Register(LoadingThread dad, LoadingZone zone, @Nullable URL url, LoadingThread.OverwriteBehavior overwrite,
      boolean createManifest, String @Nullable [] eventLabels) {
    super(dad);
    this.zone = zone;
    this.url = url;
    this.overwrite = overwrite;
    this.createManifest = createManifest;
    this.eventLabels = eventLabels;
    this.backupDirectory = new File(zone.baseDirectory().getAbsolutePath() + ".register");
  }

  /** @param overwrite whether the title, description, labels and docid of URIs that exist are replaced */
  public void setOverwriteProperties(boolean overwrite) {
    this.overwriteProperties = overwrite;
  }

  /** @param list the files and folders to register */
  public void addFiles(List<IncomingFile> list) {
    this.files.addAll(list);
  }

  /** @param file a URL file to register */
  public void addURL(IncomingFile file) {
    this.urls.add(file);
  }

  @Override
  public String name() {
    return "Register";
  }

  // Overwrite check ------------------------------------------------------------------------------

  /**
   * Works out where each file goes and which documents it would overwrite. Files that overwrite a
   * document get a metadata file with its URI ID (see {@link #getFilesWithMetadataCreated()}).
   *
   * @return an empty summary to go on; a summary for the user to confirm; the conflict marker when
   *         the load failed on files that exist; or null after an error
   */
  public @Nullable OverwriteSummary checkOverwrite() {
    LoadingThread.OverwriteBehavior ob = this.overwrite;
    boolean rename = ob == LoadingThread.OverwriteBehavior.RENAME || ob == LoadingThread.OverwriteBehavior.SUMMARY_RENAME;
    OverwriteSummary summary = new OverwriteSummary();
    List<String> conflicts = new ArrayList<>();
    List<String> clashes = new ArrayList<>();
    try (Database db = Database.open()) {
      if (!resolveDestination(db)) return null;
      Set<String> taken = new HashSet<>();
      for (IncomingFile f : this.files) {
        String path = this.basePath + "/" + RuleUtils.replaceNonFolderCharsKeepSlashes(f.getPath());
        boolean folder = f.getFile().isDirectory();
        URI uri = lookup(db, path);
        if (uri != null && uri.isFolder() != folder) {
          clashes.add(f.getPath());
        } else if (uri == null || folder) {
          this.targets.put(f, path);
          if (!folder) summary.add(f.getPath(), "new", null, null);
        } else if (rename) {
          String renamed = freePath(db, path, taken);
          this.targets.put(f, renamed);
          conflicts.add(f.getPath());
          summary.add(f.getPath(), "rename", uri.getId(), renamed.substring(this.basePath.length() + 1));
        } else {
          this.targets.put(f, path);
          this.existing.put(f, uri.getId());
          conflicts.add(f.getPath());
          summary.add(f.getPath(), "overwrite", uri.getId(), null);
          if (ob != LoadingThread.OverwriteBehavior.FAIL) writeMetadata(f, uri.getId());
        }
        taken.add(this.targets.getOrDefault(f, path).toLowerCase());
      }
    } catch (DatabaseException | IOException ex) {
      this.parent.fail("Failed to check for existing documents: " + ex.getMessage());
      return null;
    }
    if (!clashes.isEmpty()) {
      this.parent.fail("A file and a folder have the same path: " + String.join(", ", clashes));
      return OverwriteSummary.CONFLICT_SUMMARY;
    }
    return switch (ob) {
      case FAIL -> {
        if (conflicts.isEmpty()) yield new OverwriteSummary();
        this.parent.fail("Documents already exist: " + String.join(", ", conflicts));
        yield OverwriteSummary.CONFLICT_SUMMARY;
      }
      case SUMMARY_ALWAYS -> summary;
      case SUMMARY_IF_NEEDED, SUMMARY_RENAME -> conflicts.isEmpty() ? new OverwriteSummary() : summary;
      case RENAME, OVERWRITE -> new OverwriteSummary();
    };
  }

  /** @return the files that got a metadata file with the ID of the URI they overwrite */
  public List<IncomingFile> getFilesWithMetadataCreated() {
    return this.withMetadataCreated;
  }

  private void writeMetadata(IncomingFile f, Long uriid) throws IOException {
    if (this.zone.getCorrespondingMetadataFile(f) != null) return;
    IncomingFile md = this.zone.addMetadataFile(f);
    Files.createDirectories(md.getFile().toPath().getParent());
    Files.writeString(md.getFile().toPath(), "<document level=\"metadata\"><documentinfo><uri id=\"" + uriid
        + "\"/></documentinfo></document>", StandardCharsets.UTF_8);
    this.withMetadataCreated.add(f);
  }

  /** @return the path, or the first of "name-1.ext", "name-2.ext"… not used by a URI, a file or this load */
  private String freePath(Database db, String path, Set<String> taken) throws DatabaseException {
    int slash = path.lastIndexOf('/');
    String[] name = URIRule.getFilename(path.substring(slash + 1));
    String candidate = path;
    for (int i = 1; lookup(db, candidate) != null || realFile(candidate).exists() || taken.contains(candidate.toLowerCase()); i++) {
      candidate = path.substring(0, slash + 1) + name[0] + "-" + i + name[1];
    }
    return candidate;
  }

  // Registration ---------------------------------------------------------------------------------

  /**
   * Registers the folders, files and URLs. On an error or a cancel, the registration is reverted.
   */
  public void perform() {
    this.total = this.files.size() + this.urls.size();
    try {
      Database db = Database.open();
      this.reverts.db = db;
      this.reverts.tr = new Transaction(db);
      this.reverts.tr.begin();
      Member author = DatabaseQuery.getMemberByUsername(db, this.parent.getUsername());
      Group group = DatabaseQuery.getGroupById(db, this.parent.getGroupID());
      if (author == null || group == null) throw new DatabaseException("Unknown user or group");
      if (this.basePath == null && !resolveDestination(db)) return;
      String base = this.basePath;
      folders(URIRule.ensureFolderURIsExist(db, author, this.scheme, this.host, this.port, RuleUtils.urlEncodeFilepath(base) + "/"));
      mkdirs(realFile(base));
      URI dest = lookup(db, base);
      this.destination = dest == null ? null : dest.getId();
      Date now = new Date();
      for (IncomingFile f : this.files) {
        if (this.cancelled || this.parent.wasCancelled() || this.parent.hasError()) break;
        this.current++;
        String path = this.targets.get(f);
        if (path == null) continue;
        if (f.getFile().isDirectory()) registerFolder(db, author, f, path);
        else registerFile(db, author, group, f, path, now);
      }
      for (IncomingFile u : this.urls) {
        if (this.cancelled || this.parent.wasCancelled() || this.parent.hasError()) break;
        this.current++;
        registerURL(db, author, group, dest, u, now);
      }
    } catch (DatabaseException | IOException | FoundationException ex) {
      this.parent.fail("Failed to register the files: " + ex.getMessage());
    } finally {
      if (this.cancelled || this.parent.wasCancelled() || this.parent.hasError()) {
        revert();
        cleanup();
      }
    }
  }

  private void registerFolder(Database db, Member author, IncomingFile f, String path) throws DatabaseException, IOException {
    URI uri = lookup(db, path);
    if (uri == null) {
      folders(URIRule.ensureFolderURIsExist(db, author, this.scheme, this.host, this.port, RuleUtils.urlEncodeFilepath(path) + "/"));
      uri = lookup(db, path);
      if (uri == null) throw new DatabaseException("No group folder matches " + path);
    }
    mkdirs(realFile(path));
    f.setUriID(uri.getId());
  }

  private void registerFile(Database db, Member author, Group group, IncomingFile f, String path, Date now)
      throws DatabaseException, IOException, FoundationException {
    String encoded = RuleUtils.urlEncodeFilepath(path);
    folders(URIRule.ensureFolderURIsExist(db, author, this.scheme, this.host, this.port, encoded));
    Long id = f.getUriID() != null ? f.getUriID() : this.existing.get(f);
    URI uri = id == null ? null : DatabaseQuery.getURIById(db, id);
    Map<FileAttribute, String> atts = f.getAttributes();

    // the document file, with a copy of the one it replaces
    File target = realFile(path);
    mkdirs(target.getParentFile());
    File backup = null;
    if (target.exists()) {
      backup = new File(this.backupDirectory, f.getPath().replace('/', File.separatorChar));
      Files.createDirectories(backup.toPath().getParent());
      Files.copy(target.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
      this.backups.put(f, backup);
    }
    this.reverts.written.add(new File[] { target, backup });
    Files.copy(f.getFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);

    String type = Medias.getMediaType(target, Medias.UNKNOWN_MEDIATYPE);
    boolean psml = PSML_TYPE.equals(type);
    String behavior = psml ? atts.get(FileAttribute.BEHAVIOR) : null;
    String[] labels = labels(atts.get(FileAttribute.LABELS));
    if (uri == null) {
      uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, null, this.scheme, this.host,
          this.port, encoded, behavior, atts.get(FileAttribute.DESCRIPTION), atts.get(FileAttribute.TITLE), type, labels, true);
      if (uri == null) throw new DatabaseException("No group folder matches " + path);
      this.created.add(uri.getId());
      setDocID(db, uri, atts.get(FileAttribute.DOCUMENT_ID));
      uri.setSize(target.length());
      uri.setLastModified(now);
      URIRule.addURIHistoryXLink(uri, author, uri.getDateCreated(), "creation", this.eventLabels, db);
    } else {
      uri.setType(type);
      if (behavior != null) uri.setBehavior(behavior);
      uri.setSize(target.length());
      uri.setLastModified(now);
      if (this.overwriteProperties) properties(db, uri, atts, labels);
      URIRule.addURIHistoryXLink(uri, author, null, null, "modification", this.eventLabels, null, null, db);
      this.xrefUris.addAll(URIRule.updateLastModifedForXRefs(uri, now, db));
      this.commentUris.add(uri.getId());
    }
    f.setUriID(uri.getId());
    if (psml) {
      this.publicationUpdateUris.add(uri.getId());
      publication(db, author, group, uri, atts);
      if (this.createManifest) {
        StructureBuilder structure = new StructureBuilder();
        try (InputStream in = Files.newInputStream(target.toPath())) {
          XMLHelpers.parse(in, structure);
        }
        XLinkRule.createStructureXLink(uri, group, db, structure.getStructureXML(), author, now, uri.getDisplayTitle());
      }
    }
  }

  private void registerURL(Database db, Member author, Group group, @Nullable URI folder, IncomingFile u, Date now)
      throws DatabaseException {
    Map<FileAttribute, String> atts = u.getAttributes();
    String href = atts.get(FileAttribute.URL);
    URL link;
    try {
      if (href == null) throw new MalformedURLException("no external URL in the file");
      link = RuleUtils.urlEncodeNormalize(href);
    } catch (MalformedURLException ex) {
      this.parent.updateStatus(ProcessStage.Status.WARNING, "URL file " + u.getPath() + " skipped: " + ex.getMessage());
      return;
    }
    String[] labels = labels(atts.get(FileAttribute.LABELS));
    URI uri = URIRule.getURIByURL(db, link);
    if (uri == null) {
      String docid = atts.get(FileAttribute.DOCUMENT_ID);
      uri = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, null, link, URIRule.isValidDocumentID(docid) ? docid : null,
          atts.get(FileAttribute.BEHAVIOR), atts.get(FileAttribute.DESCRIPTION), atts.get(FileAttribute.TITLE),
          atts.get(FileAttribute.TYPE), true);
      if (uri == null) throw new DatabaseException("Unable to create URL " + href);
      this.created.add(uri.getId());
      if (labels != null) Labels.setLabels(uri, labels);
      URIRule.addURIHistoryXLink(uri, author, uri.getDateCreated(), "creation", this.eventLabels, db);
      // the URL is in the folder loaded into (and so in its groups) through a link from that folder
      if (folder != null) {
        XLinkRule.createXRefXLink(group, "xref-document", uri.getDisplayTitle(), author, new String[0], "none", false,
            "", "none", folder, "default", uri, "default", now, db);
      }
    } else if (this.overwriteProperties) {
      properties(db, uri, atts, labels);
      URIRule.addURIHistoryXLink(uri, author, null, null, "modification", this.eventLabels, null, null, db);
    }
    u.setUriID(uri.getId());
  }

  private void properties(Database db, URI uri, Map<FileAttribute, String> atts, String @Nullable [] labels) throws DatabaseException {
    if (atts.containsKey(FileAttribute.TITLE)) uri.setUserTitle(atts.get(FileAttribute.TITLE));
    if (atts.containsKey(FileAttribute.DESCRIPTION)) uri.setDescription(atts.get(FileAttribute.DESCRIPTION));
    if (labels != null) Labels.setLabels(uri, labels);
    setDocID(db, uri, atts.get(FileAttribute.DOCUMENT_ID));
  }

  private void setDocID(Database db, URI uri, @Nullable String docid) throws DatabaseException {
    if (docid == null || docid.equals(uri.getDocID())) return;
    URI other = URIRule.isValidDocumentID(docid) ? DatabaseQuery.getUriByHostDocumentID(db, uri.getHost().getName(), docid) : null;
    if (!URIRule.isValidDocumentID(docid) || (other != null && !other.getId().equals(uri.getId()))) {
      this.parent.updateStatus(ProcessStage.Status.WARNING, "Document ID '" + docid + "' of " + uri.getDecodedPath()
          + " is invalid or already used");
    } else {
      uri.setDocID(docid);
    }
  }

  private void publication(Database db, Member author, Group group, URI uri, Map<FileAttribute, String> atts)
      throws DatabaseException {
    String id = atts.get(FileAttribute.PUBLICATION_ID);
    String type = atts.getOrDefault(FileAttribute.PUBLICATION_TYPE, "default");
    Publication pub = DatabaseQuery.getPublicationByRootURI(db, uri);
    if (id != null && Publications.isValidPublicationID(id) && Publications.isValidPublicationType(type)) {
      if (pub == null) {
        this.publicationUpdates.add(new PublicationUpdate(Publications.create(db, author, id, uri, group, type), UpdateType.CREATED));
      } else if (!id.equals(pub.getId()) || !type.equals(pub.getType())) {
        UpdateType change = id.equals(pub.getId()) ? UpdateType.MODIFIED : UpdateType.MODIFIED_ID;
        try {
          this.publicationUpdates.add(new PublicationUpdate(Publications.edit(db, pub, id, type), change));
        } catch (URIException ex) {
          this.parent.updateStatus(ProcessStage.Status.WARNING, "Publication of " + uri.getDecodedPath() + " unchanged: " + ex.getMessage());
        }
      } else {
        this.publicationUpdates.add(new PublicationUpdate(pub, UpdateType.MODIFIED));
      }
    } else if (pub != null) {
      Publications.delete(db, pub);
      this.publicationUpdates.add(new PublicationUpdate(pub, UpdateType.DELETED));
    }
  }

  // Revert and cleanup ---------------------------------------------------------------------------

  /** @return the open registration, for the mediation step */
  public Reverts getReverts() {
    return this.reverts;
  }

  /**
   * Rolls the registration back and puts the document files back as they were.
   */
  public void revert() {
    Reverts r = this.reverts;
    if (r.tr != null) r.tr.abort();
    r.reverted = true;
    for (File[] w : r.written.reversed()) {
      try {
        if (w[1] != null) Files.copy(w[1].toPath(), w[0].toPath(), StandardCopyOption.REPLACE_EXISTING);
        else Files.deleteIfExists(w[0].toPath());
      } catch (IOException ex) {
        this.parent.updateStatus(ProcessStage.Status.WARNING, "Failed to restore " + w[0].getName() + ": " + ex.getMessage());
      }
    }
    for (File dir : r.folders.reversed()) dir.delete();
    r.written.clear();
    r.folders.clear();
  }

  /**
   * Commits the registration unless it was reverted, and deletes its temporary files.
   */
  public void cleanup() {
    Reverts r = this.reverts;
    if (r.db != null) {
      try {
        if (!r.reverted && r.tr != null) r.tr.commit();
      } catch (DatabaseException ex) {
        this.parent.fail("Failed to commit the registration: " + ex.getMessage());
        revert();
      }
      r.db.close();
      r.db = null;
    }
    LoadingThread.deleteFile(this.backupDirectory);
  }

  // Queries after registration -------------------------------------------------------------------

  /**
   * @param file a registered file
   * @return the copy of the document file it replaced, null if it replaced none
   */
  public @Nullable File getBackupFile(IncomingFile file) {
    return this.backups.get(file);
  }

  /**
   * @param uriid the ID of a URI
   * @return whether the registration created it
   */
  public boolean wasCreated(@Nullable Long uriid) {
    return uriid != null && this.created.contains(uriid);
  }

  /** @return the PSML documents whose publications must be updated (mutable) */
  public Set<Long> getPublicationUpdateUris() {
    return this.publicationUpdateUris;
  }

  /** @return the publications created, changed or deleted */
  public List<PublicationUpdate> getPublicationUpdates() {
    return this.publicationUpdates;
  }

  /** @return the folders created, parents first */
  public Iterable<Long> getCreatedFolderURIIDs() {
    return this.createdFolders;
  }

  /** @return the documents with cross-references to documents that were overwritten */
  public Iterable<Long> getXRefUris() {
    return this.xrefUris;
  }

  /** @return the documents that were overwritten, whose comments are indexed again */
  public Set<Long> getCommentUris() {
    return this.commentUris;
  }

  /** @return the URI ID of the folder loaded into, null if it has none */
  public @Nullable Long getDestinationFolderURIID() {
    return this.destination;
  }

  // Helpers --------------------------------------------------------------------------------------

  /**
   * Finds the scheme, host, port and folder path (decoded, under the site prefix) to load into.
   *
   * @return false if the thread failed
   */
  private boolean resolveDestination(Database db) throws DatabaseException {
    String path;
    if (this.url != null) {
      this.scheme = this.url.getProtocol();
      this.host = HostRule.resolveAlias(db, this.url.getHost().toLowerCase());
      this.port = this.url.getPort() == -1 ? Rules.getDefaultPort(this.scheme) : this.url.getPort();
      path = this.url.getPath();
    } else {
      Group group = DatabaseQuery.getGroupById(db, this.parent.getGroupID());
      GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
      if (guri == null) {
        this.parent.fail("There is no default Group URI in the group.");
        return false;
      }
      this.scheme = guri.getScheme();
      this.host = guri.getHost().getName();
      this.port = guri.getPort() == null ? Rules.getDefaultPort(this.scheme) : guri.getPort();
      path = URLDecoder.decode(GroupURIs.truncatePath(guri.getPath()), StandardCharsets.UTF_8);
    }
    while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
    String prefix = GlobalSettings.getSitePrefix();
    if (!path.equals(prefix) && !path.startsWith(prefix + "/")) {
      this.parent.fail("The destination " + path + " is not a folder of this site");
      return false;
    }
    this.basePath = path;
    return true;
  }

  private @Nullable URI lookup(Database db, String path) throws DatabaseException {
    return DatabaseQuery.getURIBySchemeHostPortPath(db, this.scheme, this.host, this.port, RuleUtils.urlEncodeFilepath(path));
  }

  private static File realFile(String path) {
    return new File(URIRule.getRealPath(RuleUtils.urlEncodeFilepath(path)));
  }

  private void folders(List<URI> made) {
    for (URI u : made) {
      this.created.add(u.getId());
      this.createdFolders.add(u.getId());
    }
  }

  /** Creates the folder and its missing parents, and remembers them to delete on revert. */
  private void mkdirs(File dir) throws IOException {
    List<File> missing = new ArrayList<>();
    for (File d = dir; d != null && !d.exists(); d = d.getParentFile()) missing.addFirst(d);
    Files.createDirectories(dir.toPath());
    this.reverts.folders.addAll(missing);
  }

  private static String @Nullable [] labels(@Nullable String labels) {
    if (labels == null || labels.isBlank()) return null;
    return Strings.split(labels.trim(), ',');
  }
}
