package com.obvavik.load;

import com.obvavik.base.FoundationException;
import com.obvavik.base.inspect.FileInspection;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.XMLHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A file or folder of a loading zone, known by its path relative to the zone ('/' separated).
 *
 * <p>Two incoming files are equal when they have the same path.
 */
public final class IncomingFile {

  private final LoadingZone zone;

  private final File file;

  private final String path;

  /**
   * Null until read from the metadata by inspect or set when the file is registered.
   */
  private @Nullable Long uriid = null;

  private @Nullable Map<FileAttribute, String> attributes = null;

  /**
   * @param zone the loading zone of the file
   * @param file the file on disk
   * @param path its path relative to the loading zone, '/' separated
   */
  IncomingFile(LoadingZone zone, File file, String path) {
    this.zone = zone;
    this.file = file;
    this.path = path;
  }

  /** @return the file on disk */
  public File getFile() {
    return this.file;
  }

  /** @return the path relative to the loading zone, '/' separated */
  public String getPath() {
    return this.path;
  }

  /** @return the ID of the URI of this file: read from its metadata or set once registered */
  public @Nullable Long getUriID() {
    return this.uriid;
  }

  void setUriID(@Nullable Long uriid) {
    this.uriid = uriid;
  }

  /** @return whether the file exists on disk */
  public boolean exists() {
    return this.file.exists();
  }

  /**
   * @return the attributes of the file, from the attribute cache or else by inspecting the file and,
   *         for other than PSML files, its metadata file; the map is mutable, changes are kept with
   *         {@link FileAttributes#putAttributes}
   */
  public Map<FileAttribute, String> getAttributes() {
    // Computed once and kept in the field, so changes on disk after the first call are not seen.
    if (this.attributes == null) {
      // Only regular files use the attribute cache.
      Map<FileAttribute, String> cached = this.file.isFile() ? FileAttributes.getAttributes(this.file) : null;
      if (cached != null) {
        this.attributes = cached;
      } else if (this.file.isFile()) {
        Map<FileAttribute, String> atts = FileInspection.inspect(this.file);
        // A file under META_INF is itself metadata and has no metadata file of its own. For other
        // files, the PSML inspection of their metadata file is merged in.
        IncomingFile md = this.path.startsWith(LoadingZone.META_INF) ? null : this.zone.getCorrespondingMetadataFile(this);
        if (md != null) atts.putAll(FileInspection.inspectPSML(this.file, md.getFile()));
        // Stored so other instances for the same file find it in the cache.
        FileAttributes.putAttributes(this.file, atts);
        this.attributes = atts;
      } else {
        // Folders and missing files get an empty map, which is kept in the field but not in the
        // cache.
        this.attributes = new EnumMap<>(FileAttribute.class);
      }
    }
    return this.attributes;
  }

  /**
   * @param attribute the attribute
   * @return its value, or null
   */
  public @Nullable String getAttribute(FileAttribute attribute) {
    return getAttributes().get(attribute);
  }

  /**
   * Reads the ID of the URI of this file from its metadata: the "id" of the documentinfo "uri"
   * element of its metadata file in the zone, or of this file itself when it is a metadata file.
   *
   * @param zone the loading zone of this file
   * @throws IOException if the metadata cannot be read
   */
  public void inspect(LoadingZone zone) throws IOException {
    // A metadata file reads its own ID. Any other file reads the ID from its metadata file in the
    // zone.
    IncomingFile md = this.path.startsWith(LoadingZone.META_INF) ? this : zone.getCorrespondingMetadataFile(this);
    if (md == null || !md.getFile().isFile()) return;
    // A one-element array, so the anonymous handler can set the result.
    String[] id = new String[1];
    DefaultHandler handler = new DefaultHandler() {
      private boolean info = false;
      @Override
      public void startElement(String uri, String localName, String qName, Attributes atts) {
        // localName is empty when the parser is not namespace aware, so the qualified name is used
        // instead.
        String name = localName.isEmpty() ? qName : localName;
        // Only a uri element after a documentinfo start tag counts, and the first one wins.
        if ("documentinfo".equals(name)) this.info = true;
        else if (this.info && "uri".equals(name) && id[0] == null) id[0] = atts.getValue("id");
      }
    };
    try (InputStream in = Files.newInputStream(md.getFile().toPath())) {
      XMLHelpers.parse(in, handler);
    } catch (FoundationException ex) {
      // Parse errors become IOException naming the metadata path.
      throw new IOException("Invalid metadata file " + md.getPath() + ": " + ex.getMessage(), ex);
    }
    // At most 18 digits, so Long.valueOf cannot overflow: the largest long has 19. Any other value
    // leaves the current ID unchanged.
    if (id[0] != null && id[0].matches("\\d{1,18}")) this.uriid = Long.valueOf(id[0]);
  }

  @Override
  public boolean equals(@Nullable Object o) {
    // Equality goes by path alone, so files at the same path in two zones are equal.
    return o instanceof IncomingFile other && this.path.equals(other.path);
  }

  @Override
  public int hashCode() {
    return this.path.hashCode();
  }
}
