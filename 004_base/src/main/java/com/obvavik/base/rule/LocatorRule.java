package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides utility methods for working with locators.
 *
 */
public final class LocatorRule {

  /**
   * Private logger for this class
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(LocatorRule.class);

  /**
   * Default constructor, prevents instantiation.
   */
  private LocatorRule() {}

  // Static methods --------------------------------------------------------------------------

  /**
   * Retrieves the locator for the specified fragment in the specified URI, and if it doesn't exist
   * creates it, before adding the XLink to the locator.
   *
   * <p><i>If the locator already exists:</i>
   * <ul>
   * <li>the locator is added to the collection of locators on the XLink;</li>
   * <li>the XLink is added to the collection of XLinks on the locator.</li>
   * </ul></p>
   *
   * <p>Note: the role, title and label are not set.</p>
   *
   * @param db   The current database to use.
   * @param xl   The xlink to add to the locator.
   * @param uri  The URI on which the locator is defined.
   * @param frag The XLink fragment.
   *
   * @return The new locator.
   *
   * @throws DatabaseException If reported by the database.
   */
  public static Locator addXLinkToLocator(Database db, XLink xl, URI uri, String frag) throws DatabaseException {
    Locator loc = getLocatorByURIFragment(db, uri, frag);
    addXLinkToLocator(db, xl, loc);
    return loc;
  }

  /**
   * Retrieves the locator for the specified fragment in the specified URI, and if it doesn't exist
   * creates it, before adding the XLink to the locator.
   *
   * <p>If the locator already exists:
   * <ul>
   * <li>the locator is added to the collection of locators on the XLink;</li>
   * <li>the XLink is added to the collection of XLinks on the locator.</li>
   * </ul>
   * </p>
   *
   * @param db       The current database to use.
   * @param xl       The XLink to add to the locator.
   * @param uri      The URI on which the locator is defined.
   * @param frag     The XLink fragment.
   * @param behavior The behavior of the locator fragment (if a new one is created).
   * @param role     The locator role.
   * @param title    The locator title.
   *
   * @return The new locator.
   *
   * @throws DatabaseException If reported by the database.
   */
  public static Locator addXLinkToLocator(Database db, XLink xl, URI uri, String frag, String behavior, String role, @Nullable String title) throws DatabaseException {
    Locator loc = getLocatorByURIFragment(db, uri, frag, behavior);
    addXLinkToLocator(db, xl, loc, role, title, null);
    return loc;
  }

  /**
   * Adds an XLink to a locator.
   *
   * @param db  The current database to use.
   * @param xl  The XLink to add to the locator.
   * @param loc The locator to add to the XLink.
   *
   * @throws DatabaseException If reported by the database.
   */
  public static void addXLinkToLocator(Database db, XLink xl, Locator loc) throws DatabaseException {
    LocatorForXLink lxl = LocatorForXLink.create(db);
    lxl.setXLink(xl);
    loc.addXLinksForLocator(lxl);
    // The XLink is added to its own replies, as in the role-aware overload when the role is null
    // or starts with "xref-source".
    xl.addReplies(xl);
    xl.addLocatorsForXLink(lxl);
  }

  /**
   * Adds an XLink to a locator and assigns role, title and label.
   *
   * <p>This function modifies the data model of both the locator and the XLinks.</p>
   *
   * @param db    The current database to use.
   * @param xl    The XLink to add to the locator.
   * @param loc   The locator to add to the XLinks.
   * @param role  The locator role.
   * @param title The locator title.
   * @param label The label used to point to this locator.
   *
   * @throws DatabaseException If reported by the database.
   */
  public static void addXLinkToLocator(Database db, XLink xl, Locator loc, @Nullable String role, @Nullable String title, @Nullable String label) throws DatabaseException {
    LocatorForXLink lxl = LocatorForXLink.create(db);
    lxl.setRole(role);
    lxl.setTitle(title);
    lxl.setXLink(xl);
    lxl.setLabel(label);
    loc.addXLinksForLocator(lxl);
    // Only source-side roles, or no role, add the XLink to its own replies; removeAllXLinkLocators
    // undoes this with removeReplies.
    if (role == null || role.startsWith("xref-source")) {
      xl.addReplies(xl);
    }
    xl.addLocatorsForXLink(lxl);
  }

  /**
   * Returns true if the fragment is a valid URI fragment name.
   *
   * @param fragment The URI fragment name to check.
   *
   * @return <code>true</code> if the name matches the criteria for XML element fragment ID;<br><code>false</code> otherwise.
   */
  public static boolean isValidFragmentID(@Nullable String fragment) {
    // Only ASCII letters, digits and _ = , & - . are accepted, with at least one character, so ""
    // and "a b" are rejected.
    return fragment != null && fragment.matches("^[a-zA-Z0-9_=,&\\-\\.]+$");
  }

  /**
   * Deletes a XLink to Locator relationship.
   *
   * <p>Any related replies, labels or title locator will NOT be deleted.
   *
   * @param db    The database to use.
   * @param xlink The XLink.
   *
   * @throws DatabaseException If reported by the database.
   */
  public static void removeAllXLinkLocators(Database db, XLink xlink) throws DatabaseException {
    for (Iterator<LocatorForXLink> loci = xlink.getLocatorsForXLink(); loci.hasNext();) {
      LocatorForXLink locfxl = loci.next();
      Locator loc = locfxl.getLocator();
      xlink.removeLocatorsForXLink(locfxl);
      loc.removeXLinksForLocator(locfxl);
      locfxl.delete(db);
    }
    xlink.removeReplies(xlink);
  }

  /**
   * Delete the locator and all related XLinks.
   *
   * <p>This will delete the locator including any XLinks connected to this locator, as well
   * as any replies, labels or related locators.
   *
   *
   * @param db  The database
   * @param uri The URI which this locator is deleted from
   * @param loc The locator to be deleted
   *
   * @return The list of deleted XLinks ids
   *
   * @throws DatabaseException If reported by the database.
   */
  public static Collection<Long> deleteLocator(Database db, URI uri, Locator loc) throws DatabaseException {
    Collection<Long> ids = new ArrayList <>();
    // The iterator is fetched again after each pass because deleting the link row changes the
    // locator's collection, and the loop ends once none remain.
    for (Iterator<LocatorForXLink> lfxi = loc.getXLinksForLocator(); lfxi.hasNext(); lfxi = loc.getXLinksForLocator()) {
      LocatorForXLink lfx = lfxi.next();
      XLink xl = lfx.getXLink();
      if (xl == null) {
        LOGGER.warn("Found a LocatorForXLink with a null XLink on URI {} and fragment {}", uri.getPath(), loc.getFragment());
      } else if (lfx.getRole() == null || !XLinks.isComment(xl)) {
        ids.addAll(XLinkRule.deleteXLink(db, xl));
      }
      // The link row is deleted even when its XLink is null or kept, so the loop always makes
      // progress.
      lfx.delete(db); // Remove reference to XLink
    }
    // The locator is detached from the URI before deletion so the URI no longer refers to a
    // deleted row.
    uri.removeLocators(loc);
    loc.delete(db);
    return ids;
  }

  /**
   * Get the locator for the XLink.
   *
   * <p>Will return <code>null</code> if no locator can be found.
   *
   * @param db The content database.
   * @param xl The XLink.
   *
   * @return The locator for the XLink.
   */
  public static @Nullable Locator getLocatorByXLink(Database db, XLink xl) {
    LocatorForXLink lfx = getLocatorForXLinkByXLink(xl);
    return lfx != null ? lfx.getLocator() : null;
  }

  /**
   * Get the locator for the XLink.
   *
   * <p>Will return <code>null</code> if no locator can be found.
   *
   * @param xl The XLink.
   *
   * @return The locator for the XLink.
   */
  public static @Nullable Locator getLocatorByXLink(XLink xl) {
    LocatorForXLink lfx = getLocatorForXLinkByXLink(xl);
    return lfx != null ? lfx.getLocator() : null;
  }

  /**
   * Get the locator for the XLink.
   *
   * <p>Will return <code>null</code> if no locator can be found.
   *
   * @param xl The XLink.
   *
   * @return The locator for the XLink.
   */
  public static @Nullable LocatorForXLink getLocatorForXLinkByXLink(XLink xl) {
    // make sure the XLink is top-level:
    XLink threadRoot = XLinks.getThreadRoot(xl);

    // Locators are read from the thread root, so a reply resolves to the locator of the XLink it
    // belongs to.
    Iterator<LocatorForXLink> loci = threadRoot.getLocatorsForXLink();
    LocatorForXLink lfx = null;
    while (loci.hasNext()) {
      lfx = loci.next();
      final String role = lfx.getRole();
      // The first null or "xref-source" role wins; if none match, the last locator seen is
      // returned, and null only when there are none.
      if (role == null || role.startsWith("xref-source")) {
        break;
      }
    }
    return lfx;
  }

  /**
   * Get the locator for the specified URI and fragment id.
   *
   * <p>If no suitable locator is found, a new one is created. If a locator with a matching
   * but different fragment ID is found, an exception is thrown.</p>
   *
   * @param db   The content database.
   * @param uri  The URI.
   * @param frag The fragment id.
   *
   * @return The locator for the URI.
   *
   * @throws DatabaseException If the locator is not unique
   */
  public static Locator getLocatorByURIFragment(Database db, URI uri, String frag) throws DatabaseException {
    return getLocatorByURIFragment(db, uri, frag, null);
  }

  /**
   * Get the locator for the specified URI and fragment id.
   *
   * <p>If no suitable locator is found, a new one is created.
   *
   * @param db       The content database.
   * @param uri      The URI.
   * @param frag     The fragment id.
   * @param behavior The behavior of the locator fragment (if a new one is created).
   *
   * @return The locator for the URI.
   *
   * @throws DatabaseException If the locator is not unique
   */
  public static Locator getLocatorByURIFragment(Database db, URI uri, String frag, @Nullable String behavior) throws DatabaseException {
    if (frag == null)
      throw new DatabaseException("Locator fragment can not be null");
    // Normalise the case of the default fragment
    if ("default".equalsIgnoreCase(frag))
      frag = "default";

    Locator loc = null;

    // Matching locators must have exactly the same fragment
    for (Iterator<Locator> i = uri.getLocators(Predicates.predicateLocatorFragment(db, frag)); i.hasNext();) {
      Locator aloc = i.next();
      // The predicate may return near matches; one whose trimmed fragment differs is reported as a
      // clash instead of being reused.
      if (!aloc.getFragment().trim().equals(frag.trim()))
        throw new DatabaseException("Cannot create locator fragment '#"+frag+"' because '#"+aloc.getFragment()+"' already exists");
      // When several locators match exactly, the last one found is returned.
      loc = aloc;
    }



    // Create locator
    if (loc == null) {
      // The new locator is inserted before it is attached to the URI, and the inserted instance
      // replaces the one created.
      loc = Locator.create(db);
      loc.setFragment(frag);
      if (behavior != null)
        loc.setBehavior(behavior);
      loc = loc.insert(db);
      uri.addLocators(loc);
    }
    return loc;
  }
}
