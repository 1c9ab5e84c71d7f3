/*
 * Refers to a PSML document by its uriid and groupid, and loads its metadata and content from the
 * database on request. The metadata fields keep their defaults until resolve() succeeds. resolve()
 * loads the URI and group and checks whether the document is deleted, ignored or not PSML. If it
 * is usable, resolve() stores its path, title, timestamp, group name and document type, then
 * returns its resolved content as a reader. shouldIgnoreURI is public and static, so it can also
 * be used without a reference.
 */
package com.obvavik.ai.embedding;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

/**
 * An implementation of {@link Embeddable} for a PSML document.
 */
public final class PSMLDocumentReference implements Embeddable {

  private final long uriid;
  private final long groupid;
  /**
   * These fields stay at their defaults ("" and "default") until resolve() finds a usable
   * document.
   */
  private String groupName = "";
  private String title      = "";
  private String path       = "";
  /**
   * Epoch milliseconds in UTC; 0 means unknown.
   */
  private long lastModified = 0;
  private String documentType = "default";

  /**
   * Create a reference for the given id
   * @param uriid    The uriid
   * @param groupid  The groupid
   */
  PSMLDocumentReference(long uriid, long groupid) {
    this.uriid = uriid;
    this.groupid = groupid;
  }

  PSMLDocumentReference(long uriid, long groupid, @Nullable Date lastModified) {
    this.uriid = uriid;
    this.groupid = groupid;
    // A null date leaves lastModified at 0, which getLastModified reports as 1970-01-01T00:00.
    this.lastModified = lastModified != null ? lastModified.getTime() : 0;
  }

  @Override
  public boolean isHelp() {
    // Both checks must hold. Before resolve() has run, documentType is "default", so this returns
    // false.
    return "help".equals(this.documentType) && groupName.endsWith("-help");
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public Long getUriid() {
    return uriid;
  }

  @Override
  public Long getGroupid() {
    return groupid;
  }

  @Override
  public String getGroupName() {
    return groupName;
  }

  @Override
  public String getDocumentTitle() {
    return this.title;
  }

  @Override
  public String getDocumentType() {
    return this.documentType;
  }

  @Override
  public LocalDateTime getLastModified() {
    // Converts epoch milliseconds to UTC wall-clock time; for example, 1000 becomes
    // 1970-01-01T00:00:01.
    return java.time.LocalDateTime.ofInstant(Instant.ofEpochMilli(lastModified), ZoneOffset.UTC);
  }

  @Override
  public @Nullable Reader resolve() throws EmbeddingException {
    try {
      Database db = Database.open();
      Transaction tr = null;
      try {
        tr = new Transaction(db);
        tr.begin();

        URI uri = DatabaseQuery.getURIById(db, uriid);
        Group group = DatabaseQuery.getGroupById(db, groupid);
        // A missing URI or group counts as deleted, so checkDeleted returns true without reading
        // either one.
        boolean deleted = checkDeleted(uri, group, db);
        boolean supported = URIRule.isPSML(uri);

        // Fields are only overwritten on this branch. When null is returned, earlier values are
        // left unchanged.
        if (!deleted && supported) {
          this.path = uri.getPath();
          this.title = uri.getDisplayTitle();
          this.lastModified = uri.getLastModified().getTime();
          this.groupName = group.getName();
          // A null style config is stored as "default".
          this.documentType = Objects.toString(URIRule.getStyleConfig(uri), "default");

          DocumentContentResolver resolver = new DocumentContentResolver(this.uriid, group.getName());
          @SuppressWarnings("resource")
          UserDetails.Builder userDetails = new UserDetails.Builder();
          userDetails.setFlags("admin", "");
          // Content is resolved with a user that has the admin flag set, and that user is used for
          // transclusion.
          resolver.setTransclude(userDetails.build());

          Reader reader = new BufferedReader(new InputStreamReader(resolver.getContent(db), StandardCharsets.UTF_8));
          tr.commit();
          return reader;
        } else {
          tr.commit();
          return null;
        }
      } catch (Exception ex) {
        // tr is null only if the Transaction constructor threw. After abort, the exception is
        // rethrown and the outer handlers wrap it in an EmbeddingException.
        if (tr != null) {
          tr.abort();
        }
        throw ex;
      } finally {
        // The database is closed on every path, including after the reader has been returned.
        db.close();
        db = null;
      }
    } catch (IOException ex) {
      throw new EmbeddingException("Failed to resolve content because of a IO error: " + ex.getMessage(), ex);
    } catch (DatabaseException ex) {
      throw new EmbeddingException("Failed to resolve content because of a Database error: " + ex.getMessage(), ex);
    } catch (Exception ex) {
      throw new EmbeddingException("Failed to resolve content: " + ex.getMessage(), ex);
    }
  }

  private boolean checkDeleted(@Nullable URI uri, @Nullable Group group, Database db) throws DatabaseException, IOException {
    // A document also counts as deleted when its URI does not belong to the given group.
    if (uri == null || group == null || !URIRule.belongsToGroup(db, this.uriid, group.getName())) {
      return true;
    }

    // TODO: Additional check for attachments that might not be exposed through GroupID?
    return shouldIgnoreURI(uri, db);
  }

  @SuppressWarnings("null")
  public static boolean shouldIgnoreURI(@Nullable URI uri, Database db) throws QueryFailedException, IOException {
    if (uri == null) return true;
    Group defaultGroup = URIRule.getDefaultGroupForURI(uri);
    // probably smth wrong
    if (defaultGroup == null) return true;

    Properties props = GroupProperties.get(db, defaultGroup);
    String ignoreFolders = (String) props.get("indexIgnoreFolders");
    List<String> indexIgnoreFolders = null;
    // Splits on a comma with an optional single space, so "drafts, old,tmp" gives drafts, old and
    // tmp. The values are copied into an ArrayList because Arrays.asList is fixed-size and
    // "archive" is added next.
    if (ignoreFolders != null) indexIgnoreFolders = new ArrayList<>(Arrays.asList(ignoreFolders.split(", ?")));
    else indexIgnoreFolders = new ArrayList<>();
    // skip documents in folder archive whether the group property is there or not
    indexIgnoreFolders.add("archive");

    String ps = GlobalSettings.getSitePrefix();
    for (String folder : indexIgnoreFolders) {
      // Hyphens in the group name become path segments. With prefix "/ps", group "acme-docs" and
      // folder "archive", the path is "/ps/acme/docs/archive". That exact path and anything below
      // "/ps/acme/docs/archive/" match, but "/ps/acme/docs/archived" does not.
      String ignorePath = ps + "/" + defaultGroup.getName().replace('-', '/') + "/" + folder;
      if (uri.getPath().equals(ignorePath) || uri.getPath().startsWith(ignorePath + "/")) return true;
    }
    return false;
  }

  @Override
  public String toString() {
    // Produces groupid, a colon, then uriid; for example, groupid 12 and uriid 345 give "12:345".
    return  groupid + ":" + uriid;
  }
}
