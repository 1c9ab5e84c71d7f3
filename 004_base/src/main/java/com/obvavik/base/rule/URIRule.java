package com.obvavik.base.rule;

import com.obvavik.base.permission.Permissions;
import com.obvavik.base.util.FragmentIDsLoader;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.net.URLs;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.process.ProcessException;
import org.obvavik.psml.process.util.XMLUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business rules for URIs.
 *
 */
public final class URIRule {

  /**
   * Helper class to support indexing of URIs.
   */
  public static class URIToIndex {

    /**
     * The id of the URI.
     */
    public final Long uid;

    /**
     * The document id of the URI.
     */
    public final @Nullable String docid;

    /**
     * The path of the URI.
     */
    public final String path;

    /**
     * The id of the root workflow of uid, if such exists.
     */
    public final @Nullable Long workflowid;

    /**
     * True if this uri is a folder.
     */
    public final boolean folder;

    /**
     * The groups this URI belongs to, for index filtering.
     */
    public final Collection<Group> groups;

    /**
     * The IDs of comments on the URI.
     */
    public final Collection<Long> commentids;

    public URIToIndex(URI uri, Database db) throws QueryFailedException {
      this.uid = uri.getId();
      this.docid = uri.getDocID();
      this.path = uri.getPath();
      this.folder = isFolder(uri);
      // External URIs are indexed under the groups that reference them through comments. Internal
      // URIs are indexed under their own groups.
      this.groups = uri.isExternal() ? DatabaseQuery.getGroupsByURIReverseXRefsComments(db, uri.getId())
          : DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      XLink workflow = URIRule.getRootWorkflowForURI(db, uri);
      this.workflowid = workflow != null ? workflow.getId() : null;
      // The comment ids start empty and are filled by deleteURI when this object is passed in.
      this.commentids = new ArrayList<>();
    }

  }

  /** Logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(URIRule.class);

  /**
   * Seperate URI path with a "slash".
   */
  public static final String SLASH = "/";

  /**
   * Prevents the class from being instantiated.
   */
  private URIRule() {
  }

  /**
   * Checks if a URI belongs to a group.
   *
   * @param db    The database connection to use.
   * @param uri   The URI id to check.
   * @param group The group to check.
   *
   * @return true if the URI belongs to the group, false otherwise.
   *
   * @throws DatabaseException If thrown while executing the queries.
   */
  public static boolean belongsToGroup(Database db, Long uri, String group) throws DatabaseException {
    Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, uri);
    for (Group g : groups) {
      // The comparison is an exact, case-sensitive match on the group name.
      if (group.equals(g.getName()))
        return true;
    }
    return false;
  }

  /**
   * Creates an archive folder for a group for today's month and year.
   *
   * @param db     The database connection to use.
   * @param group  The group to create the archive folder for.
   * @param member The member creating the archive folder.
   * @param guri   The matching group URI.
   * @return The path of the archive folder.
   * @throws DatabaseException If thrown while executing the queries.
   */
  public static String createArchiveFolderPath(Database db, Member member, Group group, GroupURI guri)
      throws DatabaseException {
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(System.currentTimeMillis());
    // Calendar months are zero-based, so 1 is added and single digits are padded. For group
    // "acme-docs" in March this gives the site prefix plus "/acme/docs/archive/<year>/03".
    int month = now.get(Calendar.MONTH) + 1;
    String archivePath = GlobalSettings.getSitePrefix() + "/" + group.getName().replace('-', '/') + "/archive/"
        + now.get(Calendar.YEAR) + "/" + (month < 10 ? "0" : "") + month;
    // The trailing "/" matters because ensureFolderURIsExist first strips the last segment. Here
    // that segment is empty, so the archive month folder itself is created, along with any missing
    // ancestors.
    ensureFolderURIsExist(db, member, guri.getScheme(), guri.getHost().getName(), guri.getPort(), archivePath + "/");
    File dir = new File(URIRule.getRealPath(Settings.getContextPath(), archivePath));
    if (!dir.exists() && !dir.mkdirs()) {
      throw new DatabaseException("Unable to create directory for: " + archivePath);
    }
    return archivePath;
  }

  /**
   * Creates an internal folder path for the given URI.
   *
   * @param db     The database connection to use.
   * @param member The member creating the folder path.
   * @param group  The group for the new URIs.
   * @param guri   The matching group URI.
   * @param path   The path of the file within the ObvaVik folder.
   * @throws DatabaseException If thrown while executing the queries or if the directory cannot be
   *                           created.
   */
  public static void createFolderPath(Database db, Member member, Group group, GroupURI guri, String path)
      throws DatabaseException {
    URI uri = createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, guri.getScheme(),
        guri.getHost().getName(), guri.getPort(), path, null, null, null, "folder", true);
    // A null URI means no group URI matched. The directory is still created on disk, but no
    // history entry is written.
    if (uri != null)
      addURIHistoryXLink(uri, member, uri.getDateCreated(), "creation", null, db);
    // The path is stored encoded but decoded for disk, so "%20" becomes a space in the directory
    // name.
    String escapedPath = URLDecoder.decode(path, StandardCharsets.UTF_8);
    File dir = new File(URIRule.getRealPath(Settings.getContextPath(), escapedPath));
    if (!dir.exists() && !dir.mkdirs()) {
      throw new DatabaseException("Unable to create directory for: " + escapedPath);
    }
  }

  /**
   * Creates a new internal URI from the scheme, host, port and path.
   *
   * @param db     The database connection to use.
   * @param tr     The transaction to use. If not provided then the insert will be executed. If provided then the
   *               changes are only committed and a new transaction started.
   * @param scheme The URI scheme.
   * @param host   The URI host.
   * @param port   The URI port.
   * @param path   The internal URI path.
   * @param type   The content type.
   *
   * @return The URI object or null if a matching group URI cannot be found.
   *
   * @throws DatabaseException If thrown while executing the queries or if the URI already exists.
   */
  public static URI createURIForSchemeHostPortPathType(Database db, Transaction tr, String scheme, String host,
      Integer port, String path, String type) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, tr, scheme, host, port, path, null, null, null,
        type, true);
  }

  /**
   * Creates a new internal URI from the scheme, host, port, path, behavior, description and labels.
   *
   * @param db          The database connection.
   * @param tr          The transaction to use. If not provided then the insert will be executed. If provided then the
   *                    changes are only committed and a new transaction started.
   * @param scheme      The URI scheme.
   * @param host        The URI host.
   * @param port        The URI port. It can be null depending on the scheme.
   * @param path        The URI path.
   * @param behavior    Behavior information. Check {@link URI#BEHAVIOR}
   * @param description The URI description.
   * @param labels      The URI labels.
   * @param author      The user making the URI.
   *
   * @return The URI object or null if a matching group URI cannot be found.
   *
   * @throws DatabaseException If thrown while executing the queries or if the URI already exists.
   */
  public static URI createURIForSchemeHostPortPathBehaviorDescLabels(Database db, Transaction tr, String scheme,
      String host, Integer port, String path, String behavior, String description, String[] labels, Member author)
      throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, tr, scheme, host, port, path, behavior,
        description, null, null, labels, true);
  }

  /**
   * Creates a new internal URI from the scheme, host, port, path, behavior, description, user
   * title, and content type.
   * <p>
   * This will only create the URI if a matching group URI is found for the parameters or if none is
   * required, otherwise it returns null. In addition, if a URI matches the parameters it raises an exception.
   *
   * @param db          The database connection.
   * @param tr          The transaction to use. If not provided then the insert will be executed. If provided then the
   *                    changes are only committed and a new transaction started.
   * @param uriScheme   The URI scheme.
   * @param uriHost     The URI host.
   * @param uriPort     The URI port. It can be null depending on the scheme.
   * @param uriPath     The URI path.
   * @param behavior    Behavior information. Check {@link URI#BEHAVIOR}
   * @param description The URI description.
   * @param userTitle   User title of the URI.
   * @param type        Content type. Check {@link URI#TYPE}.
   * @param guriReq     Whether a GroupURIs is required to exist or not.
   *
   * @return The URI object or null if a matching group URI cannot be found.
   *
   * @throws DatabaseException If thrown while executing the queries or if the URI already exists.
   */
  @Nullable
  public static URI createURIForSchemeHostPortPathBehaviorDescUserTitleType(Database db, @Nullable Transaction tr,
      String uriScheme, String uriHost, Integer uriPort, String uriPath, @Nullable String behavior,
      @Nullable String description, @Nullable String userTitle, @Nullable String type, boolean guriReq)
      throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeGroupURIs(db, tr, uriScheme, uriHost, uriPort,
        uriPath, behavior, description, userTitle, type, guriReq,
        matchGroupURIs(db, uriScheme, uriHost, uriPort, uriPath));
  }

  /**
   * Creates a new internal URI from the scheme, host, port, path, behavior, description, user title, content type
   * and labels.
   * <p>
   * This will only create the URI if a matching group URI is found for the parameters or if none is
   * required, otherwise it returns null. In addition, if a URI matches the parameters it raises an exception.
   *
   * @param db          The database connection.
   * @param tr          The transaction to use. If not provided then the insert will be executed. If provided then the
   *                    changes are only committed and a new transaction started.
   * @param uriScheme   The URI scheme.
   * @param uriHost     The URI host.
   * @param uriPort     The URI port. It can be null depending on the scheme.
   * @param uriPath     The URI path.
   * @param behavior    Behavior information. Check {@link URI#BEHAVIOR}
   * @param description The URI description.
   * @param userTitle   User title of the URI.
   * @param type        Content type. Check {@link URI#TYPE}.
   * @param labels      The URI labels.
   * @param guriReq     Whether a GroupURIs is required to exist or not.
   *
   * @return The URI object or null if a matching group URI cannot be found.
   *
   * @throws DatabaseException If thrown while executing the queries or if the URI already exists.
   */
  public static URI createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(Database db, @Nullable Transaction tr,
      String uriScheme, String uriHost, Integer uriPort, String uriPath, @Nullable String behavior,
      @Nullable String description, @Nullable String userTitle, @Nullable String type, String @Nullable [] labels,
      boolean guriReq) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(db, tr, uriScheme, uriHost, uriPort,
        uriPath, behavior, description, userTitle, type, labels, guriReq,
        matchGroupURIs(db, uriScheme, uriHost, uriPort, uriPath));
  }

  /**
   * Creates a new internal URI from the scheme, host, port, path, behavior, description, user title, content type and
   * collection of GroupURIs.
   * <p>
   * This will only create the URI if group URIs are given or if none is required, otherwise it returns null.
   * In addition, if a URI matches the parameters it raises an exception.
   *
   * @param db          The database connection.
   * @param tr          The transaction to use. If not provided then the insert will be executed. If provided then the
   *                    changes are only committed and a new transaction started.
   * @param uriScheme   The URI scheme.
   * @param uriHost     The URI host.
   * @param uriPort     The URI port. It can be null depending on the scheme.
   * @param uriPath     The URI path.
   * @param behavior    Behavior information. Check {@link URI#BEHAVIOR}
   * @param description The URI description.
   * @param userTitle   User title of the URI.
   * @param type        Content type. Check {@link URI#TYPE}.
   * @param guriReq     Whether a GroupURIs is required to exist or not.
   * @param groupuris   The list of group URIs to add to the URI.
   *
   * @return The URI object or null if no group URIs are given while they are required.
   *
   * @throws DatabaseException If thrown while executing the queries or if the URI already exists.
   */
  public static @Nullable URI createURIForSchemeHostPortPathBehaviorDescUserTitleTypeGroupURIs(Database db,
      @Nullable Transaction tr, String uriScheme, String uriHost, Integer uriPort, String uriPath,
      @Nullable String behavior, @Nullable String description, @Nullable String userTitle, @Nullable String type,
      boolean guriReq, Collection<GroupURI> groupuris) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(db, tr, uriScheme, uriHost, uriPort,
        uriPath, behavior, description, userTitle, type, null, guriReq, groupuris);
  }

  /**
   * Creates a new internal URI from the scheme, host, port, path, behavior, description, user title, labels, content
   * type and collection of GroupURIs.
   * <p>
   * This will only create the URI if group URIs are given or if none is required, otherwise it returns null.
   * In addition, if a URI matches the parameters it raises an exception.
   *
   * @param db          The database connection.
   * @param tr          The transaction to use. If not provided then the insert will be executed. If provided then the
   *                    changes are only committed and a new transaction started.
   * @param uriScheme   The URI scheme.
   * @param uriHost     The URI host.
   * @param uriPort     The URI port. It can be null depending on the scheme.
   * @param uriPath     The URI path.
   * @param behavior    Behavior information. Check {@link URI#BEHAVIOR}
   * @param description The URI description.
   * @param userTitle   User title of the URI.
   * @param type        Content type. Check {@link URI#TYPE}.
   * @param labels      The URI labels.
   * @param guriReq     Whether a GroupURIs is required to exist or not.
   * @param groupuris   The list of group URIs to add to the URI.
   *
   * @return The URI object or null if no group URIs are given while they are required.
   *
   * @throws DatabaseException If thrown while executing the queries or if the URI already exists.
   */
  public static @Nullable URI createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(Database db,
      @Nullable Transaction tr, String uriScheme, String uriHost, Integer uriPort, String uriPath,
      @Nullable String behavior, @Nullable String description, @Nullable String userTitle, @Nullable String type,
      String @Nullable [] labels, boolean guriReq, Collection<GroupURI> groupuris) throws DatabaseException {
    URI uri = null;
    Iterator<GroupURI> imatches = groupuris.iterator();
    // An empty match list blocks creation only when group URIs are required. With guriReq false,
    // the URI is created without groups.
    if (imatches.hasNext() || !guriReq) {
      Host host = DatabaseQuery.getHostByName(db, uriHost);
      // The host must already exist. Unlike URL-based creation, this method never creates hosts.
      if (host == null)
        throw new DatabaseException("Host does not exist: " + uriHost);
      uri = DatabaseQuery.getURIBySchemeHostPortPath(db, uriScheme, host.getName(), uriPort, uriPath);
      if (uri != null) {
        // An existing URI at the same scheme, host, port and path is an error, not a lookup.
        throw new DatabaseException("URI already exist: " + uriPath);
      }
      uri = URI.create(db);
      uri.setScheme(uriScheme);
      uri.setPath(uriPath);
      uri.setHost(host);
      uri.setPort(uriPort);
      uri.setBehavior(behavior);
      uri.setType(type);
      // The insert comes before title, description, groups and labels, because those setters act
      // on the stored row.
      uri = uri.insert(db);
      if (userTitle != null && !userTitle.isEmpty())
        uri.setUserTitle(userTitle);
      if (description != null && !description.isEmpty())
        uri.setDescription(description);
      while (imatches.hasNext()) {
        GroupURI guri = imatches.next();
        uri.addGroupURIs(guri);
      }
      if (labels != null && labels.length != 0)
        Labels.setLabels(uri, labels);
      // Without a transaction nothing is committed here. With one, the work is committed and a new
      // transaction is started for the caller.
      if (tr != null)
        tr.commitAndStart();
    }
    return uri;
  }

  /**
   * Creates a new internal URI from the scheme, host, port, path, description and user title.
   * <p>
   * This will only create the URI if a matching group URI is found for the parameters or if none is
   * required, otherwise it returns null. In addition, if a URI matches the parameters it raises an exception.
   *
   * @param db        The database connection.
   * @param tr        The transaction to use. If not provided then the insert will be executed. If provided then the
   *                  changes are only committed and a new transaction started.
   * @param uriScheme The URI scheme.
   * @param uriHost   The URI host.
   * @param uriPort   The URI port. It can be null depending on the scheme.
   * @param uriPath   The URI path.
   * @param userTitle User title of the URI.
   * @param guriReq   Whether a GroupURIs is required to exist or not.
   *
   * @return The URI object or null if a matching group URI cannot be found.
   *
   * @throws DatabaseException If thrown while executing the queries or if the URI already exists.
   */
  public static URI createURIForSchemeHostPortPathUserTitle(Database db, Transaction tr, String uriScheme,
      String uriHost, Integer uriPort, String uriPath, String userTitle, boolean guriReq) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, tr, uriScheme, uriHost, uriPort, uriPath, null,
        null, userTitle, null, guriReq);
  }

  /**
   * Creates a new external URI from the URL, document id, behavior, description, and content type.
   * <p>
   * This will only create the URI if it is compliant.
   *
   * @param db          The database connection.
   * @param tr          The transaction to use. If not provided then the insert will be executed. If provided then the
   *                    changes are only committed and a new transaction started.
   * @param url         The external URL for the URI.
   * @param docid       The document id of the URI.
   * @param behavior    Behavior information. See {@link URI#BEHAVIOR}
   * @param description The description of the URI.
   * @param userTitle   The user title of the URI.
   * @param type        Content type. See {@link URI#TYPE}
   *
   * @return The existing or new URI object, or null if no matching group URI is found for an internal URL.
   *
   * @throws DatabaseException If thrown while executing the queries.
   */
  public static URI createURIForURLDocidBehaviorDescUserTitleType(Database db, Transaction tr, URL url,
      @Nullable String docid, @Nullable String behavior, @Nullable String description, @Nullable String userTitle,
      @Nullable String type) throws DatabaseException {
    return createURIForURLDocidBehaviorDescUserTitleType(db, tr, url, docid, behavior, description, userTitle, type,
        true);
  }

  /**
   * Creates a new external URI from the URL, document id, behavior, description, and content type.
   * <p>
   * This will only create the URI if it is compliant.
   *
   * @param db           The database connection.
   * @param tr           The transaction to use. If not provided then the insert will be executed. If provided then the
   *                     changes are only committed and a new transaction started.
   * @param url          The external URL for the URI.
   * @param docid        The document id of the URI.
   * @param behavior     Behavior information. See {@link URI#BEHAVIOR}
   * @param description  The description of the URI.
   * @param userTitle    The user title of the URI.
   * @param type         Content type. See {@link URI#TYPE}
   * @param externalHost The host of the URI is considered external.
   *
   * @return The existing or new URI object, or null if no matching group URI is found for an internal URL.
   *
   * @throws DatabaseException If thrown while executing the queries.
   */
  public static @Nullable URI createURIForURLDocidBehaviorDescUserTitleType(Database db, @Nullable Transaction tr,
      URL url, @Nullable String docid, @Nullable String behavior, @Nullable String description,
      @Nullable String userTitle, @Nullable String type, boolean externalHost) throws DatabaseException {
    if (url.getHost() == null || url.getHost().isEmpty())
      throw new DatabaseException("URL host invalid: " + url);
    // The docid is validated before any database work, so an invalid id changes nothing. A null
    // docid passes.
    if (!isValidDocumentID(docid))
      throw new DatabaseException("Invalid characters in Document ID");
    int urlPort = url.getPort() == -1 ? Rules.getDefaultPort(url.getProtocol()) : url.getPort();
    // The host name is lower-cased and aliases are resolved before lookup, so all alias spellings
    // share one Host. A missing host is created with the given external flag.
    String hostname = url.getHost().toLowerCase();
    hostname = HostRule.resolveAlias(db, hostname);
    Host host = DatabaseQuery.getHostByName(db, hostname);
    if (host == null) {
      host = HostRule.createHost(db, hostname, externalHost);
    }
    String path = url.getFile();
    // An empty file part is stored as "/".
    if (path == null || path.isEmpty())
      path = SLASH;
    final URI uri;
    final boolean external = isExternal(url, host);
    if (external)
      uri = DatabaseQuery.getURIBySchemeHostIDPortPathCase(db, url.getProtocol(), host.getId(), urlPort, path);
    else
      uri = DatabaseQuery.getURIBySchemeHostIDPortPath(db, url.getProtocol(), host.getId(), urlPort, path);
    if (uri == null) {
      Iterator<GroupURI> imatches = matchGroupURIs(db, url.getProtocol(), hostname, urlPort, path).iterator();
      // A new URI is created when the URL is external, or when at least one group URI matches it.
      // An internal URL with no match gives null. An existing URI is returned unchanged, with none
      // of the arguments applied.
      if (external || imatches.hasNext()) {
        URI insuri = URI.create(db);
        insuri.setScheme(url.getProtocol());
        insuri.setBehavior(behavior);
        insuri.setType(type);
        insuri.setHost(host);
        insuri.setPort(urlPort);
        insuri.setPath(path);
        // The URI must be inserted before the title, docid, description and group URIs are set on
        // it.
        insuri = insuri.insert(db);
        if (userTitle != null && !userTitle.isEmpty())
          insuri.setUserTitle(userTitle);
        if (docid != null && !docid.isEmpty())
          insuri.setDocID(docid);
        if (description != null && !description.isEmpty())
          insuri.setDescription(description);
        while (imatches.hasNext()) {
          GroupURI guri = imatches.next();
          insuri.addGroupURIs(guri);
        }
        if (tr != null)
          tr.commitAndStart();
        return insuri;
      }
    }
    return uri;
  }

  /**
   * Compute URL.
   *
   * @param url The URL as a String.
   * @param db  The database connection.
   *
   * @return URL The URL object for this URL.
   *
   * @throws DatabaseException     If thrown while executing the query.
   * @throws MalformedURLException If thrown while executing the query.
   */
  public static URL computeURL(String url, Database db) throws DatabaseException, MalformedURLException {
    URL original = new URL(url);
    String host = original.getHost();
    String protocol = original.getProtocol();
    int port = original.getPort();
    if (port == -1) {
      // Only https gets 443, and every other scheme falls back to 80 here.
      port = "https".equals(original.getProtocol()) ? 443 : 80;
    }
    String path = original.getPath();
    StringBuilder suffix = new StringBuilder();
    // The path is walked upward, moving each trailing segment into the suffix, until an existing
    // URI is found. For "/ps/a/b/c.psml" the next try is "/ps/a/b" with suffix "/c.psml". The URL
    // is then rebuilt from the stored URI plus the suffix and decoded.
    while (true) {
      URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, protocol, host, port,
          RuleUtils.urlEncodeFilepath(path));
      if (uri != null) {
        // The nearest existing ancestor must be a folder. Anything else is rejected as malformed.
        if (!isFolder(uri))
          throw new MalformedURLException(uri.getPath() + " is not a folder");
        try {
          return new URL(URLDecoder.decode(getURIString(uri) + suffix, StandardCharsets.UTF_8.name()));
        } catch (UnsupportedEncodingException ex) {
          LOGGER.error("Failed to create URL {}", uri, ex);
          continue;
        }
      }
      int slash = path.lastIndexOf('/');
      // If no stored URI is found at any level, the input URL is returned unchanged.
      if (slash == -1)
        return original;
      suffix.insert(0, path.substring(slash));
      path = path.substring(0, slash);
    }
  }

  /**
   * Deletes internal files on disk, URI and related database objects.
   *
   * @param db   The database connection to use.
   * @param uri  The URI to delete.
   * @param uti  Helper object when deleting many URIs. Can be null.
   *
   * @throws DatabaseException If the database objects could not be deleted.
   */
  public static void deleteURI(Database db, URI uri, @Nullable URIToIndex uti)
      throws DatabaseException {
    // Locators are removed first and their comment ids are collected for reindexing. The URI's own
    // properties XLink is detached before it is deleted, and the URI row is removed last, so
    // nothing still refers to it.
    Iterator<Locator> loci = uri.getLocators();
    while (loci.hasNext()) {
      Locator loc = loci.next();
      Collection<Long> ids = LocatorRule.deleteLocator(db, uri, loc);
      if (uti != null)
        uti.commentids.addAll(ids);
      loc = null;
    }
    XLink xl = uri.getXLink();
    if (xl != null) {
      // The link is cleared and its self-reply removed before deletion, because the first history
      // entry lists itself as a reply.
      uri.setXLink(null);
      xl.removeReplies(xl);
      XLinkRule.deleteXLink(db, xl, true);
      xl = null;
    }
    uri.delete(db);
  }

  /**
   * Deletes a directory that exists on disk.
   *
   * @param uriPath The uri path exactly as in the database (escaped).
   *
   * @throws DatabaseException If the directory could not be fully deleted.
   */
  public static void deleteDirectory(String uriPath) throws DatabaseException {
    // The path is resolved as stored, in encoded form. A missing or unreadable directory returns
    // quietly. Any file that cannot be deleted stops with an exception and leaves the rest in
    // place.
    String realPath = getRealPath(Settings.getContextPath(), uriPath);
    File dir = new File(realPath);
    String[] dirList = dir.list();
    if (dirList == null)
      return;
    for (String element : dirList) {
      String filePath = realPath + File.separator + element;
      File file = new File(filePath);
      if (file.isDirectory()) {
        deleteDir(file);
      } else if (!file.delete()) {
        throw new DatabaseException("Could not delete " + filePath);
      }
    }
    if (!dir.delete())
      throw new DatabaseException("Could not delete " + realPath);
  }

  /**
   * Delete directory on disk.
   *
   * @param dir The directory to delete.
   *
   * @throws DatabaseException If the directory could not be fully deleted.
   */
  public static void deleteDir(File dir) throws DatabaseException {
    // A plain file or missing path is ignored. Contents are removed depth first, because a
    // directory can only be deleted once empty.
    if (!dir.isDirectory())
      return;
    String[] listing = dir.list();
    if (listing == null)
      throw new DatabaseException("Directory does not exist " + dir.getPath());
    for (String name : listing) {
      String filePath = dir.getPath() + File.separator + name;
      File file = new File(filePath);
      if (file.isDirectory()) {
        deleteDir(file);
      } else if (!file.delete()) {
        throw new DatabaseException("Could not delete " + filePath);
      }
    }
    if (!dir.delete())
      throw new DatabaseException("Could not delete " + dir.getPath());
  }

  /**
   * Given the URI id or an id assocated with a locator return the URI.
   *
   * @param db        The database connection to use.
   * @param uriid     The URI ID
   * @param replytoId The reply-to XLink id.
   * @param xlinkId   The XLink Id.
   *
   * @return The URI.
   *
   * @throws DatabaseException If thrown while executing the query.
   */
  public static URI getContainingURI(Database db, @Nullable Long uriid, @Nullable Long replytoId, @Nullable Long xlinkId)
      throws DatabaseException {
    URI uri = null;
    if (uriid != null) {
      uri = DatabaseQuery.getURIById(db, uriid);
      if (uri == null)
        throw new DatabaseException("URIRule: URIId not found: " + uriid);
    } else {
      // A reply-to id takes precedence over the XLink id. A null uriid requires one of them.
      if (replytoId != null)
        xlinkId = replytoId;
      XLink xl = DatabaseQuery.getXLinkById(db, xlinkId);
      if (xl == null)
        throw new DatabaseException("URIRule: XLinkId not found: " + xlinkId);
      Locator loc = LocatorRule.getLocatorByXLink(db, xl);
      uri = loc.getURI();
    }
    return uri;
  }

  /**
   * Returns the content type of the URI.
   * <p>
   * If the URI is null, it returns null.
   * Otherwise, it checks the URI's content type or its file name extension.
   *
   * @param uri The URI to check.
   *
   * @return The content type of the URI or null.
   */
  public static @Nullable String getContentType(@Nullable URI uri) {
    if (uri == null)
      return null;
    String type = uri.getType();
    if (type == null) {
      String path = uri.getPath();
      // When there is no stored type, the type comes from the lower-cased extension after the last
      // dot of the last segment. With no dot, the empty extension is looked up.
      int i = path.lastIndexOf(SLASH);
      String filename = path.substring(i + 1);
      String ext = "";
      i = filename.lastIndexOf('.');
      if (i != -1)
        ext = filename.substring(i + 1).toLowerCase();
      type = Medias.getMediaType(ext);
    }
    return type;
  }

  /**
   * Gets the group a URI belongs to in the following order: default, edit, other.
   *
   * @param db The database connection to use.
   * @param id The id of the URI.
   *
   * @return The group of the URI or null if the group cannot be found.
   *
   * @throws DatabaseException If thrown while executing the query.
   */
  public static @Nullable Group getGroupForURI(Database db, @Nullable Long id) throws DatabaseException {
    if (id == null)
      return null;
    URI uri = DatabaseQuery.getURIById(db, id);
    Collection<GroupURI> guris = uri.getGroupURIsCol();
    Collection<Group> grps = DatabaseQuery.getGroupsByURIIdCol(db, id);
    Iterator<Group> grpi = grps.iterator();
    Group uriGroup = null;
    // Public groups are skipped. The first group whose default group URI is attached to the URI
    // wins. Otherwise the last non-public group seen is returned, or null when only public groups
    // exist.
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      if (!GroupRule.isPublicGroup(grp.getName())) {
        if (guris.contains(GroupURIRule.getDefaultGroupURI(grp)))
          return grp;
        uriGroup = grp;
      }
    }
    return uriGroup;
  }

  /**
   * Gets the default group of a URI.
   *
   * @param db The database connection to use.
   * @param id The id of the URI.
   *
   * @return The default group of the URI or null if the group cannot be found.
   *
   * @throws DatabaseException If thrown while executing the query.
   */
  public static @Nullable Group getDefaultGroupForURI(Database db, @Nullable Long id) throws DatabaseException {
    if (id == null)
      return null;
    return getDefaultGroupForURI(DatabaseQuery.getURIById(db, id));
  }

  /**
   * Gets the default group for a URI.
   *
   * @param uri The URI.
   *
   * @return The default group of the URI or null if the group cannot be found.
   */
  public static @Nullable Group getDefaultGroupForURI(@Nullable URI uri) {
    if (uri == null)
      return null;
    Group found = null;
    Collection<GroupURI> guris = uri.getGroupURIsCol();
    for (GroupURI guri : guris) {
      for (Group grp : guri.getGroupsCol()) {
        // When several default groups qualify, the one with the longest name wins. Group names map
        // to nested paths by replacing '-' with '/', so the longest name is the most specific
        // owner. For example, "acme-docs" beats "acme".
        if (GroupURIRule.isDefaultGroupURI(guri, grp) && (found == null || found.getName().length() < grp.getName().length())) {
          found = grp;
        }
      }
    }
    return found;
  }

  /**
   * Gets the default group of a URL.
   *
   * @param db  The database connection to use.
   * @param url The URL.
   *
   * @return The default group of the URL or null if the group cannot be found.
   *
   * @throws DatabaseException If thrown while executing the query.
   */
  public static @Nullable Group getDefaultGroupForURL(Database db, @Nullable URL url) throws DatabaseException {
    if (url == null)
      return null;
    Group found = null;
    int urlPort = url.getPort() == -1 ? Rules.getDefaultPort(url.getProtocol()) : url.getPort();
    String hostname = url.getHost();
    hostname = HostRule.resolveAlias(db, hostname);
    // An unknown host has no group URIs, so null is returned without matching.
    Host host = DatabaseQuery.getHostByName(db, hostname);
    if (host == null)
      return null;
    Collection<GroupURI> guris = matchGroupURIs(db, url.getProtocol(), hostname, urlPort, url.getFile());
    for (GroupURI guri : guris) {
      for (Group grp : guri.getGroupsCol()) {
        // This uses the same longest-name rule as the URI variant, but it works from group URIs
        // matched from the URL. It does not need an existing URI.
        if (GroupURIRule.isDefaultGroupURI(guri, grp) && (found == null || found.getName().length() < grp.getName().length())) {
          found = grp;
        }
      }
    }
    return found;
  }

  /**
   * Gets the default group of a URI and throws an exception if not found.
   *
   * @param uri The URI to check.
   *
   * @return The group of the URI.
   *
   * @throws QueryFailedException If the default group is not found.
   */
  public static Group getDefaultGroupForURINonNull(URI uri) throws QueryFailedException {
    Group group = getDefaultGroupForURI(uri);
    if (group == null)
      throw new QueryFailedException("Default group not found for URI ID: " + uri.getId());
    return group;
  }

  /**
   * Gets the "best" group of a URI in the following order: default, edit, other and
   * if the user is a member of that group.
   * If the URI is external, then it will return the first non-project group.
   *
   * @param db     The database connection to use.
   * @param uriId  The id of the URI.
   * @param perm   Permissions object to retrieve online user details.
   *
   * @return The group of the URI or null if the group cannot be found.
   *
   * @throws DatabaseException If thrown while executing the query.
   */
  public static @Nullable Group getGroupForURI(Database db, Long uriId, Permissions perm) throws DatabaseException {
    return getGroupForURI(db, uriId, perm.getUserDetails());
  }

  /**
   * Gets the "best" group of a URI in the following order: default, edit, other and
   * if the user is a member of that group.
   * If the URI is external, then it will return the first non-project group.
   *
   * @param db          The database connection to use.
   * @param uriId       The id of the URI.
   * @param userDetails List of names for selected groups that the member belongs to.
   *
   * @return The group of the URI or null if the group cannot be found.
   *
   * @throws DatabaseException If thrown while executing the query.
   */
  public static @Nullable Group getGroupForURI(Database db, @Nullable Long uriId, UserDetails userDetails)
      throws DatabaseException {
    if (uriId == null)
      return null;
    Collection<String> dispGroups = userDetails.flags().keySet();
    URI uri = DatabaseQuery.getURIById(db, uriId);
    // For external URIs the first non-project group in the user's flags is returned, before the
    // URI's own groups are considered. If every flagged group is a project, the normal search
    // below runs.
    if (URIs.isExternal(uri)) {
      for (String name : dispGroups) {
        Group gp = DatabaseQuery.getGroupByName(db, name);
        if (!GroupRule.isProject(gp)) {
          return gp;
        }
      }
    }
    Collection<Group> grps = DatabaseQuery.getGroupsByURIIdCol(db, uriId);
    Group defGroup = null;
    // The default group is remembered even when the user is not in it. It is returned immediately
    // only if the user can see it.
    for (Group group : grps) {
      if (isDefaultGroup(uri, group)) {
        defGroup = group;
        if (dispGroups.contains(defGroup.getName()))
          return defGroup;
      }
    }
    // This is the fallback order over non-public groups. A group the user belongs to wins at once.
    // Otherwise the first group found is kept, unless a later group has the 'p' flag and the kept
    // one does not. Either of those choices clears defGroup, so the chosen group overrides the
    // default.
    Iterator<Group> grpi = grps.iterator();
    Group grp = null;
    while (grpi.hasNext()) {
      Group tempGroup = grpi.next();
      if (GroupRule.isPublicGroup(tempGroup.getName()))
        continue;
      if (dispGroups.contains(tempGroup.getName())) {
        grp = tempGroup;
        defGroup = null;
        break;
      } else if (grp == null) {
        grp = tempGroup;
      } else if ((grp.getFlags() == null || grp.getFlags().indexOf('p') == -1) && (tempGroup.getFlags() != null && tempGroup.getFlags().indexOf('p') != -1)) {
        grp = tempGroup;
        defGroup = null;
      }
    }
    // The default group, when still set, takes precedence over the fallback group.
    return defGroup != null ? defGroup : grp;
  }

  /**
   * Given a file path infer the real file path using the Settings class.
   *
   * @param path The path of the file.
   *
   * @return The real path of the file.
   */
  public static String getRealPath(String path) {
    return getRealPath(Settings.getContextPath(), path);
  }

  /**
   * Retrieve the behavior for a URI.
   * <p>
   * This method assume that behavior is always three parts split by '-'.
   *
   * @param uri the URI
   *
   * @return The 3-part array with behavior information or null if unknown.
   */
  public static String @Nullable [] getBehavior(@Nullable URI uri) {
    String behavior = uri == null ? null : uri.getBehavior();
    if (behavior != null) {
      // Exactly three '-' separated parts are required. Any other count is logged and treated as
      // no behavior.
      String[] beh = RuleUtils.delimitedEmptyToArray(behavior, "-", null);
      if (beh.length == 3)
        return beh;
      LOGGER.warn("Behavior invalid: {}", behavior);
    }
    return null;
  }

  /**
   * Retrieve the style format (e.g. docs, accessible, etc) from the behavior.
   *
   * @param uri the URI
   *
   * @return The style format or null if unknown.
   */
  public static @Nullable String getStyleFormat(URI uri) {
    String[] behavior = getBehavior(uri);
    if (behavior == null || behavior.length < 1)
      return null;
    return behavior[0];
  }

  /**
   * Retrieve the style config (e.g. default, print, etc) from the behavior.
   *
   * @param uri the URI
   *
   * @return The style config or null if unknown.
   */
  public static @Nullable String getStyleConfig(@Nullable URI uri) {
    String[] behavior = getBehavior(uri);
    if (behavior == null || behavior.length < 2)
      return null;
    return behavior[1].isEmpty() ? null : behavior[1];
  }

  /**
   * Returns the real file path for a URI path.
   *
   * @param contextPath The context path.
   * @param uriPath     The URI path.
   *
   * @return The real path of the URI.
   */
  public static String getRealPath(String contextPath, String uriPath) {
    // The URI path is decoded first, and then exactly the site prefix length is cut off. So the
    // path must start with the site prefix, otherwise the wrong characters are removed or
    // substring fails on a shorter path.
    uriPath = URLCoder.decode(uriPath);
    uriPath = uriPath.substring(GlobalSettings.getSitePrefix().length());
    String realPath = contextPath;
    // A trailing separator is removed so that joining with the decoded path, which starts with a
    // separator, does not produce a double separator.
    if (realPath.endsWith(File.separator)) {
      realPath = realPath.substring(0, realPath.length() - File.separator.length());
    }
    // Only paths under /weborganic/, /woconfig/ or /web-inf/ (compared case-insensitively) resolve
    // under the context path. Every other path resolves under the document path. For example,
    // prefix + "/acme/a.psml" becomes documentPath + "\acme\a.psml" on Windows.
    if (!uriPath.toLowerCase().startsWith("/weborganic/") && !uriPath.toLowerCase().startsWith("/woconfig/") &&
        !uriPath.toLowerCase().startsWith("/web-inf/")) {
      realPath = Settings.getDocumentPath();
    }
    // URI slashes are turned into the platform separator so the result can be given directly to
    // File.
    realPath += uriPath.replace(SLASH.charAt(0), File.separatorChar);
    return realPath;
  }

  /**
   * This is a mutable flag set by getReleasesForURI so that the caller knows whether more pages
   * remain.
   */
  public static final class LimitReached {

    public boolean reached = false;
  }

  /**
   * Returns all the relevant release XLinks saved for the URI.
   *
   * @param db          The database connection to use.
   * @param uri         The URI.
   *
   * @return The list of release XLinks.
   *
   * @throws QueryFailedException If thrown while executing the query.
   */
  public static List<XLink> getReleasesForURI(Database db, URI uri) throws QueryFailedException {
    // Page 1 with pagesize -1 and no limit returns every release.
    return getReleasesForURI(db, uri, null, 1, -1, null);
  }

  /**
   * Returns the relevant release XLinks saved for the URI with that specific Publication if any.
   *
   * @param db          The database connection to use.
   * @param uri         The URI.
   * @param publication The publication reference
   * @param page        The page number to retrieve. Must be greater than 0.
   * @param pagesize    The number of URIs to return, 0 or negative if all.
   * @param limit       Helper object to determine if the limit has been reached.
   *
   * @return The list of release XLinks.
   *
   * @throws QueryFailedException If thrown while executing the query.
   */
  public static List<XLink> getReleasesForURI(Database db, URI uri, @Nullable Publication publication, int page,
      int pagesize, @Nullable LimitReached limit) throws QueryFailedException {
    List<XLink> releases = new ArrayList<>();
    // The last argument tells the query whether a limit is being tracked. Reached means more rows
    // came back than pagesize. A pagesize of 0 or less never counts as reached.
    List<XLink> rootReleases = DatabaseQuery.getXLinksByURIRootReleaseAllGroups(db, uri, page, pagesize, limit != null);
    if (limit != null)
      limit.reached = pagesize > 0 && rootReleases.size() > pagesize;
    Iterator<XLink> releasesi = rootReleases.iterator();
    while (releasesi.hasNext()) {
      XLink xl = releasesi.next();
      // When the limit is reached, the final row is only used to detect that more pages exist. It
      // is skipped, so at most pagesize releases come from root rows.
      if (limit == null || !limit.reached || releasesi.hasNext()) {
        if (!XLinks.isArchived(xl)) {
          Collection<XLinkForAttachedXLink> att = xl.getAttached();
          // A release attached to a publication is included only if that publication XLink is not
          // archived and, when a publication is given, it is that publication. A release with no
          // attachment is included only when no publication is given or the publication's XLink id
          // is negative.
          if (!att.isEmpty()) {
            XLink pubXlink = att.iterator().next().getAttachedXLink();
            if (!XLinks.isArchived(pubXlink) &&
                (publication == null || publication.getXLinkId() == pubXlink.getId().longValue())) {
              releases.add(xl);
            }
          } else if (publication == null || publication.getXLinkId() < 0) {
            releases.add(xl);
          }
        }
        // check replies for release
        if ("Documentation-Release".equals(xl.getContentRole())) { // A new release might have been added as a reply.
          Collection<XLink> replies = DatabaseQuery.getRepliesByArchivedAcceptedAllGroups(db, xl, false, true);
          if (replies != null && !replies.isEmpty()) {
            for (XLink reply : replies) {
              if ("Documentation-Release".equals(reply.getContentRole()) && publication == null) {
                releases.add(reply);
              }
            }
          }
        }
      }
    }
    return releases;
  }

  /**
   * Returns the relevant workflow XLinks saved for the URI, including archive workflow, if any.
   *
   * @param db          The database connection to use.
   * @param uri         The URI.
   * @param draftMember Typically the author of drafts that is allowed to see them but to nobody else.
   *
   * @return The list of workflow XLinks.
   *
   * @throws QueryFailedException If thrown while executing the query.
   */
  public static List<XLink> getWorkflowsForURI(Database db, URI uri, @Nullable Member draftMember)
      throws QueryFailedException {
    List<XLink> workflows = new ArrayList<>();
    List<XLink> rootWorkflows = DatabaseQuery.getXLinksByURIRootWorkflowAllGroups(db, uri);
    Iterator<XLink> workflowsi = rootWorkflows.iterator();
    while (workflowsi.hasNext()) {
      XLink xl = workflowsi.next();
      // Archived roots are still listed when they are non-author-only "archive-Workflow", or
      // "archive-Documentation-Release". Roots without a status are never listed.
      if ((!XLinks.isArchived(xl) || (!xl.isAuthorOnly() && "archive-Workflow".equals(xl.getContentRole()))
          || "archive-Documentation-Release".equals(xl.getContentRole()))
          && xl.getStatus() != null) {
        // An author-only workflow is shown only to draftMember, and only when that member is its
        // author. A null draftMember hides all author-only entries.
        if (!xl.isAuthorOnly() || (draftMember != null && draftMember.equals(xl.getMember())))
          workflows.add(xl);
      }
      Collection<XLink> replies = DatabaseQuery.getRepliesByArchivedAcceptedAllGroups(db, xl, true, false);
      if (replies != null) {
        for (XLink reply : replies) {
          // Author-only "archive-Workflow" replies are always hidden. Other author-only replies
          // follow the same draftMember rule as roots.
          if (reply.getStatus() != null &&
              (!"archive-Workflow".equals(reply.getContentRole()) || !reply.isAuthorOnly())) {
            if (!reply.isAuthorOnly() || (draftMember != null && draftMember.equals(reply.getMember()))) {
              workflows.add(reply);
            }
          }
        }
      }
    }
    return workflows;
  }

  /**
   * Returns the root workflow.
   *
   * @param db  The database connection to use.
   * @param uri The URI.
   *
   * @return The root workflow.
   *
   * @throws QueryFailedException If thrown while executing the query.
   */
  public static @Nullable XLink getRootWorkflowForURI(Database db, URI uri) throws QueryFailedException {
    List<XLink> rootWorkflows = DatabaseQuery.getXLinksByURIRootWorkflowAllGroups(db, uri);
    if (rootWorkflows != null && !rootWorkflows.isEmpty())
      return rootWorkflows.get(rootWorkflows.size() - 1);
    return null;
  }

  /**
   * Returns the latest reply that contains status.
   *
   * @param db   The database connection to use.
   * @param root The root XLink.
   *
   * @return The latest workflow/status reply.
   *
   * @throws QueryFailedException If thrown while executing the query.
   */
  public static XLink getLatestWorkflowForURI(Database db, XLink root) throws QueryFailedException {
    if (root == null)
      return null;
    XLink latest = null;
    List<XLink> replies = DatabaseQuery.getRepliesByArchivedAcceptedAllGroups(db, root, false, true);
    // The last reply in query order wins. The root is used only when there are no replies, it is
    // not archived, and it has a status. Otherwise the result is null.
    if (replies != null && !replies.isEmpty())
      latest = replies.get(replies.size() - 1);
    else if (!XLinks.isArchived(root) && root.getStatus() != null)
      latest = root;
    return latest;
  }

  /**
   * Returns an archive filename that will not clash with an existing archive file.
   *
   * @param db          The DatabaseConnection to use.
   * @param guri        An instance of the GroupURI that is the archive folder. If a file can't be determined, then
   *                    this provides the criteria to create the extra parameters to determine a new or temporary URI.
   * @param archiveRoot The archive folder path.
   * @param filename    The filename of the original unless it does not have an extension. Then the extension must
   *                    be appended, otherwise it won't be saved and the file content type won't be determined.
   * @param folder      Whether the archive name is for a folder.
   * @return The filename that will be unique within the given archive folder.
   * @throws QueryFailedException If thrown while executing the query.
   */
  public static String findArchiveName(Database db, GroupURI guri, String filename, boolean folder, String archiveRoot)
      throws QueryFailedException {
    // Sanitize the base name before building the archive name
    String[] oldFilename = getFilename(filename);
    // Only the base name is sanitized. The extension from getFilename keeps its leading dot, so
    // oldFilename[1] is appended unchanged.
    oldFilename[0] = RuleUtils.replaceNonFilenameChars(oldFilename[0]);
    String archiveFilename = oldFilename[0] + oldFilename[1];
    // A candidate is taken only when neither a file on disk nor a URI in the database uses the
    // name. Both are checked because either one alone would clash. The counter appends "-1", "-2",
    // and so on, until a free name is found.
    for (int i = 1; i < 1000000000; i++) {
      boolean exists = false;
      String realPath = getRealPath(Settings.getContextPath(), archiveRoot + "/" + archiveFilename);
      if (new File(realPath).exists())
        exists = true;
      if (!exists) {
        URI turi = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(),
            RuleUtils.urlEncodeFilepath(archiveRoot + "/" + archiveFilename));
        if (turi != null)
          exists = true;
      }
      if (!exists)
        break;
      // Folder names can have dots in "normal" text
      archiveFilename = folder ? oldFilename[0] + oldFilename[1] + "-" + i : oldFilename[0] + "-" + i + oldFilename[1];
    }
    // For files the last extension is stripped from the result. "report.pdf" that clashes becomes
    // "report-1.pdf" and is returned as "report-1". Folders keep their full name, so "v1.2"
    // becomes "v1.2-1".
    return folder ? archiveFilename : archiveFilename.replaceAll("\\.[^\\.]*?$", "");
  }

  /**
   * Returns the extension of a filename, without the dot.
   *
   * @param filename The filename being used.
   *
   * @return The extension after the last dot or an empty string if there is none.
   */
  public static String getExtension(String filename) {
    int j = filename.lastIndexOf('.');
    if (j == -1)
      return "";
    return filename.substring(j + 1);
  }

  /**
   * Returns the filename by splitting the path of the documentability path.
   *
   * @param uri The URI.
   * @return The filename split into base name and file extension.
   */
  public static String[] getFilename(URI uri) {
    return getFilename(URLDecoder.decode(uri.getPath(), StandardCharsets.UTF_8));
  }

  /**
   * Returns the filename by splitting the path of the documentability path.
   * There is no checking of sanity of the leading path characters.
   *
   * @param path The filename path (e.g. test.psml.dba).
   * @return The filename split into base name and file extension.
   */
  public static String[] getFilename(String path) {
    String filename = path;
    String ext = "";
    int i = path.lastIndexOf(SLASH);
    if (i != -1)
      filename = path.substring(i + 1);
    // The extension keeps its leading dot and only the last dot splits. "/a/test.psml.dba" gives
    // {"test.psml", ".dba"}, and "README" gives {"README", ""}.
    int j = filename.lastIndexOf('.');
    if (j != -1) {
      ext = filename.substring(j);
      filename = filename.substring(0, j);
    }
    return new String[] { filename, ext };
  }

  /**
   * Returns the filename alone by stripping the path.
   *
   * @param path The filename path (e.g. test.dba).
   * @return The filename without the path.
   */
  public static String getFilenameAsString(String path) {
    int i = path.lastIndexOf(SLASH);
    if (i == -1)
      return path;
    return path.substring(i + 1);
  }

  /**
   * Returns the filename alone by stripping the decoded path of the URI.
   *
   * @param uri The URI.
   * @return The filename without the path.
   */
  public static String getFilenameAsString(URI uri) {
    return getFilenameAsString(URLDecoder.decode(uri.getPath(), StandardCharsets.UTF_8));
  }

  /**
   * Returns the file extension for a given URI.
   * If there is no extension, an empty string is returned instead.
   *
   * @param uri The URI.
   * @return The lower case file extension without the dot.
   */
  public static String getFileExtension(URI uri) {
    // External URIs never report an extension.
    if (URIs.isExternal(uri)) {
      return "";
    }
    String ext = URIRule.getFilename(uri)[1].toLowerCase();
    if (!ext.isEmpty()) {
      // The dot kept by getFilename is dropped here, so "a.PSML" gives "psml".
      ext = ext.substring(1); // remove leading '.'
    }
    return ext;
  }

  /**
   * Returns the URI the locator points to.
   *
   * @param db  The database connection.
   * @param loc A locator.
   *
   * @return The URI referenced by the locator.
   */
  public static @Nullable URI getURIByLocator(Database db, @Nullable Locator loc) {
    if (loc == null)
      return null;
    return loc.getURI();
  }

  /**
   * Returns the URI the XLink is for.
   *
   * @param xlink A root XLink/thread.
   * @return The URI the XLink is on.
   */
  public static @Nullable URI getURIByXLink(@Nullable XLink xlink) {
    if (xlink == null)
      return null;
    // The lookup always starts from the thread root, so any reply resolves to the URI of its
    // thread.
    XLink threadRoot = XLinks.getThreadRoot(xlink);
    Iterator<LocatorForXLink> loci = threadRoot.getLocatorsForXLink();
    LocatorForXLink lfx = null;
    while (loci.hasNext()) {
      lfx = loci.next();
      String role = lfx.getRole();
      // The first locator whose role is null or lacks both "link" and "attachment" is taken. If
      // every locator has such a role, the last one seen is used. The thread root's own URI is
      // used only when there are no locators.
      if (role == null || (!role.contains("link") && !role.contains("attachment"))) {
        break;
      }
    }
    if (lfx == null) {
      return threadRoot.getUri();
    } else {
      Locator loc = lfx.getLocator();
      return loc.getURI();
    }
  }

  /**
   * Returns the URI for a URL. It assumes that the URL either exists or not.
   *
   * @param db  The database connection.
   * @param url A URL.
   */
  public static @Nullable URI getURIByURL(Database db, URL url) throws DatabaseException {
    int port = url.getPort() == -1 ? Rules.getDefaultPort(url.getProtocol()) : url.getPort();
    String hostname = url.getHost();
    Host host = HostRule.resolveHost(db, hostname);
    if (host == null)
      return null;
    String path = url.getFile();
    if (path == null || path.isEmpty())
      path = SLASH;
    if (isExternal(url, host))
      return DatabaseQuery.getURIBySchemeHostIDPortPathCase(db, url.getProtocol(), host.getId(), port, path);
    else
      return DatabaseQuery.getURIBySchemeHostIDPortPath(db, url.getProtocol(), host.getId(), port, path);
  }

  /**
   * Returns the full URI for a given URI.
   * <p>
   * When using this method to generate a link to a site URI,
   * we might need a site prefix for the host.
   *
   * @see #createURIForSchemeHostPortPathType(Database, Transaction, String, String, Integer, String, String)
   *
   * @param uri The site URI.
   *
   * @return The full URI.
   */
  public static String getURIString(URI uri) {
    StringBuilder url = new StringBuilder(getHostURL(uri));
    // getHostURL and the stored path give the full URI. A null path leaves only the host part.
    if (uri.getPath() != null)
      url.append(uri.getPath());
    return url.toString();
  }

  /**
   * Returns the host portion of the URI (i.e. without the path).
   *
   * @see #getURIString(URI)
   *
   * @param uri a URI
   *
   * @return The host components (scheme, host and port if not the default).
   */
  public static String getHostURL(URI uri) {
    Host host = uri.getHost();
    StringBuilder url = new StringBuilder();
    url.append(uri.getScheme()).append(':');
    // for a mailto link, the longer version causes a malformed URL
    if (!"mailto".equals(uri.getScheme())) {
      url.append("//");
    }
    if (host != null)
      url.append(host.getName());
    // The port is added only when it is set and is not the scheme's default.
    if (uri.getPort() != null && !URLs.isDefaultPort(uri.getScheme(), uri.getPort()))
      url.append(':').append(uri.getPort());
    return url.toString();
  }

  /**
   * Returns the full URI to view the page on the site.
   *
   * @param scheme - The URI scheme.
   * @param host   - The URI host.
   * @param port   - The URI port.
   * @param path   - The URI path.
   *
   * @return The a full URI.
   */
  public static String getURIString(String scheme, String host, Integer port, String path) {
    path = RuleUtils.removeJsessionid(path);
    // The path is decoded and re-encoded so that it is encoded exactly once, and the slashes are
    // restored. The port is always included, even when it is the default.
    path = URLEncoder.encode(URLDecoder.decode(path, StandardCharsets.UTF_8), StandardCharsets.UTF_8).replace("%2F", "/");
    return scheme + "://" + host + ":" + port + path;
  }

  /**
   * Returns the matching group URIs for the internal page.
   * <p>
   * It is possible to have multiple matches for a page when there is a parent folder with a wildcard
   * as well as a group for the entire site (see example). There can only be one match for a particular
   * path. Here are the matching examples.
   * <ol>
   *  <li>For http://domain.org/sitename/site/apage.psml, group named "site" and
   *  http://domain.org/sitename/site/* (in the reverse order). However, http://domain.org/sitename/site/apage.psml/ will not match.</li>
   *  <li>For http://domain.org/sitename/site/folder/apage.psml, group named "site", http://domain.org/sitename/site/* and
   *  http://domain.org/sitename/site/folder/* (in the reverse order). However,
   *  http://domain.org/sitename/site/folder/ or
   *  http://domain.org/sitename/site/folder/afolder/ will not match.</li>
   *  <li>For http://domain.org/sitename/site/group1, group "group1". However, not for
   *  http://domain.org/sitename/site/group1/ or
   *  http://domain.org/sitename/site/group1/afolder/</li>
   *  <li>For http://domain.org/sitename/site/, group named "site"</li>
   * </ol>
   *
   * @param db        The database connection to use.
   * @param uriScheme The URI scheme.
   * @param uriHost   The URI host.
   * @param uriPort   The URI port. It can be null depending on the scheme.
   * @param uriPath   The URI path.
   *
   * @return The collection of GroupURI objects or empty collection.
   *
   * @throws DatabaseException If thrown while executing the query.
   */
  public static Collection<GroupURI> matchGroupURIs(Database db, String uriScheme, String uriHost, Integer uriPort,
      String uriPath) throws DatabaseException {
    Collection<GroupURI> matches = new ArrayList<>();
    GroupURI guri;
    // The path is lower-cased before every lookup, so group URI patterns are compared against the
    // lower-case form whatever the case of the stored URI path.
    uriPath = uriPath.toLowerCase();
    guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uriScheme, uriHost, uriPort, uriPath);
    if (guri != null)
      matches.add(guri);
    guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uriScheme, uriHost, uriPort, uriPath + SLASH);
    if (guri != null)
      matches.add(guri);
    guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uriScheme, uriHost, uriPort, uriPath + SLASH + "*");
    if (guri != null)
      matches.add(guri);
    // A path with no slash only gets the three lookups above. The parent and ancestor wildcard
    // walk needs at least one '/'.
    int i = uriPath.lastIndexOf('/');
    if (i != -1) {
      // The parent keeps its trailing slash ("/ps/site/folder/"), so it is tried as a folder
      // pattern before the "*" is appended.
      String subpath = uriPath.substring(0, i + 1);
      guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uriScheme, uriHost, uriPort, subpath);
      if (guri != null)
        matches.add(guri);
      subpath += "*";
      do {
        guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uriScheme, uriHost, uriPort, subpath);
        if (guri != null)
          matches.add(guri);
        i = subpath.lastIndexOf('/', subpath.length() - 3);
        if (i != -1)
          subpath = subpath.substring(0, i + 1) + "*";
        else
          subpath = null;
      } while (subpath != null);
    }
    return matches;
  }

  /**
   * Returns true if the URL is external to the ObvaVik instance, based on its host.
   * <p>
   * Note that it might be possible that two alias names point to the same actual host.
   *
   * @param url The host URL object.
   * @param db  Connection to the database.
   *
   * @return true if the host is determined to be external.
   */
  public static boolean isExternal(@Nullable URL url, Database db) {
    // A null URL is never external.
    if (url == null)
      return false;
    String h = url.getHost();
    Host host;
    try {
      // A failed host lookup is treated as an unknown host, so the URL counts as external.
      host = HostRule.resolveHost(db, h);
    } catch (QueryFailedException ex) {
      host = null;
    }
    return isExternal(url, host);
  }

  /**
   * Returns true if the host is external to the ObvaVik instance.
   * <p>
   * Only exception is that a ObvaVik site URI actually is using details of the current instance, the host
   * will be considered internal (like "?ui=" ones).
   *
   * @param url  The URL to check.
   * @param host The host to check.
   *
   * @return true if the host is external.
   */
  public static boolean isExternal(@Nullable URL url, @Nullable Host host) {
    if (url == null)
      return false;
    // A host that is unknown or flagged external always makes the URL external.
    if (host == null || host.isExternal())
      return true;
    // A URL on a known internal host is still external when its path is outside the site prefix,
    // or when it matches a ObvaVik source path.
    return !url.getPath().startsWith(GlobalSettings.getSitePrefix()) || URIs.matchesPSSourcePath(url.getPath());
  }

  /**
   * Returns true if the GroupURI is external to the ObvaVik instance.
   * <p>
   * See {@link GroupURI#isExternal(GroupURI)}.
   *
   * @param guri The GroupURI object.
   *
   * @return If it is external.
   */
  public static boolean isExternal(@Nullable GroupURI guri) {
    return GroupURI.isExternal(guri);
  }

  /**
   * Returns true if the URI is archived, based on a URI.
   *
   * @param uri The URI object.
   * @return true if the URI is archived.
   */
  public static boolean isArchived(@Nullable URI uri) {
    if (uri == null)
      return false;
    // External URIs use their stored archived flag. Internal ones are judged from their path and
    // default group.
    return uri.isExternal() ? uri.isArchived() : isInternalArchived(uri);
  }

  /**
   * Identify whether the URI is an archive group (not archive entry).
   *
   * @param uri The URI.
   * @return True if the URI is an archive group.
   */
  public static boolean isArchivedGroup(@Nullable URI uri) {
    if (uri == null || uri.getExternal())
      return false;
    // An archive group is one whose path is directly under the site-wide archive folder, not a
    // group's own archive.
    return uri.getPath().startsWith(GlobalSettings.getSitePrefix() + "/archive/");
  }

  /**
   * Returns true if the URI is archived, only if it is an internal URI.
   *
   * @param uri The URI object.
   * @return true if the URI is archived.
   */
  public static boolean isInternalArchived(@Nullable URI uri) {
    if (uri == null)
      return false;
    // Only paths containing "/archive/" can be archived. Then either the default group is
    // archived, or the URI sits under that group's own archive folder.
    if (!uri.getPath().contains("/archive/"))
      return false; // may not be an archive
    Group def = getDefaultGroupForURI(uri);
    if (def == null)
      return false; // shouldn't be
    return GroupRule.isArchived(def) ||
        uri.getPath().startsWith(GlobalSettings.getSitePrefix() + "/" + def.getName().replace('-', '/') + "/archive/");
  }

  /**
   * Update the group URIs associated with this URI, if any.
   *
   * @param db  The Database object to use.
   * @param uri The URI to update.
   *
   * @throws DatabaseException If thrown while executing the queries.
   */
  public static void updateGroupURIs(Database db, URI uri) throws DatabaseException {
    Collection<GroupURI> curGuri = uri.getGroupURIsCol();
    Collection<GroupURI> newGuri = matchGroupURIs(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(),
        uri.getPath());
    // This is a two-way sync: group URIs that no longer match are removed, and new matches are
    // added. Matching ones are left untouched.
    Iterator<GroupURI> icurGuri = curGuri.iterator();
    while (icurGuri.hasNext()) {
      GroupURI guri = icurGuri.next();
      if (!newGuri.contains(guri))
        uri.removeGroupURIs(guri);
    }
    Iterator<GroupURI> inewGuri = newGuri.iterator();
    while (inewGuri.hasNext()) {
      GroupURI guri = inewGuri.next();
      if (!curGuri.contains(guri))
        uri.addGroupURIs(guri);
    }
  }

  /**
   * Creates URI folders if they do not exist.
   *
   * @param db     The database connection to use.
   * @param member The member initiating the function.
   * @param scheme The URI scheme.
   * @param host   The URI host.
   * @param port   The URI port.
   * @param path   The URI path.
   *
   * @return The list of folder URIs created.
   *
   * @throws DatabaseException If thrown while executing the queries.
   */
  public static List<URI> ensureFolderURIsExist(Database db, Member member, String scheme, String host, Integer port,
      String path) throws DatabaseException {
    Collection<GroupURI> guris = null;
    List<URI> created = new ArrayList<>();
    String newPath = path;
    // The search starts from the parent of the given path. For "/ps/acme/a/b.psml" the first
    // folder tried is "/ps/acme/a". A path ending in "/" starts from that folder itself.
    newPath = newPath.replaceAll("/[^/]*$", "");
    while (newPath.indexOf('/') != -1) {
      // Each level is decoded, has non-folder characters replaced, and is then re-encoded. The
      // database lookup and the new URI therefore use the encoded form of the sanitized path, not
      // the caller's raw text.
      String escapedPath = RuleUtils.replaceNonFolderCharsKeepSlashes(
          URLDecoder.decode(newPath, StandardCharsets.UTF_8));
      String encodedPath = RuleUtils.urlEncodeFilepath(escapedPath);
      URI existing = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, encodedPath);
      // Walking upward stops at the first folder that already exists, on the assumption that its
      // ancestors exist too.
      if (existing != null) {
        break;
      }
      // A user title is only set when sanitizing changed the name. It then keeps the sanitized
      // decoded folder name so it can be shown, while the path stays in its sanitized form.
      String usertitle = escapedPath.equals(newPath) ? null : getFilenameAsString(escapedPath);
      // This may return null when no group URI matches. The folder is then not recorded, but the
      // walk still continues upward.
      existing = createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, scheme, host, port,
          encodedPath, null, null, usertitle, "folder", true);
      if (existing != null) {
        created.add(existing);
        addURIHistoryXLink(existing, member, existing.getDateCreated(), "creation", null, db);
      }
      boolean foundGURI = false;
      // Group URIs are matched once, from the deepest missing folder. Its matches include every
      // ancestor pattern, so they also serve each higher level.
      if (guris == null)
        guris = matchGroupURIs(db, scheme, host, port, encodedPath);
      for (GroupURI guri : guris) {
        // Walking stops once the current folder is the root of a matching group URI. Folders above
        // a group's root are never created.
        if (GroupURIs.truncatePath(guri.getPath()).equals(encodedPath.toLowerCase())) {
          foundGURI = true;
          break;
        }
      }
      if (foundGURI) {
        return created;
      }
      newPath = newPath.replaceAll("/[^/]*$", "");
    }
    return created;
  }

  /**
   * Updates any URIs with lastModfied dates that point to this URI.
   *
   * @param uri  The URI that needs its dates updated.
   * @param date The date to update.
   * @param db   The Database object to use.
   *
   * @return List of URI IDs updated.
   *
   * @throws QueryFailedException If thrown while executing the queries.
   */
  public static List<Long> updateLastModifedForXRefs(URI uri, Date date, Database db) throws QueryFailedException {
    List<Long> uriids = new ArrayList<>();
    Collection<URI> uris = DatabaseQuery.getURIsByURIXRefsAllGroups(db, uri, false);
    Iterator<URI> uris2 = uris.iterator();
    while (uris2.hasNext()) {
      URI uriXref = uris2.next();
      uriXref.setLastModified(date);
      uriids.add(uriXref.getId());
    }
    return uriids;
  }

  /**
   * Returns if the user has either edit or read access.
   *
   * @param uri         The URI to check.
   * @param userDetails The user details object.
   * @param db          The Database object to use.
   *
   * @return Whether the user has access (true) or not (false).
   *
   * @throws DatabaseException If thrown while executing the queries.
   */
  public static boolean userHasAccess(URI uri, UserDetails userDetails, Database db) throws DatabaseException {
    Group group = getDefaultGroupForURI(uri);
    // The default group is tried first. Otherwise the best group for the user from getGroupForURI
    // decides.
    if (group != null && GroupRule.userHasAccess(group, userDetails))
      return true;
    group = getGroupForURI(db, uri.getId(), userDetails);
    return group != null && GroupRule.userHasAccess(group, userDetails);
  }

  /**
   * Returns the URI for general discussion for the URI group.
   *
   * @param db  The database connection to use.
   * @param tr  The transaction to use. If not provided then the insert will be executed.
   * @param grp The group.
   *
   * @return The URI object
   *
   * @throws DatabaseException If thrown while executing the queries.
   */
  public static @Nullable URI getURIForGeneralDiscussion(Database db, @Nullable Transaction tr, Group grp)
      throws DatabaseException {
    String uriUserTitle = "General";
    URI genUri = null;
    GroupURI guri = DatabaseQuery.getGeneralDiscussionGroupURI(db, grp);
    if (guri != null) {
      // The general discussion URI lives at the servlet prefix + "/com.obvavik.general/" + the
      // group id. It is created on first request, and only when the group has a general discussion
      // group URI. Otherwise the result is null.
      genUri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(),
          guri.getPort(), GlobalSettings.getServletPrefix() + "/com.obvavik.general/" + grp.getId());
      if (genUri == null) {
        genUri = createURIForSchemeHostPortPathUserTitle(db, tr, guri.getScheme(), guri.getHost().getName(),
            guri.getPort(), GlobalSettings.getServletPrefix() + "/com.obvavik.general/" + grp.getId(),
            uriUserTitle, true);
      }
    }
    return genUri;
  }

  /**
   * Returns whether the document ID formatting is valid or not.
   *
   * @param docId The ID to validate.
   *
   * @return Whether the document id is valid (true) or not (false).
   */
  public static boolean isValidDocumentID(@Nullable String docId) {
    // Null is valid. Otherwise only letters, digits, '_' and '-' are allowed, up to 100
    // characters.
    return docId == null || (docId.matches("^([a-zA-Z0-9]|_|-)+$") && docId.length() <= 100);
  }

  /**
   * Returns whether the document type formatting is valid or not.
   * This will also ensure there are no external entity that can be referenced.
   *
   * @param docType The document type to validate.
   * @return Whether the document type is valid (true) or not (false).
   */
  public static boolean isValidDocumentType(String docType) {
    // Only letters, digits and '_' are allowed, up to 50 characters. This keeps markup and entity
    // syntax out of a document type.
    return docType.matches("^([a-zA-Z0-9]|_)+$") && docType.length() <= 50;
  }

  /**
   * Returns whether the group name is the default group of the URI.
   *
   * @param uri   The URI object.
   * @param group The group to check.
   *
   * @return true iff the group is the default group for URI.
   */
  public static boolean isDefaultGroup(URI uri, Group group) {
    // An external URI never has a default group, even if its path happens to match.
    return isDefaultGroup(uri, group.getName()) && !URIs.isExternal(uri);
  }

  /**
   * Returns whether the group name is the default group of the URI.
   *
   * @param uri       The URI object.
   * @param groupname The group name to check.
   *
   * @return true iff the group is the default group for URI.
   */
  public static boolean isDefaultGroup(URI uri, String groupname) {
    // Group "acme-docs" becomes site prefix + "/acme/docs". The URI must be that path exactly, or
    // below it followed by "/". This way "/acme/docs2" is not treated as belonging to "acme-docs".
    String path = GlobalSettings.getSitePrefix() + "/" + groupname.replace('-', '/');
    // must start with group name
    return uri.getPath().startsWith(path + "/") || uri.getPath().equals(path);
  }

  /**
   * Add a root XLink for a URI when first created.
   *
   * @param uri    The uri that was created
   * @param author The user.
   * @param db     Connection to the database.
   *
   * @throws DatabaseException If thrown while executing the queries.
   */
  public static void addURIHistoryXLink(URI uri, Member author, Database db) throws DatabaseException {
    addURIHistoryXLink(uri, author, null, null, null, db);
  }

  /**
   * Add a root XLink for a URI when first created or after a modification.
   *
   * @param uri         The uri that was created
   * @param author      The user.
   * @param createdDate The date that the uri was first created. Can be null.
   * @param type        The XLink type. Can be null.
   * @param labels      The event labels. Can be null.
   * @param db          Connection to the database.
   *
   * @throws DatabaseException If thrown while executing the queries.
   */
  public static void addURIHistoryXLink(URI uri, Member author, @Nullable Date createdDate, @Nullable String type,
      String @Nullable [] labels, Database db) throws DatabaseException {
    addURIHistoryXLink(uri, author, createdDate, null, type, labels, null, null, db);
  }

  /**
   * Add a root XLink for a URI when first created or after a modification.
   *
   * @param uri          The uri that was created
   * @param author       The user.
   * @param createdDate  The date that the uri was first created. Can be null.
   * @param originalPath The original path if necessary. Can be null.
   * @param type         The XLink type. Can be null.
   * @param labels       The event labels. Can be null.
   * @param previousPath The previous URI path if renamed. Can be null.
   * @param version      The version of the resource prior to the change. Can be null.
   * @param db           Connection to the database.
   *
   * @throws DatabaseException If thrown while executing the queries.
   */
  public static void addURIHistoryXLink(URI uri, Member author, @Nullable Date createdDate,
      @Nullable String originalPath, @Nullable String type, String @Nullable [] labels, @Nullable String previousPath,
      @Nullable String version, Database db)
      throws DatabaseException {
    addURIHistoryXLink(uri, author, createdDate, originalPath, type, labels, previousPath, version, null, db);
  }

  /**
   * Add a root XLink for a URI when first created or after a modification.
   *
   * @param uri          The uri that was created
   * @param author       The user.
   * @param createdDate  The date that the uri was first created. Can be null.
   * @param originalPath The original path if necessary. Can be null.
   * @param type         The XLink type. Can be null.
   * @param labels       The event labels. Can be null.
   * @param previousPath The previous URI path if renamed. Can be null.
   * @param version      The version of the resource prior to the change. Can be null.
   * @param content      The content prior to the change (PSML or otherwise). Can be null.
   * @param db           Connection to the database.
   *
   * @throws DatabaseException If thrown while executing the queries.
   */
  public static void addURIHistoryXLink(URI uri, Member author, @Nullable Date createdDate,
      @Nullable String originalPath, @Nullable String type, String @Nullable [] labels, @Nullable String previousPath,
      @Nullable String version, byte @Nullable [] content, Database db)
      throws DatabaseException {
    if (uri == null)
      return;
    XLink rootxl = uri.getXLink();
    XLink oldxl = rootxl;
    // Every earlier properties entry is marked "Documentation-Old". When replies exist, oldxl ends
    // on the last reply, so the carried-over properties come from the newest entry, not the root.
    if (oldxl != null) {
      Collection<XLink> reps = DatabaseQuery.getRepliesByGroupContentRoleDates(db, oldxl, null,
          new String[] { "uri-properties" }, null, null, null, true);
      if (reps.isEmpty()) {
        oldxl.setStatus("Documentation-Old");
      } else {
        for (XLink rep : reps) {
          rep.setStatus("Documentation-Old");
          oldxl = rep;
        }
      }
    }
    // The new entry starts from a copy of the old properties. Each URI field below is then either
    // refreshed or removed, so values that no longer apply do not carry over.
    Map<String, List<String>> props = ObjectProperties
        .toMap(oldxl != null ? oldxl.getProperties() : null);
    // keep the previous path on the old properties if it was not recorded
    if (oldxl != null && !props.containsKey("path") && previousPath != null) {
      props.put("path", List.of(previousPath));
      oldxl.setProperties(ObjectProperties.toString(props));
    }
    XLink xl = XLink.create(db);
    // The creation date is used only for the first entry of a URI. Later entries are always dated
    // now.
    xl.setDate(rootxl == null && createdDate != null ? createdDate : new Date());
    xl.setAccepted(Boolean.TRUE);
    xl.setModeratorOnly(Boolean.FALSE);
    xl.setContentRole("uri-properties");
    xl.setMember(author);
    if (type != null)
      xl.setType(type);
    xl.setContentTitle(uri.getUserTitle());
    // A single empty label counts as no labels, so the inherited "event-label" is removed rather
    // than kept.
    if (labels != null && labels.length != 0
        && (labels.length != 1 || !labels[0].isEmpty())) {
      props.put("event-label", Arrays.asList(labels));
    } else {
      props.remove("event-label");
    }
    if (version != null) {
      props.put("version", List.of(version));
    } else {
      props.remove("version");
    }
    if (uri.isExternal()) {
      if (uri.getArchived() != null)
        props.put("archived", List.of(uri.getArchived().toString()));
      else
        props.remove("archived");
    }
    if (uri.getDescription() != null)
      props.put("description", List.of(uri.getDescription()));
    else
      props.remove("description");
    if (uri.getLabels() != null)
      props.put("label", Arrays.asList(uri.getLabels().split(",")));
    else
      props.remove("label");
    if (uri.getDocID() != null)
      props.put("docid", List.of(uri.getDocID()));
    else
      props.remove("docid");
    // The original path is recorded only when the stored path contains a query string and differs
    // from it. Otherwise an inherited "origpath" is kept as it was.
    if (uri.getPath().indexOf('?') != -1 && originalPath != null && !originalPath.equals(uri.getPath()))
      props.put("origpath", List.of(originalPath));
    if (uri.isExternal())
      props.put("hosturl", Collections.singletonList(URIRule.getHostURL(uri)));
    // The path is always set last, after the previous path was saved on the old entry. Old and new
    // entries therefore hold the before and after paths.
    props.put("path", Collections.singletonList(uri.getPath()));
    xl.setProperties(ObjectProperties.toString(props));
    // guard access
    XLinkRule.addGroups(db, xl, GroupRule.getEditGroups(db, null, uri));
    if (content != null) {
      Content cont = Content.create(db);
      cont.setType("application/vnd.obvavik.psml+xml");
      try {
        cont.setData(CharsetDetector.decodeXML(ByteBuffer.wrap(content)).toString());
      } catch (IOException ex) {
        throw new DatabaseException("Unable to read content for URI path: " + uri.getPath(), ex);
      }
      // Earlier content is stored once on the root entry. If the root already has content it is
      // not replaced, only logged. For a brand-new URI the content goes on this first entry.
      if (rootxl != null) {
        if (rootxl.getContentsCol().isEmpty())
          rootxl.addContents(cont);
        else
          LOGGER.error("Trying to add content when it already exists for URI ID: {}", uri.getId());
      } else {
        xl.addContents(cont);
      }
    }
    // The entry must be inserted before reply links are added. A first entry becomes the URI's
    // root and lists itself as a reply. Later entries are linked both ways to the root.
    xl = xl.insert(db);
    if (rootxl != null) {
      rootxl.addReplies(xl);
      xl.addReplyTos(rootxl);
    } else {
      uri.setXLink(xl);
      xl.addReplies(xl);
    }
  }

  /**
   * Returns the very first author of a URI.
   *
   * @param uri The URI to check.
   * @param db  Connection to the database.
   *
   * @return The original author or null if none is found.
   *
   * @throws QueryFailedException If thrown while executing the queries.
   */
  public static @Nullable Member getOriginalAuthor(URI uri, Database db) throws QueryFailedException {
    List<XLink> xls = DatabaseQuery.getXLinksByURIModification(db, uri.getId(), true);
    return xls.isEmpty() ? null : xls.get(0).getMember();
  }

  /**
   * Returns the URI for the latest properties XLink or before a specific reply.
   *
   * @param uri          The URI to check.
   * @param beforeXLinkID A specific reply to get the URI properties before that date.
   * @param db           Connection to the database.
   *
   * @return The URI XLink.
   */
  public static @Nullable XLink getURIXLink(URI uri, @Nullable Long beforeXLinkID, Database db) {
    XLink rootxl = uri.getXLink();
    if (rootxl == null)
      return null;
    // An id of 0 asks for the state before any change. Only a root dated exactly at the URI's
    // creation can answer this, otherwise null is returned.
    if (beforeXLinkID != null && beforeXLinkID == 0) {
      // only the original (or date of creation) is valid to get before its properties existed
      if (rootxl.getDate().equals(uri.getDateCreated()))
        return rootxl; // the root is the date the URI was created
      else
        return null;
    }
    try {
      // A null id gives the latest properties entry. Query failures are logged and reported as
      // null.
      return DatabaseQuery.getXLinkByLastReplyBefore(db, rootxl, beforeXLinkID);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load URI XLink: {}", ex.getMessage(), ex);
    }
    return null;
  }

  /**
   * Outputs a decoded URI path to the client. Its output path can be different than
   * what is stored, especially for external URIs.
   * There should be no trailing slash for folders.
   *
   * @param uri the URI.
   *
   * @return The URI path to output.
   */
  public static String getURIPathForOutput(URI uri) {
    if (!uri.isExternal())
      return uri.getPath();
    return URIs.getURIPathForOutput(uri);
  }

  /**
   * Outputs a decoded URI path to the client. Its output path can be different than
   * what is stored, especially for external URIs.
   * There should be no trailing slash for folders.
   *
   * @param uri the URI.
   *
   * @return The URI path to output.
   */
  public static String getURIDecodedPathForOutput(URI uri) {
    return URLDecoder.decode(getURIPathForOutput(uri), StandardCharsets.UTF_8);
  }

  /**
   * Sets or deletes a single/multiple property to the URI properties XLink.
   *
   * @param uri      The URI to check.
   * @param db       Connection to the database.
   * @param property The property label.
   * @param values   The property values. It can be null/empty to remove the cell.
   */
  public static void setURIProperty(@Nullable URI uri, Database db, @Nullable String property,
      @Nullable List<String> values) {
    if (uri == null || property == null)
      return;
    XLink xl = URIRule.getURIXLink(uri, null, db);
    if (xl != null) {
      Map<String, List<String>> existingProps = ObjectProperties.toMap(xl.getProperties());
      // A null or empty list removes the property. The change is made on the latest properties
      // entry, and if the URI has none, nothing happens.
      if (values != null && !values.isEmpty()) {
        existingProps.put(property, values);
      } else {
        existingProps.remove(property);
      }
      xl.setProperties(ObjectProperties.toString(existingProps));
    }
  }

  /**
   * Returns the URI property values for the latest properties XLink.
   *
   * @param uri      The URI to check.
   * @param db       Connection to the database.
   * @param property The property label.
   *
   * @return The property values or empty list.
   */
  public static List<String> getURIPropertyValues(@Nullable URI uri, Database db, @Nullable String property) {
    List<String> values = new ArrayList<>();
    if (uri == null || property == null)
      return values;
    XLink xl = URIRule.getURIXLink(uri, null, db);
    if (xl != null) {
      Map<String, List<String>> existingProps = ObjectProperties.toMap(xl.getProperties());
      if (existingProps.containsKey(property)) {
        // Values are copied into a new list, so callers always get a list, never null.
        values.addAll(existingProps.get(property));
      }
    }
    return values;
  }

  /**
   * PSML content type
   */
  private static final String PSML_MEDIA_TYPE = "application/vnd.obvavik.psml+xml";

  /**
   * Returns whether the URI is PSML or not.
   *
   * @param uri The URI to check.
   *
   * @return true or false
   */
  public static boolean isPSML(@Nullable URI uri) {
    return uri != null && PSML_MEDIA_TYPE.equals(uri.getType());
  }

  /**
   * Returns whether the file is PSML or not.
   *
   * @param file The file to check.
   *
   * @return true or false
   */
  public static boolean isPSML(@Nullable File file) {
    return file != null && file.getName().toLowerCase().endsWith(".psml");
  }

  /**
   * Returns whether the URI is a folder or not.
   *
   * @param uri The URI to check.
   * @return true or false
   */
  public static boolean isFolder(@Nullable URI uri) {
    return uri != null && "folder".equals(uri.getType());
  }

  /**
   * Analyse fragment and group to see if it is unique within the URI.
   *
   * @param uri      The URI in question.
   * @param group    The group used for the fragment, can be null.
   * @param fragment The fragment ID.
   * @param db       Connection to the database.
   * @return True, if the FragmentID is different than default but has different
   * case to an existing fragment, not necessarily the context group.
   */
  public static boolean isInvalidFragment(@Nullable URI uri, @Nullable Group group, @Nullable String fragment, Database db) {
    // Any missing argument makes the fragment invalid.
    if (fragment == null || uri == null || db == null)
      return true; // this fragment is invalid as parameters are invalid
    // "default" in exact case is always accepted, and any other casing of it is always rejected.
    if ("default".equals(fragment))
      return false; // fully acceptable
    if ("default".equalsIgnoreCase(fragment))
      return true;
    // Locators and then the PSML structure are checked. An exact match makes the fragment valid. A
    // match that differs only in case makes it invalid. An unknown fragment is valid.
    for (Locator loc : uri.getLocatorsCol(Predicates.predicateLocatorFragment(db, fragment))) {
      if (fragment.equals(loc.getFragment()))
        return false;
      if (fragment.equalsIgnoreCase(loc.getFragment()))
        return true;
    }
    if (isPSML(uri)) {
      try {
        Group context = GroupRule.getEditGroup(db, group, uri);
        XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, context, null);
        if (structure != null) {
          FragmentIDsLoader loader = new FragmentIDsLoader();
          XMLUtils.parse(new ByteArrayInputStream(structure.getContents().next().getData().getBytes(StandardCharsets.UTF_8)), loader);
          for (String fragid : loader.getFragmentIDs()) {
            if (fragment.equals(fragid))
              return false;
            if (fragment.equalsIgnoreCase(fragid))
              return true;
          }
        }
      } catch (QueryFailedException | ProcessException ex) {
        LOGGER.error("Failed to load structure to retrieve target fragment {}", fragment, ex);
      }
    }
    return false;
  }

  /**
   * Returns whether the fragment exists for the URI or not.
   *
   * @param uri      The URI to check.
   * @param group    The group used to load the structure.
   * @param fragment The fragment to check for.
   * @param db       Connection to the database.
   *
   * @return True or false.
   */
  public static boolean hasFragment(@Nullable URI uri, @Nullable Group group, @Nullable String fragment, @Nullable Database db) {
    // A missing group also means false here, unlike the check for invalid fragments.
    if (fragment == null || uri == null || group == null || db == null)
      return false;
    if ("default".equals(fragment))
      return true;
    for (Locator loc : uri.getLocatorsCol(Predicates.predicateLocatorFragment(db, fragment))) {
      if (fragment.equals(loc.getFragment()))
        return true;
    }
    // in case this is a preview and there's no fragments set and the XLink is loaded
    if (isPSML(uri) && !uri.isExternal()) {
      try {
        Group context = GroupRule.getEditGroup(db, group, uri);
        XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, context, null);
        if (structure != null) {
          FragmentIDsLoader loader = new FragmentIDsLoader();
          XMLUtils.parse(new ByteArrayInputStream(structure.getContents().next().getData().getBytes(StandardCharsets.UTF_8)), loader);
          for (String fragid : loader.getFragmentIDs()) {
            if (fragment.equals(fragid)) {
              return true;
            }
          }
        } else {
          // With no structure to search, the fragment is accepted as present.
          return true; // have nothing to look in, assume is valid
        }
      } catch (QueryFailedException | ProcessException ex) {
        LOGGER.error("Failed to load structure to retrieve target fragment {}", fragment, ex);
      }
    }
    return false;
  }

  /**
   * Loads the IDs of fragments for a URI.
   *
   * @param uri        The URI.
   * @param group      A group permitted to have access to the URI.
   * @param includeNew Whether to include in progress preview fragments.
   * @param db         Connection to the database.
   * @return The fragment IDs requested, null if a parameter is missing or there is no structure,
   * or an empty list if there is an error.
   */
  public static @Nullable List<String> loadFragments(@Nullable URI uri, @Nullable Group group, boolean includeNew,
      @Nullable Database db) {
    if (uri == null || group == null || db == null)
      return null;
    try {
      // Null means a parameter was missing or there is no structure. An empty list means loading
      // or parsing failed. Callers can tell these apart.
      XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, group, null, includeNew);
      if (structure == null)
        return null;
      FragmentIDsLoader loader = new FragmentIDsLoader();
      XMLUtils.parse(
          new ByteArrayInputStream(structure.getContents().next().getData().getBytes(StandardCharsets.UTF_8)), loader);
      return loader.getFragmentIDs();
    } catch (QueryFailedException | ProcessException ex) {
      LOGGER.error("Failed to load structure to retrieve fragment ids", ex);
    }
    return Collections.emptyList();
  }

  /**
   * Bases it on the host and the format.
   *
   * @param url The URL to check, if null it will return false.
   * @param db  Connection to the database.
   *
   * @return Whether the URL is internal ObvaVik source page or not.
   *
   * @throws QueryFailedException  If thrown while executing the queries.
   * @throws MalformedURLException If the URL is malformed.
   */
  public static boolean isURLPSSource(@Nullable String url, Database db)
      throws QueryFailedException, MalformedURLException {
    if (null == url)
      return false;
    URL instance = new URL(url);
    String hostname = new URL(url).getHost();
    hostname = HostRule.resolveAlias(db, hostname);
    Host host = DatabaseQuery.getHostByName(db, hostname);
    if (host == null || host.isExternal())
      return false;
    // Only internal hosts qualify, and the path must start with the site prefix followed by ui,
    // uri, docid or service and a slash. The pattern ends with a wildcard, so paths continuing
    // after that segment also match.
    String psPath = "^" + GlobalSettings.getSitePrefix() + "/(ui|uri|docid|service)/.*";
    return instance.getPath().matches(psPath);
  }

  /**
   * Retrieve the sharing details for a particular URI.
   *
   * @see URISharing
   *
   * @param uriid        Retrieve for URI ID
   * @param userdetails  Logged user details
   * @param db           Connection to the database
   *
   * @return The sharing details for a URI
   */
  public static @Nullable URISharing getSharingDetails(Long uriid, UserDetails userdetails, Database db) {
    URI uri;
    Collection<GroupURIForGroup> gurifgs;
    try {
      // Load failures are logged and reported as null, not thrown.
      uri = DatabaseQuery.getURIById(db, uriid);
      gurifgs = DatabaseQuery.getGroupURIForGroupsByURI(db, uri);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load URI and/or its groups with ID {}", uriid, ex);
      return null;
    }
    // determine the groups
    Group defGroup = null;
    Collection<Group> groups = new ArrayList<>();
    Map<Long, Boolean> editable = new HashMap<>();
    for (GroupURIForGroup gurifg : gurifgs) {
      Group group = gurifg.getGroup();
      if (isDefaultGroup(uri, group) && !GroupRule.isProject(group))
        defGroup = group;
      Boolean e = editable.get(group.getId());
      // only multiple groups with the same priority
      if (e == null) {
        groups.add(gurifg.getGroup());
        editable.put(group.getId(), gurifg.getEditURIs());
      } else if (!e) {
        // only if 'true' then don't know because it depends on if it is the default group or the most important group
        editable.put(group.getId(), gurifg.getEditURIs());
      }
    }
    int total = groups.size(); // allow for owner of project to see all
    boolean pub = GroupRule.containsPublicGroup(groups);
    // visible group returned to client
    groups = MemberRule.removeNonAccessibleGroups(groups, userdetails.flags());
    boolean defEdit = true;
    // The owner group is always shown, even if the user cannot access it. Then it is not editable
    // by default.
    if (defGroup != null && !groups.contains(defGroup)) {
      groups.add(defGroup);
      defEdit = false; // it cannot be edited automatically if user doesn't belong to that group
    }
    // The hidden count is the number of distinct groups minus the visible groups, with one less
    // when a public group is present. The public group is reported through isPublic instead. For
    // example, 5 groups including public, with 2 visible, gives 2 hidden.
    URISharing.Builder sharing = new URISharing.Builder()
        .hiddenGroups(total - groups.size() - (pub ? 1 : 0))
        .isPublic(pub);
    Collection<Group> addcomments = MemberRule.removeNonCommentGroups(groups, userdetails.flags());
    for (Group agroup : groups) {
      // The owner is the non-project default group. Its edit state comes from membership, not from
      // the GroupURI flags.
      boolean owner = isDefaultGroup(uri, agroup) && !GroupRule.isProject(agroup);
      boolean isEditable;
      if (owner) {
        isEditable = defEdit;
      } else {
        Boolean e = editable.get(agroup.getId());
        isEditable = e != null && e;
      }
      sharing.addGroup(agroup, owner, isEditable, addcomments.contains(agroup));
    }
    return sharing.build();
  }

  /**
   * Returns true if the URL is virtual on that instance
   * 
   * @param url the URL as a String
   * @param db  Connection to the database.
   * @return true if the host of the URL is known and virtual.
   * @throws QueryFailedException  If thrown while executing the queries.
   * @throws MalformedURLException If the URL is malformed.
   */
  private static boolean isVirtual(String url,Database db) throws QueryFailedException, MalformedURLException {

    String hostname = new URL(url).getHost();
    hostname = HostRule.resolveAlias(db, hostname);
    Host host = DatabaseQuery.getHostByName(db, hostname);
    return host != null ? host.isVirtual() : false;
  }

}
