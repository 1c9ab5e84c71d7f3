package com.obvavik.load;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * The upload folder of a member in a group: the files and folders to load, with their metadata
 * files under {@code META-INF/} (the metadata of {@code a/b.pdf} is {@code META-INF/a/b.pdf.psml})
 * and the URLs to load as PSML files under {@code META-INF/_urls/}.
 *
 * <p>The zone is {@code <loadingZonePath>/<owner directory>/<group>/<member id>}, or
 * {@code .../<member id>-<upload id>} for a single upload, where the setting {@code loadingZonePath}
 * is by default {@code WEB-INF/state/loading-zone} in the web application.
 */
public final class LoadingZone {

  /** The folder of the metadata files. */
  static final String META_INF = "META-INF/";

  /** The folder of the URL files. */
  static final String URLS = META_INF + "_urls/";

  /**
   * Letters, digits, '_' and '-' only, so an upload ID stays a single folder name.
   */
  private static final Pattern UPLOAD_ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");

  private final File base;

  private final List<IncomingFile> incoming = new ArrayList<>();

  private final List<IncomingFile> metadata = new ArrayList<>();

  private final List<IncomingFile> urls = new ArrayList<>();

  /**
   * @param groupName      the name of the group loaded into
   * @param ownerDirectory the owner directory (template) of the group
   * @param memberId       the ID of the member who uploaded the files
   * @param uploadid       the ID of a single upload, or null for the member's zone
   */
  public LoadingZone(String groupName, @Nullable String ownerDirectory, Long memberId, @Nullable String uploadid) {
    String root = GlobalSettings.getString("loadingZonePath", "WEB-INF/state/loading-zone");
    // A relative setting is resolved against the web application folder.
    File dir = new File(root).isAbsolute() ? new File(root) : new File(Settings.getContextPath(), root);
    // A null or empty owner directory adds no level.
    if (ownerDirectory != null && !ownerDirectory.isEmpty()) dir = new File(dir, ownerDirectory);
    // For member 42, the folder is "42", or "42-abc" for upload "abc".
    this.base = new File(new File(dir, groupName), memberId + (uploadid == null ? "" : "-" + uploadid));
  }

  /**
   * @param uploadid an upload ID from a request
   * @return whether it is a valid upload ID: 1 to 64 letters, digits, '_' or '-'
   */
  public static boolean isValidUploadID(String uploadid) {
    return UPLOAD_ID.matcher(uploadid).matches();
  }

  /** @return the folder of this zone */
  public File baseDirectory() {
    return this.base;
  }

  /**
   * Lists the files and folders now in the zone, sorted by path, so that a folder comes before its
   * content.
   *
   * @throws IOException if the zone cannot be read
   */
  public void loadExistingFiles() throws IOException {
    this.incoming.clear();
    this.metadata.clear();
    this.urls.clear();
    // A missing zone leaves all lists empty instead of failing.
    if (!this.base.isDirectory()) return;
    Path root = this.base.toPath();
    List<Path> all;
    try (Stream<Path> walk = Files.walk(root)) {
      // The root and symbolic links are left out; path order puts "a" before "a/b.pdf".
      all = walk.filter(p -> !p.equals(root) && !Files.isSymbolicLink(p)).sorted().toList();
    }
    for (Path p : all) {
      // Separators become '/', so the META-INF prefix checks also hold on Windows.
      String path = root.relativize(p).toString().replace(File.separatorChar, '/');
      IncomingFile f = new IncomingFile(this, p.toFile(), path);
      if (path.startsWith(META_INF)) {
        this.metadata.add(f);
        // Only regular files under _urls count as URLs; they stay in the metadata list as well.
        if (path.startsWith(URLS) && f.getFile().isFile()) this.urls.add(f);
      } else if (!(path + "/").equals(META_INF)) {
        this.incoming.add(f);
      }
    }
  }

  /** @return whether there is no file, folder or URL to load */
  public boolean isEmpty() {
    // Metadata files alone leave the zone empty.
    return this.incoming.isEmpty() && this.urls.isEmpty();
  }

  /** @return the files and folders to load (live list) */
  public List<IncomingFile> getIncomingFiles() {
    return this.incoming;
  }

  /** @return the URL files under {@code META-INF/_urls/} (live list) */
  public List<IncomingFile> getIncomingURLs() {
    return this.urls;
  }

  /** @return the files and folders under {@code META-INF/} (live list) */
  public List<IncomingFile> getMetadataFiles() {
    return this.metadata;
  }

  /**
   * @param file a file of the zone
   * @return its metadata file, {@code META-INF/<path>.psml}, or null if there is none
   */
  public @Nullable IncomingFile getCorrespondingMetadataFile(IncomingFile file) {
    String path = META_INF + file.getPath() + ".psml";
    for (IncomingFile md : this.metadata) {
      if (md.getPath().equals(path)) return md;
    }
    return null;
  }

  /**
   * Adds a metadata file written in the zone, for the file given.
   *
   * @param file the file it describes
   * @return the metadata file (it may not exist yet)
   */
  IncomingFile addMetadataFile(IncomingFile file) {
    String path = META_INF + file.getPath() + ".psml";
    // Only the lists change here; the path is converted to platform separators.
    IncomingFile md = new IncomingFile(this, new File(this.base, path.replace('/', File.separatorChar)), path);
    this.metadata.add(md);
    return md;
  }

  /**
   * Removes a file from the lists of this zone (the file on disk stays).
   *
   * @param file the file, ignored if null
   */
  public void removeFile(@Nullable IncomingFile file) {
    if (file == null) return;
    // Removed from every list, as a URL file is in both the metadata and URL lists.
    this.incoming.remove(file);
    this.metadata.remove(file);
    this.urls.remove(file);
  }
}
