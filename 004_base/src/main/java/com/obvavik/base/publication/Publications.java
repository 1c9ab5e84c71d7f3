package com.obvavik.base.publication;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PropertiesFragmentHandler;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.toc.DocumentTree;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.psml.toc.PublicationTree;
import org.obvavik.psml.toc.XRefLoopException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities to handle publications.
 *
 */
public final class Publications {

  /**
   * Default logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Publications.class);

  /**
   * Titles can repeat, so the ID tie-break makes the order total and stable across calls; a null
   * title would throw from the key comparison.
   */
  private static final Comparator<Publication> PUBLICATION_TITLE_COMPARATOR = Comparator.comparing(Publication::getTitle).thenComparing(Publication::getId);

  /**
   * Regular expression pattern to validate publication IDs.
   */
  private static final String VALID_PUBLICATION_ID = "[a-zA-Z0-9_-]+";

  /**
   * Regular expression pattern to validate publication types.
   */
  private static final String VALID_PUBLICATION_TYPE = "[a-zA-Z0-9_]+";

  /**
   * Not to be instantiated.
   */
  private Publications() {
  }

  /**
   * Sorts a list of publications by title, then by ID.
   *
   * @param pubs the publications to be sorted.
   */
  public static void sortByTitle(List<Publication> pubs) {
    // Sorts the given list in place, so it must be mutable.
    pubs.sort(PUBLICATION_TITLE_COMPARATOR);
  }

  /**
   * Returns whether the specified publication id has a valid format.
   * The pattern used to validate the input is {@value #VALID_PUBLICATION_ID}.
   *
   * @param id The id to check.
   * @return <code>true</code> if publication ID matches the pattern specified
   *          above; <code>false</code> otherwise.
   */
  public static boolean isValidPublicationID(@Nullable String id) {
    // Both the pattern and the 250-character limit must hold; null and the empty string fail,
    // since the pattern needs at least one character.
    return id != null && id.matches(VALID_PUBLICATION_ID) && id.length() <= 250;
  }

  /**
   * Returns whether the specified publication type has a valid format.
   * The pattern used to validate the input is {@value #VALID_PUBLICATION_TYPE}.
   *
   * @param type The type to check.
   * @return <code>true</code> if publication type matches the pattern specified
   *          above; <code>false</code> otherwise.
   */
  public static boolean isValidPublicationType(@Nullable String type) {
    // Unlike publication IDs, types may not contain a hyphen, and are capped at 50 characters.
    return type != null && type.matches(VALID_PUBLICATION_TYPE) && type.length() <= 50;
  }

  // Utility methods
  // --------------------------------------------------------------------------

  /**
   * Retuns a list of metadata from a publication object.
   *
   * @param db        Connection to database.
   * @param publication The publication object.
   * @param group      The requesting group.
   * @param version    The publication version.
   *
   * @return The properties contained in the publication.
   *
   * @throws URIException       If thrown while resolving a document.
   * @throws FoundationException If thrown while resolving a document.
   */
  public static Map<String, String> loadPublicationMetadata(Database db,
                                                            Publication publication,
                                                            Group group,
                                                            @Nullable String version)
                                                                throws URIException, FoundationException{
    DocumentContentResolver resolver = new DocumentContentResolver(publication.getRootURIId(), group.getName());
    // Properties are read only from the fragment named "default", in PSML form with fragment info.
    resolver.setFragment("default");
    resolver.setFragmentInfo(true);
    resolver.setPSMLFormat(true);
    // An empty version or "current" reads the live document; any other value pins the resolver to
    // that release of this publication.
    if (!Strings.isEmpty(version) && !"current".equals(version)) {
      resolver.setReleaseVersion(version);
      resolver.setPublication(publication, -1, null, false);
    }
    PropertiesFragmentHandler handler = new PropertiesFragmentHandler();
    // The handler collects property values while the resolved content is parsed, so the map holds
    // only what that fragment declares.
    XMLHelpers.parse(resolver.getContent(db), handler);
    return handler.getPropertyValues();
  }

  // Printing
  // --------------------------------------------------------------------------

  public static void print(Publication pub, UniversalPrinter out) {
    // Closes the object by default; pass false to add more fields before ending it yourself.
    print(pub, out, true);
  }

  /**
   * Null ID, title and type are left out, while host, root URI and default group IDs are always
   * written, even when they are -1.
   */
  public static void print(Publication pub, UniversalPrinter out, boolean closed) {
    out.startObject("publication");
    if (pub.getId() != null)
      out.field("id", pub.getId());
    out.field("hostid", pub.getHostId());
    out.field("rooturiid", pub.getRootURIId());
    if (pub.getTitle() != null)
      out.field("title", pub.getTitle());
    out.field("defaultgroupid", pub.getDefaultGroupId());
    if (pub.getType() != null)
      out.field("type", pub.getType());
    if (closed) {
      out.endObject();
    }
  }

  // Update
  // --------------------------------------------------------------------------

  /**
   * Creates a blank Publication from a blank uri.
   *
   * @param uri   The publication's root uri
   * @param group The group that will be used as default group for the publication
   * @return A new Publication object that doesn't have an associated database object
   */
  public static Publication blank(URI uri, @Nullable Group group) {
    // The empty ID and the -1 host and XLink IDs mark an object that has no database row; the type
    // is always "default".
    return new Publication("", -1, (uri.getId()), uri.getLastModified(),
        uri.getDisplayTitle(), -1, group != null ? group.getId() : -1, "default");
  }

  /**
   * Create a publication for the specified URI using the ID and title provided.
   *
   * @param db     The database connection
   * @param author The author making the changes.
   * @param id     The publication ID.
   * @param uri    The publication's root URI.
   * @param group  The group needed to be assigned to the xlink, its visibility could decrease if required
   * @param type   The publication type.
   *
   * @return A new publication object
   *
   * @throws DatabaseException Any problem with the underlying database
   */
  public static Publication create(Database db, Member author, String id, URI uri, Group group, String type)
      throws DatabaseException {
    // fetch the URI's XLink
    XLink root = uri.getXLink();

    // check if we need to create an XLink
    if (root == null) {
      // A URI without an XLink first gets a history XLink, so the publication XLink below always
      // has a root to hang from.
      URIRule.addURIHistoryXLink(uri, author, db);
      root = uri.getXLink();
    }

    XLink xlink;
    // Publication IDs are unique per host, so an existing ID is moved onto this URI rather than
    // duplicated.
    Publication existing = DatabaseQuery.getPublicationByPublicationIDHost(db, id, uri.getHost());
    if (existing != null) {
      // get related URI and xlink to unbind them and insert new xlink instead
      URI other = DatabaseQuery.getURIById(db, existing.getRootURIId());
      // The old XLink is reused so that its versions and identity carry over; it is detached from
      // the old root before being attached to the new one.
      xlink = DatabaseQuery.getXLinkById(db, existing.getXLinkId());

      // move the publication to another xlink, as its xlink changes its location
      other.getXLink().removeReplies(xlink);
      root.addReplies(xlink);

      // Update modified date and author
      xlink.setModifiedDate(new Date());
      xlink.setModifiedBy(author);

      // Reset root uri groups, as its root group could be unbound.
      XLinkRule.modifyGroups(db, xlink, GroupRule.getEditGroups(db, group, uri));

      // Remove previous relation to locator
      Collection<Locator> locators = DatabaseQuery.getLocatorsForPublication(db, xlink);
      // Locators still pointing at the old root fragment must drop the reused XLink; the
      // default-fragment locator of the new URI is added at the end.
      for (Locator locator : locators) {
        locator.removePublications(xlink);
      }

    } else {
      xlink = new XLink();
      xlink.setContentRole("publication");
      xlink.setContentTitle(id);
      xlink.setType(type);
      xlink.setAccepted(true);
      xlink.setMember(author);
      xlink.setDate(new Date());
      XLinkRule.addGroups(db, xlink, GroupRule.getEditGroups(db, group, uri));
      root.addReplies(xlink);
      // The XLink is linked to its root and given its groups before insert, and the inserted copy
      // is the one kept.
      xlink = xlink.insert(db);
    }

    // Check default group
    Group defaultGroup = URIRule.getDefaultGroupForURI(db, uri.getId());
    // The URI's default group is used only when the XLink belongs to it; otherwise the requesting
    // group is.
    Group pubGroup = defaultGroup != null && XLinkRule.belongsToGroup(xlink, defaultGroup) ? defaultGroup : group;
    // create the pulication object
    Publication pub = new Publication(xlink, uri, pubGroup);

    // Clear cache
    PublicationManager manager = PublicationManager.singleton();
    // A TOC may already be cached for an ID that was reused, so it is dropped before anything
    // reads it.
    manager.clearCachedTOC(pub);

    // also update the locator for the default fragment
    Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, "default");
    // Every publication is registered on the default fragment of its root URI; delete and
    // deletePermanently rely on this to find the URIs to update.
    loc.addPublications(xlink);

    // return it
    return pub;
  }

  /**
   * Changes the details of a publication.
   * <p>
   * This also updates the publication in the database.
   *
   * @param db  The database connection
   * @param pub The publication to be edited
   * @param id  The new publication id
   * @param type The new publication type
   *
   * @return The updated publication object
   *
   * @throws DatabaseException Any problem with the underlying database
   * @throws URIException      If the new publication ID is already in use
   */
  public static Publication edit(Database db, Publication pub, String id,
                                 String type)
      throws DatabaseException, URIException {

    // has the ID changed?
    if (id != null && !id.equals(pub.getId())) {
      // check if the new ID is valid
      Host host = DatabaseQuery.getHostById(db, pub.getHostId());
      // The host is needed to check ID uniqueness; a missing host means the stored publication is
      // inconsistent.
      if (host == null) {
        throw new DatabaseException("Publication ID " + id + " has invalid host ID " + pub.getHostId() + ".");
      }
      // check if ID is already used by another publication
      Publication existing = DatabaseQuery.getPublicationByPublicationIDHost(db, id, host);
      // Only checked when the ID actually changes, so keeping the same ID never conflicts with
      // itself.
      if (existing != null)
        throw new URIException("Publication ID " + id + " is already in use on URI ID " + existing.getRootURIId() + ".");
    }

    // second, reload and clear the cached TOC
    try {
      // Reloading rebuilds the tree before the cache is dropped; a cross-reference loop must not
      // block an edit, so it is ignored.
      PublicationManager.singleton().getNumberedTOC(db, pub, true);
    } catch (XRefLoopException ex) {
      // ignore
    }
    PublicationManager.singleton().clearCachedTOC(pub);

    XLink xlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
    if (xlink == null)
      throw new DatabaseException("Invalid publication " + pub.getId() + " has no XLink");
    // Only type and title change on the XLink; groups, root and default group are carried over
    // unchanged.
    xlink.setType(type);
    xlink.setContentTitle(id);
    //NB Groups and visibility not (yet) changed
    return new Publication(id,
        pub.getHostId(), pub.getRootURIId(), pub.getRootModified(), pub.getTitle(),
        xlink.getId(), pub.getDefaultGroupId(), type);
  }

  /**
   * Marks a publication as deleted. Does not actually delete the
   * publication from the database, just marks it so that it can be recovered
   * or deleted later on.
   *
   * @param db  The database connection
   * @param pub The publication to delete.
   *
   * @return The URIs of the locators which referenced the publication
   * @throws DatabaseException Any problem with the underlying database
   */
  public static Set<URI> delete(Database db, Publication pub)
      throws DatabaseException {

    // archive all xlinks attached to the publication
    XLink xlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
    if (xlink == null)
      throw new DatabaseException("Invalid publication " + pub.getId() + " has no XLink");
    // Versions attached to the publication XLink are archived before the XLink itself, so none is
    // left live under an archived parent.
    for (XLink version : DatabaseQuery.getXLinksByAttachedTo(db, xlink.getId())) {
      XLinkRule.archiveXLink(version);
    }

    // archive the publication's XLink
    XLinkRule.archiveXLink(xlink);

    // clear cache
    PublicationManager.singleton().clearCachedTOC(pub);

    // A set, so a URI referenced by several locators is reported once.
    Set<URI> uris = new HashSet<>();
    Collection<Locator> locators = DatabaseQuery.getLocatorsForPublication(db, xlink);
    for (Locator locator : locators) {
      locator.removePublications(xlink);
      uris.add(locator.getURI());
    }
    return uris;
  }

  /**
   * Permanently deletes a publication from the database along with related artifacts.
   * @param db  The database connection
   * @param pub The publication to permanently delete.
   *
   * @throws DatabaseException Any problem with the underlying database
   */
  public static void deletePermanently(Database db, Publication pub) throws DatabaseException {
    XLink xlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
    if (xlink == null)
      throw new DatabaseException("Invalid publication " + pub.getId() + " has no XLink");

    //-- deletes the versions of the publication
    Collection<XLinkForAttachedXLink> attachedto = DatabaseQuery.getXLinksForAttachedByAttachedTo(db, xlink.getId());
    // Each version XLink is deleted before its attachment record.
    for (XLinkForAttachedXLink xfax : attachedto) {
      XLink xl = xfax.getXLink();
      xl.delete(db);
      xfax.delete(db);
      xfax = null;
    }
    //-- removes any reference to the publication on the locators
    Collection<Locator> locators = DatabaseQuery.getLocatorsForPublication(db, xlink);
    // Locator references must go before the XLink is deleted.
    for (Locator locator : locators) {
      locator.removePublications(xlink);
    }
    //-- deletes the publication
    xlink.delete(db);
    xlink = null;

    PublicationManager.singleton().clearCachedTOC(pub);
  }

  // -- Retrieving publications -------------------------------------------------------------------

  /**
   * Retrieves the list of publications which will appear in the relational panel
   * for the specified URI based on the user's accessible groups.
   *
   * @param db        Connection to the database
   * @param uri       The URI object representing a *.psml resource.
   * @param userdetails the user's details
   *
   * @return A list of publications in which the URI may be found; never <code>null</code>.
   *
   * @throws QueryFailedException If thrown by the database module.
   */
  public static List<Publication> getAncestorPublications(Database db, URI uri, UserDetails userdetails)
      throws QueryFailedException {
    // Visibility is limited to the groups in the user's flags; an empty result gives an empty
    // list, never null.
    List<Publication> found = DatabaseQuery.getPublicationsByURIGroups(db, uri.getId(), new ArrayList<>(userdetails.flags().keySet()));
    found.sort(PUBLICATION_TITLE_COMPARATOR);
    return found;
  }

  /**
   * Retrieves the default publication for a given URI ID.
   * <p>
   * If a publication ID is provided, it should return that publication
   * otherwise it should return a publication where the URI is the root, if none
   * available returns the first publication in which it is visible.
   *
   * @param db             Connection to the database
   * @param uri            The URI
   * @param userdetails    the user's details
   * @param cgroup         The working group for the user
   * @param version        The version number
   * @param publicationid The publication ID
   *
   * @return The first publication in which the given URI ID may be viewed by
   *          someone with access to the given groups.
   *
   * @throws DatabaseException If thrown by the database module or by some other action.
   */
  public static @Nullable Publication getDefaultPublication(Database db,
                                                            URI uri,
                                                            UserDetails userdetails,
                                                            Group cgroup,
                                                            String version,
                                                            String publicationid)
      throws DatabaseException {

    // -we find the publication by the given publication ID
    Publication publication = findValidURIPublication(db, publicationid, true, uri);

    // if previous returned null; we try to find in which version is the URI
    if (publication == null) {
      // Tried only when the publication is not found on the URI's host, or it has no tree for the
      // URI.
      publication = findValidURIVersionPublication(db, publicationid, version, uri, cgroup);
    }

    // if no publication id or it's not in the working ino list
    //    see whether the URI is a root publication in any publication that the user can see
    if (publication == null) {
      List<Publication> all = getAncestorPublications(db, uri, userdetails);
      // Falls back to the first visible publication by title, but a visible one with the requested
      // ID wins.
      publication = all.isEmpty() ? null : all.iterator().next();
      if (publicationid != null)
        for (Publication pub : all) {
          if (publicationid.equals(pub.getId())) {
            publication = pub;
            break;
          }
        }
    }

    return publication;
  }

  /**
   * Get the numbered toc for a transclusion uri.
   * <p>
   * First it finds the publications that the user can see, then find the publications that transclude the given uri.
   * Find the first publication that has that uri returns the toc tree for the document.
   *
   * @param db          Connection to database.
   * @param uriid       The ancestor document we are numbering from
   * @param userdetails the user's details
   *
   * @return The TOC if found
   * @throws DatabaseException If thrown by the database module
   * @throws XRefLoopException If thrown by the parser
   */
  public static @Nullable NumberedTOC getDefaultNumberedToc(Database db,
                                                            long uriid,
                                                            UserDetails userdetails)
      throws DatabaseException, XRefLoopException {

    URI turi = DatabaseQuery.getURIById(db, uriid);
    if (turi != null) {
      // First try the publications visible to the user which contain the URI
      NumberedTOC toc = getDefaultNumberedToc(db, turi, userdetails);
      if (toc != null)
        return toc;
      // Used only when no publication visible to the user contains the URI; without a default
      // group there is nothing to number against.
      Group defaultGroup = URIRule.getDefaultGroupForURI(turi);
      if (defaultGroup == null) {
        return null;
      }
      // Otherwise number the document on its own using its default group
      PublicationManager manager = PublicationManager.singleton();
      Publication pub = Publications.blank(turi, defaultGroup);
      PublicationConfig pubconf = manager.getPublicationConfig(defaultGroup, pub.getType());
      DocumentTree doctree = PublicationManager.singleton().parseDocument(db, turi.getId(), defaultGroup, true);
      // Numbers the document on its own as a blank publication of type "default", using that
      // group's configuration.
      PublicationTree pubtree = new PublicationTree(doctree.normalize(pubconf.getTocTitleCollapse()));
      FragmentNumbering numbering = new FragmentNumbering(pubtree, pubconf);
      return new NumberedTOC(pubtree, numbering, pub.getDefaultGroupId(), pub.getType(), false,
          pub.getRootModified(), false);
    }
    return null;
  }

  /**
   * Get the numbered toc for a transclusion uri.
   * <p>
   * First it finds the publications that the user can see, then find the publications that transclude the given uri.
   * Find the first publication that has that uri returns the toc tree for the document.
   *
   * @param db          Connection to database.
   * @param uri         The ancestor document we are numbering from.
   * @param userdetails the user's details
   *
   * @return The TOC if found
   * @throws DatabaseException If thrown by the database module
   * @throws XRefLoopException If thrown by the parser
   */
  public static @Nullable NumberedTOC getDefaultNumberedToc(Database db,
                                                            URI uri,
                                                            UserDetails userdetails)
      throws DatabaseException, XRefLoopException {

    // Find the publications embedding the URI or rooted at it.
    List<Publication> embedded = DatabaseQuery.getPublicationsByURIEmbeded(db, uri.getId());
    // The publication rooted at the URI is added to the embedding ones so that it competes in the
    // same title order.
    Publication root = DatabaseQuery.getPublicationByRootURI(db, uri);
    if (root != null)
      embedded.add(root);
    embedded.sort(PUBLICATION_TITLE_COMPARATOR);
    if (embedded.isEmpty()) {
      return null;
    }

    List<Publication> all = getAncestorPublications(db, uri, userdetails);
    // Return the first embedded within ancestor publications (they are already alphabetically ordered)
    for (Publication pub : embedded) {
      // Only publications the user can see count; the first match by title wins.
      if (all.contains(pub)) {
        return PublicationManager.singleton().getNumberedTOC(db, pub, true);
      }
    }
    return null;
  }

  /**
   * Returns the default position for the given uri in the given publication.
   * <p>
   * <ul>
   * <li>Uses the given position if available; or
   * <li>Returns the proposed position if no publication; or
   * <li>Find a section with a number 1, 2, ... - returns the first matching URI; or
   * <li>Returns the proposed position if no matching section numbered 1, 2, ...
   * </ul>
   *
   * @param db          Connection to database
   * @param uri         The URI to check
   * @param publication The publication being used
   * @param version     The release version of the publication being used
   * @param position    The default proposed position number
   * @param positionStr The position selected as a string - will be parsed as an int if 
   *                    it matches a regex for positive int.
   *
   * @return The position number to use
   *
   * @throws DatabaseException If thrown by the database module
   */
  public static int getDefaultPosition(Database db, URI uri, @Nullable Publication publication,
                                       @Nullable String version, int position, @Nullable String positionStr)
      throws DatabaseException {

    // Yes, parse user-defined position
    if (positionStr != null && positionStr.matches("^\\d+$")) {
      // Only digit strings are taken; a value too large for an int makes parseInt throw.
      position = Integer.parseInt(positionStr);
    }
    // Find the first section with the name 1, 2, ...
    else if (publication != null) {
      try {
        FragmentNumbering numbering;
        if (version != null && !version.isEmpty() && !"current".equals(version)) {
          // A release version other than "current" numbers against that release; otherwise the
          // live TOC is reloaded.
          numbering = PublicationManager.singleton().getNumberedTOC(db, publication, version, uri).getFragmentNumbering();
        } else {
          numbering = PublicationManager.singleton().getNumberedTOC(db, publication, true).getFragmentNumbering();
        }
        // Checks positions 1 to 100 only; a URI first numbered later falls back to the proposed
        // position.
        for (int i = 1; i <= 100; i++) {
          FragmentNumbering.Prefix prefix = numbering.getPrefix(uri.getId(), i);
          if (prefix != null) {
            return i;
          }
        }
        // position remains
      } catch (XRefLoopException ex) {
        // A cross-reference loop is logged and the proposed position is returned.
        LOGGER.warn("Unable to calculate publication position: {}", ex.getMessage());
      }
    }

    // Returns the proposed position
    return position;

  }

  public static @Nullable Publication getPublicationByPublicationIDGroup(Database db, String pubid, Group group)
      throws DatabaseException {
    // The host comes from the group's default group URI; without one the ID cannot be looked up.
    GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
    if (guri == null) {
      return null;
    }
    return DatabaseQuery.getPublicationByPublicationIDHost(db, pubid, guri.getHost());
  }

  public static @Nullable Publication findValidURIPublication(Database db,
                                                              @Nullable String publicationid,
                                                              boolean reload,
                                                              URI uri) {

    if (publicationid == null)
      return null;

    try {
      // Looks only on the URI's host, and returns the publication only if its tree contains the
      // URI.
      Publication publication = DatabaseQuery.getPublicationByPublicationIDHost(db, publicationid, uri.getHost());
      if (publication == null)
        return null;

      DocumentTree dtree = PublicationManager.singleton().getNumberedTOC(db, publication, reload).getPublicationTree().tree(uri.getId());
      if (dtree == null)
        return null;

      return publication;

    } catch (XRefLoopException ex) {
      // Failures are logged and reported as not found, so callers can try the next lookup.
      LoggerFactory.getLogger(Publications.class).warn("Failed to load publication " + publicationid, ex);
      return null;
    } catch (DatabaseException ex) {
      LoggerFactory.getLogger(Publications.class).error("Failed to load publication " + publicationid, ex);
      return null;
    }
  }

  /**
   * @param db             Connection to database.
   * @param publicationid  The publication ID.
   * @param version        The user's released version string or name of the group.
   * @param uri            The URI to check.
   * @param group          user's group
   *
   * @return The publication if the given URI has a valid release in it for the given version;
   *          <code>null</code> otherwise.
   *
   * @throws DatabaseException If thrown by the database module.
   */
  public static @Nullable Publication findValidURIVersionPublication(Database db, @Nullable String publicationid, String version, URI uri,
                                                                    Group group)
      throws DatabaseException {

    if (Strings.isEmpty(publicationid))
      return null;

    Publication pub = Publications.getPublicationByPublicationIDGroup(db, publicationid, group);
    // Null or 0 both mean the URI has no valid release for this version.
    Long releaseId = XLinkRule.getValidRelease(db, uri, null, version, pub);

    if (releaseId == null || releaseId == 0) {
      return null;
    } else {
      return pub;
    }
  }

  public static void updateURI(URI uri) {
    // Only PSML URIs are queued; the ID overload below queues without that check.
    if (URIRule.isPSML(uri)) {
      UpdateQueue.singleton().addUpdate(uri.getId(), false);
    }
  }

  public static void updateURI(Long uriid) {
    UpdateQueue.singleton().addUpdate(uriid, false);
  }

}
