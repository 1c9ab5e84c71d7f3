package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.LockRegistry;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.base.publication.ContentAdjustor;
import com.obvavik.base.publication.NumberedTOC;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.rule.ExternalURIFetcher;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.URIs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;
import org.obvavik.psml.diff.NormalizationFeature;
import org.obvavik.psml.toc.DocumentTree;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.psml.toc.PublicationTree;
import org.obvavik.psml.toc.XRefLoopException;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * An instance of {@code DocumentContentResolver} determines, loads and apply all necessary calculations to make the final content for a specific document in a context, for example, using a specific group or a specific version
 */
public class DocumentContentResolver {

  /**
   * Default Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentContentResolver.class);

  public static final CacheSpec<String, CachedDocument> CACHE_SPEC = CacheSpec.of(
      "xml-documents",
      String.class,
      CachedDocument.class,
      10000L,
      8192L
  ).withValueSerializer(new CachedDocumentSerializer());

  /**
   * PSML media type
   * application/vnd.obvavik.psml+xml
   */
  public static final String PSML_MEDIA_TYPE = "application/vnd.obvavik.psml+xml";

  /**
   * Current version marker
   */
  private static final String CURRENT_VERSION = "version=\"current\"";

  /**
   * Audit start date
   */
  private static final String DATE_START = "date=\"";

  private static final String MODIFIED_START = "modified=\"";

  /**
   * Display name start
   */
  private static final String DISPLAYTITLE_START = "<displaytitle>";

  /**
   * Versions start
   */
  private static final String VERSIONS_START = "<versions>";

  /**
   * Versions end
   */
  private static final String VERSIONS_END = "</versions>";

  /**
   * Document Content Cache for PSML
   */
  private final PersistentCache<String, CachedDocument> cache = PersistentCache.getInstance(CACHE_SPEC);

  private final Long uriid;

  private @Nullable String  groupName;

  private @Nullable Long groupid;

  private @Nullable Long releaseId;
  private @Nullable String releaseVersion;

  private Long compareURIId;
  private @Nullable String compareGroupName;

  private @Nullable Long  compareId;
  private @Nullable String compareVersion;
  private PSMLCompareHandler.DiffType compReleaseDiffX = PSMLCompareHandler.DiffType.NONE;

  private @Nullable Publication publication = null;
  private int                   position    = 0;
  private @Nullable Map<String, String> publicationMetadata = null;
  private @Nullable Publication comparePublication = null;
  private int                           comparePosition    = 0;
  private Set<NormalizationFeature> compareIgnore = Set.of();
  private boolean reloadPublication = false;
  private @Nullable Long    draftMemberId = null;
  private @Nullable String  fragment      = null;

  private @Nullable DocumentMetadata metadata;

  private @Nullable URIFetcher fetcher;
  private boolean fetcherPrimed = false;

  private @Nullable UserDetails userDetails = null;
  private @Nullable Boolean     transclude  = null;

  private boolean fragmentinfo = false;
  private boolean reversexrefs = true;
  private boolean psmlformat   = false;

  /**
   * Construct a DocumentContentResolver
   *
   * @param uid  The unique identifier of the URI to resolve
   * @param name The group name related to the URI, can be null
   */
  public DocumentContentResolver(Long uid, @Nullable String name) {
    this.uriid = uid;
    this.groupName = name;
    // the default is the same
    this.compareURIId = uid;
    this.compareGroupName = name;
  }

  public DocumentContentResolver(Long uriid, String group, Long groupid) {
    this.uriid = uriid;
    this.groupName = group;
    this.groupid = groupid;
    // the default is the same
    this.compareURIId = uriid;
    this.compareGroupName = group;
  }

  /**
   * Clear all documents from the current cache
   */
  public static void clearCacheAllDocuments() {
    LOGGER.debug("Clear XMLDocument Cache ALL");
    CacheProvider.clearCache(CACHE_SPEC.name());
  }

  /**
   * Clear the document from the current cache
   *
   * @param db    The database object
   *
   * @throws URIException Cannot clear cache document
   */
  public final void clearCacheDocument(Database db) throws URIException {

    URI uri;
    try {
      uri = DatabaseQuery.getURIById(db, uriid);
      Group group = loadGroup(db, uri);
      this.groupid = group.getId();
    } catch (QueryFailedException ex) {
      throw new URIException(ex);
    }

    if (releaseId == null && releaseVersion != null) {
      try {
        releaseId = XLinkRule.getValidRelease(db, uri, null, releaseVersion, publication);
      } catch (QueryFailedException ex) {
        throw new URIException("Failed to find version " + releaseVersion, ex);
      }
    }

    String key = getCacheKey();

    LOGGER.debug("Clear XMLDocument Cache with key={}", key);
    this.cache.remove(key);
  }

  /**
   * Clear the document from the current cache
   *
   * @param releaseid The release ID (if appropriate)
   */
  public final void clearCacheDocument(@Nullable Long releaseid) {
    // This overload does not look up the group, so a constructor or earlier call must have set
    // groupid.
    if (groupid == null)
      throw new IllegalStateException("groupid must be set");
    this.releaseId = releaseid;
    String key = getCacheKey();

    LOGGER.debug("Clear XMLDocument Cache with key={}", key);
    this.cache.remove(key);
  }

  /**
   * Include a draft content for authorized users
   *
   * @param id The draft id to include
   */
  public final void includeDraftContent(Long id) {
    this.draftMemberId = id;
  }

  /**
   * Set the publication context used to adjust the content
   *
   * @param pub         The publication the document belongs to
   * @param pos         The position to get content for
   * @param metadata    The placeholder metadata to transclude into the document
   * @param reload      Whether the toc should be reloaded for the publication
   */
  public final void setPublication(@Nullable Publication pub, int pos,
                                   @Nullable Map<String,String> metadata,
                                   boolean reload) {
    this.publication = pub;
    this.position = pos;
    this.publicationMetadata = metadata;
    this.reloadPublication = reload;
  }

  public void setCompareIgnore(Set<NormalizationFeature> ignore) {
    this.compareIgnore = ignore;
  }

  public final void setComparePublication(Publication pub, int pos) {
    comparePublication = pub;
    comparePosition = pos;
  }

  public final void setFragment(String frag) {
    this.fragment = frag;
  }

  public final void setReleaseId(@Nullable Long release) {
    this.releaseId = release;
  }

  public final void setReleaseVersion(@Nullable String release) {
    this.releaseVersion = release;
  }

  public final void setCompareId(Long comp, PSMLCompareHandler.DiffType diffType) {
    this.compareId = comp;
    this.compReleaseDiffX = diffType;
  }

  public final void setCompareVersion(String comp) {
    this.compareVersion = comp;
  }

  public final void setCompareDocument(Long uri, String group) {
    this.compareURIId = uri;
    this.compareGroupName = group;
  }

  public final void setTransclude(UserDetails userdetails) {
    this.userDetails = userdetails;
  }

  public final void setFragmentInfo(boolean fragmentInfo) {
    this.fragmentinfo = fragmentInfo;
  }

  public final void setReverseXRefs(boolean xrefs) {
    this.reversexrefs = xrefs;
  }

  public final void setPSMLFormat(boolean psmlformat) {
    this.psmlformat = psmlformat;
  }

  public void setFetcher(URIFetcher fetcher) {
    this.fetcher = fetcher;
  }

  /**
   * @param db The database object
   * @return the content, for the release id if one is set
   *
   * @throws URIException Cannot get content
   */
  public final InputStream getContent(Database db) throws URIException {

    // Reset so hasTransclusions reflects this call only; it becomes true only when user details
    // are set and transclusions were resolved.
    this.transclude = false;
    final URI uri = loadMetadata(db);
    assert this.metadata != null : "Metadata should have been loaded";

    // Is compare id the same URI as this URI
    final URI compareuri;
    final Group group;
    try {
      compareuri = uri.getId().equals(this.compareURIId) ? uri : DatabaseQuery.getURIById(db, this.compareURIId);
      group = loadGroup(db, uri);
      this.groupid = group.getId();
    } catch (QueryFailedException ex) {
      throw new URIException(ex);
    }

    if (compareuri == null)
      throw new URIParamException("Not a valid compare uriid " + this.compareURIId);

    // Re-use publication for the compare document if not previously set
    if (this.comparePublication == null)
      this.comparePublication = this.publication;

    // Check the release and compare ids are valid
    if (this.releaseId != null)
      checkReleaseId(db, uri, this.releaseId);
    else if (this.releaseVersion != null) {
      try {
        this.releaseId = XLinkRule.getValidRelease(db, uri, null, this.releaseVersion, this.publication);
      } catch (QueryFailedException ex) {
        throw new URIException("Failed to find version " + this.releaseVersion, ex);
      }
    }
    // An id of -1 is already the current marker and is not looked up as an XLink.
    if (this.compareId != null && this.compareId != -1)
      checkCompareId(db, compareuri, this.compareId);
    else if ("current".equals(this.compareVersion)) {
      // A compare id of -1 stands for the current content; comparePSMLContent maps it back to a
      // null release id for the old resolver.
      this.compareId = (long) -1;
    } else if (this.compareVersion != null) {
      try {
        this.compareId = XLinkRule.getValidRelease(db, compareuri, null, this.compareVersion,
            this.comparePublication);
      } catch (QueryFailedException ex) {
        throw new URIException("Failed to find compare version " + this.compareVersion, ex);
      }
    }

    final String contentMimeType = this.metadata.getMimeType();
    boolean ispsml =
        PSML_MEDIA_TYPE.equals(contentMimeType) || this.psmlformat;

    if (ispsml) {

      InputStream is = null;

      String cacheKey = getCacheKey();

      boolean cacheFormat = false;
      try {
        // Only whole PSML documents outside a compare are cached, and a release only when
        // getValidRelease does not return -1 for it.
        cacheFormat =
            isCacheFormat(contentMimeType) && this.compareId == null && (
                this.releaseId == null
                    || XLinkRule.getValidRelease(db, uri, this.releaseId, null,
                    this.publication) != -1);
      } catch (QueryFailedException ex) {
        throw new URIException("Failed to find version id " + this.releaseId, ex);
      }

      // The write lock is held from the cache read through the cache write so concurrent requests
      // for the same key do not both rebuild and store it; with no caching the resource is null
      // and nothing is locked.
      try (LockRegistry.AutoCloseableLock ignored = cacheFormat ? cache.acquireWriteLockOnKey(cacheKey) : null) {
        CachedDocument doc = null;
        if (cacheFormat) {
          doc = getCachedContent(cacheKey);
        }

        Date lastModDate = uri.getLastModified();
        // The content is rebuilt when there is no cached copy, when comparing, or when the current
        // version changed since it was cached; a cached release is never checked against the
        // modification date.
        if (doc == null || this.compareId != null ||
            (this.releaseId == null && lastModDate != null && !lastModDate.equals(doc.lastModified))) {
          loadFetcher(db, uri);

          // Internal URIs carry their own modification date; otherwise the fetcher date is used.
          if (lastModDate != null)
            this.metadata.setLastModified(lastModDate);
          else
            this.metadata.setLastModified(new Date(this.fetcher.getLastModified()));
          this.metadata.setSize(this.fetcher.getContentLength());

          if (this.compareId != null) {
            // Compare the previous version with the current content
            is = comparePSMLContent(db, uri, group, compareuri);
          } else {
            LOGGER.debug("Resolving PSML content for uriid={}, fragment={}, releaseId={}",
                this.uriid, this.fragment, this.releaseId);
            final PSMLContentResolver resolver = new PSMLContentResolver(db, uri,
                this.fetcher, this.groupName);
            resolver.setFragment(this.fragment, this.draftMemberId, this.fragmentinfo,
                this.reversexrefs);
            resolver.setReleaseId(this.releaseId);
            is = resolver.getContent();
          }

          if (cacheFormat) {
            try {
              // Read fully and reset stream so we don't have to read again
              try {
                // The stream can be consumed only once, so the bytes are captured here for the
                // cache entry and the returned stream is rebuilt from them below.
                doc = new CachedDocument(lastModDate, is.readAllBytes());
              } finally {
                is.close();
              }
              putCachedContent(getCacheKey(), doc);

              // Calculate releases that have identical content
              if (ispsml && releaseId == null && lastModDate != null) {
                // Create cached versions for earlier releases
                // that were identical at the time (and later)
                // but only if the group is the correct one
                final Iterator<XLink> xli =
                    DatabaseQuery.getReleaseXLinksByDateAllGroups(db, uri, lastModDate).iterator();
                while (xli.hasNext()) {
                  final XLink xl = xli.next();
                  // Releases are listed across all groups, but the cache key uses this resolver's
                  // group id, so releases not shared with the current group are skipped.
                  if (!Groups.getGroupNames(XLinkRule.getGroups(xl)).contains(groupName)) continue;

                  // The cached current content is reused for each older release by swapping the
                  // version attribute and the versions element; a null result means the markers
                  // are missing, so no later release can be derived either and the loop stops.
                  final String content = modifyVersion(doc.xmlContent, xl);
                  if (content == null)
                    break;

                  putCachedContent(getCacheKey(xl.getId()), new CachedDocument(lastModDate, content.getBytes(StandardCharsets.UTF_8)));
                }
              }
            } catch (DatabaseException | IOException ex) {
              throw new URIException(ex);
            }

            is = new ByteArrayInputStream(doc.xmlContent);
          }
        } else {
          // reuse the contents of a cached document
          is = new ByteArrayInputStream(doc.xmlContent);
          this.metadata.setLastModified(lastModDate);
          this.metadata.setSize(doc.xmlContent.length);
        }
      }

      String outs = null;
      // Transclusions are resolved only when user details are given and not for compare output,
      // because the compare handler produces its own markup.
      if (this.userDetails != null && this.compareId == null) {
        final PSMLTransclusionResolver tresolver = new PSMLTransclusionResolver();
        try {
          outs = IOUtils.toString(is, StandardCharsets.UTF_8);
        } catch (IOException ex) {
          LOGGER.error("Failed to read content when loading transclusions for {}", uri.getPath(), ex);
        }

        this.transclude = tresolver.hasTransclusions(outs);
        if (outs != null && this.transclude) {
          try {
            final StringWriter tout = new StringWriter();
            tresolver.resolveTransclusions(new StringReader(outs), tout, db, this.userDetails, this.releaseVersion, this.publication);
            outs = tout.toString();
          } catch (IOException ex) {
            LOGGER.error("Failed to load transclusions for {}", uri.getPath(), ex);
          }
        }
      }

      // A position of -1 disables publication adjustment; compare output was already adjusted
      // inside comparePSMLContent.
      if (this.publication != null && this.position != -1 && this.compareId == null) {
        final boolean transclude = outs != null;
        try {
          if (outs == null) {
            outs = IOUtils.toString(is, StandardCharsets.UTF_8);
          }
          is = adjustContent(db, this.publication, this.position, uri, group, outs,
                  transclude, this.releaseVersion, reloadPublication, this.fragment,
                  false, this.userDetails, this.publicationMetadata);
          // The adjusted stream replaces the string so the string is not returned instead of it
          // below.
          outs = null;
        } catch (Exception ex) {
          // On failure the unadjusted content is still returned, either as the string read above
          // or the original stream.
          LOGGER.error("Failed to adjust content for {}", uri.getPath(), ex);
        }
      }

      if (outs != null) {
        return new ByteArrayInputStream(outs.getBytes(StandardCharsets.UTF_8));
      }

      return is;
    } else {
      // Non PSML content - stream straight in out out
      loadFetcher(db, uri);
      this.metadata.setLastModified(new Date(this.fetcher.getLastModified()));
      this.metadata.setSize(this.fetcher.getContentLength());
      try {
        return this.fetcher.getContent();
      } catch (IOException ex) {
        throw new URIException(ex);
      }
    }
  }

  /**
   * @param db        The database object
   * @param uri       The URI being loaded
   * @param releaseId The release id
   *
   * @throws URIException If the release id is not valid
   */
  private static void checkReleaseId(Database db, URI uri, long releaseId) throws URIException {
    // A release id of 0 is accepted without any lookup.
    if (releaseId == 0)
      return;
    try {
      final XLink xl = DatabaseQuery.getXLinkById(db, releaseId);
      if (xl == null)
        throw new URIParamException("Not a valid version id " + releaseId);
      final URI u = URIRule.getURIByXLink(xl);
      // A release must belong to this URI unless its content title is "File Upload", which is
      // accepted for any URI.
      if ((u == null || !u.equals(uri)) && !"File Upload".equals(xl.getContentTitle()))
        throw new URIParamException("The uriid " + uri.getId() + " is not related to version id " + releaseId);
    } catch (QueryFailedException ex) {
      throw new URIException("Failed to find version or version id " + releaseId, ex);
    }
  }

  /**
   * @param db        The database object
   * @param compareuri The URI being compared
   * @param compareId The release id
   *
   * @throws URIException If the release id is not valid
   */
  private static void checkCompareId(Database db, URI compareuri, long compareId) throws URIException {
    // A compare id of 0 is accepted without any lookup.
    if (compareId == 0)
      return;
    try {
      final XLink xl = DatabaseQuery.getXLinkById(db, compareId);
      if (xl == null)
        throw new URIParamException("Not a valid compare id " + compareId);
      final URI u = URIRule.getURIByXLink(xl);
      if ((u == null || !u.equals(compareuri)) && !"File Upload".equals(xl.getContentTitle()))
        throw new URIParamException("The compare uriid " + compareuri.getId() + " is not related to compare id " + compareId);
    } catch (QueryFailedException ex) {
      throw new URIException("Failed to find compare or compare id " + compareId, ex);
    }
  }

  /**
   * @return the status
   */
  public final @Nullable URIFetcherStatus getStatus() {
    return this.fetcher != null ? this.fetcher.getStatus() : null;
  }

  private Group loadGroup(Database db, URI uri) throws QueryFailedException, URIException {
    Group group = null;
    // External URIs have no owning group, so the requested group is used only when it references
    // the URI; otherwise the resolver switches to the public group and its groupName is changed
    // too, which affects later cache keys and compare resolvers.
    if (URIs.isExternal(uri)) {
      // An external URI belongs to the requested group if it is referenced from that group,
      // otherwise it belongs to the public group

      Group pgroup = null;
      if (this.groupName != null) {
        group = DatabaseQuery.getGroupByName(db, this.groupName);
      }
      pgroup = DatabaseQuery.getGroupByName(db, "public");
      if (this.groupName== null || DatabaseQuery.getNumberXRefsByURIGroup(db, uri.getId(), group, pgroup) == 0) {
        this.groupName= "public";
        return pgroup;
      }
    } else {
      // For internal URIs a requested group that is not the default is replaced by the URI's
      // default group, so groupName may change here.
      if (URIRule.isDefaultGroup(uri, this.groupName)) {
        group = DatabaseQuery.getGroupByName(db, this.groupName);
      } else {
        group = URIRule.getDefaultGroupForURI(uri);
        if (group == null) {
          throw new URIException("Unable to find default group for URI ID: " + this.uriid);
        } else {
          this.groupName= group.getName();
        }
      }
    }
    if (group == null) throw new URIException("Unable to find group: " + this.groupName);
    return group;
  }

  /**
   * Adjust the contents of the document, replacing the title, adding the file links and
   * the section numbers.
   *
   * @param pub           The optional publication to lookup the correct positions etc.
   * @param pos           The position in the publication to create the content for
   * @param uri           The URI being loaded
   * @param group         The Group being loaded
   * @param content       The contents of the document to process
   * @param transclude    Whether to process transclusions, this
   *                      should have been done already
   * @param version       The optional version identifier which is being viewed
   * @param reload        Whether the toc should reloaded for the publication
   * @param fragment      The optional identifier of the fragment
   * @param diff          If a diff link is needed
   * @param userdetails    The user doing the adjustment
   * @param metadata       If not null, uses the publication metadata instead of the specific
   *                      position metadata if provided
   *
   * @return stream       The InputStream of the content
   *
   * @throws URIException Cannot adjust content
   */
  public static InputStream adjustContent(Database db, Publication pub, int pos,
                                          URI uri, Group group, String content, boolean transclude,
                                          @Nullable String version, boolean reload, @Nullable String fragment, boolean diff,
                                          @Nullable UserDetails userdetails, @Nullable Map<String, String> metadata) throws URIException {
    final PublicationManager manager = PublicationManager.singleton();
    try {
      // Load the default group of the publication
      final Group pubgroup = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
      if (pubgroup == null) throw new QueryFailedException("Group not found for ID: " + pub.getDefaultGroupId());
      final PublicationConfig pubconf = manager.getPublicationConfig(pubgroup, pub.getType());
      NumberedTOC toc = null;
      try {
        // An XLink id of -1 builds the TOC from the document itself rather than from the stored
        // publication tree.
        if (pub.getXLinkId() == -1) {
          final DocumentTree doctree;
          // For a fragment or a diff the passed content is only part of the document, so the
          // stored version is parsed for the TOC instead.
          if (fragment != null || diff) {
            // If a part of the document is provided, use the published version
            doctree = manager.parseDocument(db, uri.getId(), group, true, version, pub);
          } else {
            // If the entire content is provided, use that directly
            doctree = manager.parseDocument(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), uri.getId(), true);
          }
          final PublicationTree pubtree = new PublicationTree(doctree.normalize(pubconf.getTocTitleCollapse()));
          final FragmentNumbering numbering = new FragmentNumbering(pubtree, pubconf);
          toc = new NumberedTOC(pubtree, numbering, pub.getDefaultGroupId(), pub.getType(), false, pub.getRootModified(), false);

        } else if (version != null && !version.isEmpty() && !"current".equals(version)) {
          // Get the TOC at a specific version
          toc = manager.getNumberedTOC(db, pub, version, uri);
        } else
          // Get the current TOC
          toc = manager.getNumberedTOC(db, pub, reload);
      } catch (XRefLoopException ex) {
        // A TOC failure leaves toc null and the adjustment still runs without it.
        LOGGER.warn("Failed loading TOC to adjust content for publication " + pub.getId(), ex);
      } catch (SAXException ex) {
        LOGGER.error("Failed loading TOC to adjust content for publication " + pub.getId(), ex);
      }
      final StringWriter out = new StringWriter();
      final ContentAdjustor adjustor = new ContentAdjustor(out, toc, pubconf, uri.getId(), pub.getId(), pos,
          transclude, diff, userdetails, db);
      adjustor.setPublicationMetadata(metadata);
      XMLHelpers.parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), adjustor);

      return new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8));

    } catch (FoundationException ex) {
      LOGGER.error("Failed to adjust content for publication " + pub.getId(), ex);
      return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    } catch (DatabaseException ex) {
      throw new URIException("Failed to adjust content for publication " + pub.getId(), ex);
    }
  }

  /**
   * Change the content of the document by modifying the version attribute.
   *
   * @param psml The binary representation of the PSML content
   * @param version The new version id
   *
   * @return The modified document.
   *
   * @throws IOException IO error
   */
  private static @Nullable String modifyVersion(byte[] psml, XLink version) throws IOException {
    // The version markers are located by plain text search; the first occurrence of each is used,
    // so the PSML layout produced by the resolver is assumed.
    StringBuilder content = new StringBuilder(new String(psml, StandardCharsets.UTF_8));

    // Replace version attribute
    int curversion = content.indexOf(CURRENT_VERSION);
    if (curversion == -1) return null;

    int verstart = content.indexOf(VERSIONS_START);
    if (verstart == -1) return null;

    int verend = content.indexOf(VERSIONS_END);
    if (verend == -1) return null;

    // Serialise the version element
    XMLWriter verelement = new XMLStringWriter(XML.NamespaceAware.No);
    PSMLContentBuilder.version(version, verelement);

    // Replace content between <versions> and </versions>
    content.replace(verstart + VERSIONS_START.length(), verend, verelement.toString());
    // Change attribute
    String verattrs = "version=\"" + XML.escapeAttr(version.getContentTitle()) + "\"";
    content.replace(curversion, curversion + CURRENT_VERSION.length(), verattrs);

    return content.toString();
  }

  /**
   * Change the audit status, status comment and last modified date of the document in the cache.
   *
   * @param status      The new audit status.
   * @param modified    modification date
   * @param lastmodified The modification date
   *
   * @throws URIException Cannot modfiy document in cache
   */
  public void modifyStatusInCache(String status, Date modified, Date lastmodified) throws URIException {
    if (this.groupid == null)
      throw new URIException("Group ID is not set");
    // Only the current version is cached under this key path, so status changes do not apply to
    // releases.
    if (this.releaseId != null)
      return;
    String cacheKey = getCacheKey();

    try (LockRegistry.AutoCloseableLock ignored = cache.acquireWriteLockOnKey(cacheKey)) {
      CachedDocument doc = getCachedContent(cacheKey);
      if (doc == null)
        return;
      // The cache is patched only when it holds the content for the given modification date, so a
      // stale entry is left to be rebuilt.
      if (modified == null || !modified.equals(doc.lastModified))
        return;

      final String content = modifyStatus(doc.xmlContent, status, lastmodified);
      if (content != null) {
        doc = new CachedDocument(lastmodified, content.getBytes(StandardCharsets.UTF_8));
        putCachedContent(getCacheKey(), doc);

        LOGGER.debug("Modfied status of document with key={}", cacheKey);
      }
    }
  }

  /**
   * Change the content of the document by modifying the audit status, status comment and last
   * modified date attributes.
   *
   * @param psml         The binary representation of the PSML content
   * @param status       The new audit status.
   * @param lastModified The last modification date
   *
   * @return The modified document.
   */
  protected static @Nullable String modifyStatus(byte[] psml, @Nullable String status, Date lastModified) {
    StringBuilder content = new StringBuilder(new String(psml, StandardCharsets.UTF_8));

    // Replace version attribute
    int datestart = content.indexOf(DATE_START);
    if (datestart == -1) return null;

    int curversion = content.indexOf(CURRENT_VERSION);
    // The audit attributes must come before the current version marker, because the whole span
    // from date up to that marker is rewritten.
    if (curversion == -1 || datestart > curversion)
      return null;

    final int modstart = content.indexOf(MODIFIED_START, curversion);
    if (modstart == -1) return null;

    // The search starts one character past the attribute opening, so an empty value is not matched
    // as its own closing quote.
    final int modend = content.indexOf("\"", modstart + MODIFIED_START.length() + 1);
    if (modend == -1) return null;

    final int dispstart = content.indexOf(DISPLAYTITLE_START);
    // The modified attribute must end before the display title, so only the document header is
    // touched.
    if (dispstart == -1 || modstart > dispstart || modend > dispstart) {
      return null;
    }

    // Now replace the last modified information
    final String lastmod = ISO8601.format(lastModified.getTime(), ISO8601.DATETIME);
    final String modifiedattr = MODIFIED_START + lastmod;
    // The modified value is replaced before the span that precedes it, so the date and version
    // offsets found earlier stay valid.
    content.replace(modstart, modend, modifiedattr);

    // Now replace the audit attributes
    String statusattrs = DATE_START + lastmod + "\" ";
    if (status != null)
      statusattrs = statusattrs + "status=\"" + XML.escapeAttr(status) + "\" ";
    // Everything from the date attribute up to the version marker is replaced, so any status
    // attribute there is rewritten, and dropped when status is null.
    content.replace(datestart, curversion, statusattrs);

    return content.toString();
  }

  /**
   * Get the PSML content for a compare release id and current content.
   *
   * @param db The database instance
   * @param uri The URI being loaded
   * @param group The group being loaded
   * @param compareuri The URI associated with the compare id
   *
   * @return The compare content
   *
   * @throws URIException Cannot compare PSML content
   */
  private InputStream comparePSMLContent(Database db, URI uri, Group group, URI compareuri) throws URIException {
    // Get the compare content
    final DocumentContentResolver oldResolver = new DocumentContentResolver(this.compareURIId, this.compareGroupName);
    // A compare id of -1 means compare to the current content
    oldResolver.setReleaseId(this.compareId == -1 ? null : this.compareId);
    if (this.fragment != null) {
      oldResolver.setFragment(this.fragment);
      oldResolver.setFragmentInfo(true);
    }
    oldResolver.setPSMLFormat(true);
    InputStream oldContent = oldResolver.getContent(db);
    if (oldContent == null) return null;

    // Adjust the content if there is a publication and realign the toc
    if (this.publication != null) {
      try {
        // Use the compare position if set, otherwise the current position
        oldContent = adjustContent(db, this.comparePublication, this.comparePosition != 0 ? this.comparePosition : this.position,
            compareuri, group, new String(oldContent.readAllBytes(), StandardCharsets.UTF_8),
            false, this.compareVersion, this.reloadPublication, this.fragment,
            false, this.userDetails, null);
      } catch (Exception ex) {
        LOGGER.error("Failed to adjust content for URIID {} compareID {}", this.compareURIId, this.compareId, ex);
      }
    }

    // Get the current content only
    final PSMLCompareHandler handler = new PSMLCompareHandler(uri, this.groupid, this.compReleaseDiffX, db, this.publication != null && this.position != -1, this.fragment);
    handler.setIgnore(this.compareIgnore);
    handler.parseOldContent(oldContent, this.compareId);
    final DocumentContentResolver newResolver = new DocumentContentResolver(uri.getId(), this.groupName);
    newResolver.setReleaseId(this.releaseId);
    if (this.fragment != null) {
      newResolver.setFragment(this.fragment);
      newResolver.setFragmentInfo(true);
    }
    // Fragment info is always enabled on the new side, even for whole documents, unlike the old
    // side.
    newResolver.setFragmentInfo(true);
    newResolver.setPSMLFormat(true);
    InputStream newContent = newResolver.getContent(db);

    // Adjust the content if there is a publication and realign the toc
    if (this.publication != null) {
      try {
        newContent = adjustContent(db, this.publication, this.position, uri, group, new String(newContent.readAllBytes(), StandardCharsets.UTF_8),
            false, this.releaseVersion, this.reloadPublication, this.fragment, false, this.userDetails, null);
      } catch (Exception ex) {
        LOGGER.error("Failed to adjust content for URIID {} releaseID {}", uri.getId(), this.releaseId, ex);
      }
    }
    final XMLStringWriter psml = new XMLStringWriter(XML.NamespaceAware.No);
    handler.parseNewContent(newContent, this.releaseId, psml);
    return new ByteArrayInputStream(psml.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @return True if the content included transclusions.
   */
  public boolean hasTransclusions() {
    if (this.transclude == null)
       throw new IllegalStateException("getContent() must be called first");
    return this.transclude;
  }

  /**
   * @param mimetype The mimetype
   * @return only content without a fragment and where the content is PSML can be cached
   */
  private boolean isCacheFormat(@Nullable String mimetype) {
    // Fragments and drafts are never cached because the key has no fragment or member part.
    return this.fragment == null && this.draftMemberId == null && (PSML_MEDIA_TYPE.equals(mimetype) || this.psmlformat);
  }

  /**
   * Put PSML content into the cache
   *
   * @param key    The cache key
   * @param doc    The extracted metadata and binary representation of the document
   */
  private void putCachedContent(String key, CachedDocument doc) {
    LOGGER.debug("Put XMLDocument cache with key={}", key);
    this.cache.put(key, doc);
  }

  /**
   * Get the PSML content from the cache
   *
   * @param key  The cache key
   */
  private @Nullable CachedDocument getCachedContent(String key) {
    LOGGER.debug("Get XMLDocument cache with key={}", key);
    return this.cache.get(key);
  }

  /**
   * @return the key used for the PSML content
   */
  private String getCacheKey() {
    assert this.groupid != null : "Group ID not set for document";
    return toCacheKey(this.groupid, this.uriid, this.releaseId);
  }

  /**
   * Returns the key used for the PSML content
   *
   * @param releaseid     The optional release id
   */
  private String getCacheKey(@Nullable Long releaseid) {
    assert this.groupid != null : "Group ID not set for document";
    return toCacheKey(this.groupid, this.uriid, releaseid);
  }

  /**
   * @param group     The group
   * @param uri       The URI
   * @param release   The release or null for the current version
   */
  private static String toCacheKey(Long group, Long uri, @Nullable Long release) {
    // A key looks like "12-345-" for the current version and "12-345-678" for release 678; the
    // trailing dash keeps both forms distinct.
    String key = group + "-" + uri + "-";
    if (release != null)
      key += release;
    return key;
  }

  /**
   * Load the mimetype
   *
   * @param db   The database instance
   * @return the uri for this resolver
   *
   * @throws URIException If the MIME type could not be loaded
   */
  private URI loadMetadata(Database db) throws URIException {
    LOGGER.debug("Loading MIME type for uriid={}", this.uriid);
    final URI uri;
    try {
      uri = DatabaseQuery.getURIById(db, this.uriid);
    } catch (QueryFailedException ex) {
      throw new URIException("Unable to load URI " + this.uriid, ex);
    }
    if (uri == null) throw new URIException("URI not found for uriid=" + this.uriid);

    if (this.metadata == null) {
      this.metadata = new DocumentMetadata();
    }

    this.metadata.setMimeType(uri.getType());
    // A missing or unverified MIME type is resolved by fetching, which may also update the URI
    // type.
    if (this.metadata.getMimeType() == null || "unverified".equals(this.metadata.getMimeType())) {
      loadFetcher(db, uri);
    }
    return uri;
  }

  private void loadFetcher(Database db, URI uri) throws URIException {
    if (this.fetcher == null) {
      LOGGER.debug("Loading fetcher for uriid={}", uri.getId());
      // Get and set the metadata
      if (URIs.isExternal(uri)) {
        this.fetcher = new ExternalURIFetcher(URIRule.getURIString(uri), null);
      } else {
        this.fetcher = new InternalURIFetcher(uri, null);
      }
    }
    // The fetcher is checked and its metadata copied once per resolver, even if it was supplied
    // through setFetcher.
    if (this.fetcherPrimed) return;
    this.fetcherPrimed = true;
    if (this.fetcher.getStatus() != URIFetcherStatus.SUCCESS) {
      throw new URIException("URIFetcher Status: " + this.fetcher.getStatus() +
          " Message: " + this.fetcher.getStatusMessage());
    }
    this.metadata.setMimeType(this.fetcher.getContentType());
    this.metadata.setDescription(uri.getDescription());
    // The fetched content type is copied onto internal URIs when it differs from the stored type.
    if (!URIs.isExternal(uri) && this.metadata.getMimeType() != null && !this.metadata.getMimeType().equals(uri.getType()))
      uri.setType(this.metadata.getMimeType());
  }

}
