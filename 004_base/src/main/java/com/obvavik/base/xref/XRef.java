package com.obvavik.base.xref;

import com.obvavik.base.FoundationException;
import com.obvavik.base.publication.ContentAdjustor;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.url.URLCreator;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;

/**
 * A structure to hold an xref or an image.
 *
 */
public class XRef {

  /**
   * The keyword for image xrefs.
   */
  private static final String IMAGE = "image";

  /**
   * The keyword for link xrefs.
   */
  private static final String LINK = "link";

  /**
   * The pattern to find if the title contains {fragment}, {document}, {filename} or {docid}.
   */
  private static final Pattern FRAGMENT_DOCUMENT_FILENAME_DOCID = Pattern.compile(".{0,500}?\\{(fragment|document|filename|docid)}.{0,500}");

  /**
   * The lookbehind makes a key match only at the start of the properties string or just after a
   * '|', and the value runs lazily up to the next '|'; "level=2|config=x|" gives level "2", and a
   * final entry with no closing '|' is not found.
   */
  private static final Pattern LEVEL_MATCHER = Pattern.compile("(?<=(^|\\|))level=(.*?)\\|");
  /**
   * Config is matched the same way: "config=x|" gives "x" only when the entry ends with '|'.
   */
  private static final Pattern CONFIG_MATCHER = Pattern.compile("(?<=(^|\\|))config=(.*?)\\|");

  /**
   * The regex used to match a valid URL fragment
   * <p>The first component of the pattern consists of unreserved, reserved and percent-encoded characters.
   */
  private static final Pattern URL_FRAGMENT = Pattern.compile("^(?:[a-zA-Z0-9-._~!$&'()*+,;=:/?@]|%[0-9A-Fa-f]{2})*$");

  /**
   * The ID of the xref or image, including imagezoom element, if any.
   */
  private @Nullable String id;

  /**
   * The URI object for the source document.
   */
  private final URI sourceURI;

  /**
   * The fragment in which the xref occurs in the source document.
   */
  private final @Nullable String sourceFragment;

  /**
   * The title of the source document containing the xref.
   *
   * <p>This is used for the urititle attribute of the reversexref element.
   */
  private final @Nullable String sourceUriTitle;

  /**
   * The enumeration for how the xref/image is marked up in the source document.
   */
  private final XRefType xrefType;

  /**
   * The title of the target specified at the source.
   *
   * <p>This is used element attribute title of the xref element.
   */
  private @Nullable String targetTitle;

  /**
   * The URI object for the target document.
   */
  private @Nullable URI targetUri;

  /**
   * The uriid of the target document as specified in the source.
   *
   * <p><b>Note</b>: This may be different from the uriid of the URI object for the target document.
   * It may also be that this field is null while the uriid of the URI object for the target document
   * is not null.
   */
  private @Nullable String targetUriid;

  /**
   * The docid of the target document as specified in the source.
   *
   * <p><b>Note</b>: This may be different from the uriid of the URI object for the target document.
   * It may also be that this field is not null while the uriid of the URI object for the target document
   * is null.
   */
  private @Nullable String targetDocid;

  /**
   * The href of the target document as specified in the source.
   */
  private @Nullable String targetHref;

  /**
   * The fragment of the target document.
   */
  private @Nullable String targetFragment;

  /**
   * Whether the target fragment specified could not be found in the target document.
   */
  private boolean targetFragmentMissing = false;

  /**
   * True if the RHS wants a reverse xref element, false if it will come from the local source.
   */
  private final boolean reverseLink;

  /**
   * The title of the source appearing in the RHS.
   */
  private final @Nullable String reverseTitle;

  /**
   * The LHS display configuration
   */
  private final @Nullable String config;

  /**
   * The LHS display level.
   */
  private final @Nullable String level;

  /**
   * The LHS display type.
   */
  private final @Nullable String display;

  /**
   * The target type, if explicitly stated.
   */
  private final String type;

  /**
   * The requested LHS reverse link type, if explicitly specified.
   */
  private final String reverseType;

  /**
   * The target labels, in order as they appear in the attribute.
   */
  private final String[] labels;

  /**
   * The content from the source document that this XRef encapsulates.
   */
  private @Nullable String content;

  /**
   * Whether the xref is to be added to the database, only valid for source XRefs.
   *
   * <p>If it has changed from previous.
   */
  private boolean isNew;

  /**
   * Whether the xref has been obviated (e.g. removed from the text), only valid for source XRefs.
   */
  private boolean isOld;

  /**
   * The XLink object from which this XRef is created (will be null for newly-created XRefs).
   */
  private @Nullable XLink xlink;

  /**
   * Whether on retrieving the target it has changed from previous.
   */
  private boolean wasModified = false;

  /**
   * Warning set if unable to retrieve the target.
   */
  private @Nullable String warning = null;

  /**
   * The list of special attributes for link or image, if any.
   *
   * <p>These are simply stored as strings in the form of {attributename}={attributevalue}.
   */
  private @Nullable List<String> imageOrLinkAttributes = null;

  /**
   * Create an XRef object from a source document and attributes.
   *
   * @param source      The URI object of the source document
   * @param fragment    The fragment in which the xref occurs
   * @param atts        The attributes from the xref element
   * @param type        The xref/image type
   * @param readId      Whether to read the ID attribute
   * @param ignoreURIID If true then ignore the URIID attribute
   */
  public XRef(URI source, String fragment, Attributes atts, String type, boolean readId, boolean ignoreURIID) {
    this.sourceURI = source;
    this.id = readId ? getAttributeValue("id", atts) : null;
    this.sourceFragment = fragment;
    this.sourceUriTitle = null;
    this.xrefType = XRefType.fromString(type);
    this.targetDocid = getAttributeValue("docid", atts);
    this.targetUriid = ignoreURIID ? null : getAttributeValue("uriid", atts);
    this.isNew = true;
    this.isOld = false;
    // Labels keep the order of the attribute, because equality compares the label arrays element
    // by element.
    this.labels = atts.getValue("labels") == null ? new String[0] : Strings.split(atts.getValue("labels"), ',');

    if (xrefType == XRefType.IMAGE) {
      this.targetHref = getAttributeValue("src", atts);
      if (targetHref != null)
        this.targetHref = targetHref.replaceAll("(^\\./)", "");
      // A "/uri/" src is dropped when uriids are ignored, because that path holds a uriid and
      // would bring it back in through the href lookup.
      if (ignoreURIID && targetHref != null && targetHref.startsWith(GlobalSettings.getSitePrefix() + "/uri/")) {
        // If ignoreURIID then pretend there is no href if it's a /uri/ one since we don't want that used
        // when looking for the target
        targetHref = null;
      }
      this.type = IMAGE;                              // default
      this.reverseLink = true;
      this.reverseTitle = null;
      this.reverseType = "none";                      // default
      // Images always use the "default" fragment, so the fragment check in retrieveTarget is
      // skipped for them.
      this.targetFragment = "default";
      this.imageOrLinkAttributes = new ArrayList<>();
      // Only width, height and alt are kept, stored as "name=value" and split again at the first
      // '=' when written out, so an '=' inside a value is kept.
      for (int i = 0; i < atts.getLength(); i++) {
        String name = atts.getLocalName(i);
        if ("width".equals(name) || "height".equals(name) || "alt".equals(name))
          this.imageOrLinkAttributes.add(name + "=" + atts.getValue(i));
      }
      this.targetTitle = null;
      this.display = null;
      this.level = null;
      this.config = null;

    } else if (xrefType == XRefType.LINK) {
      this.targetHref = getAttributeValue("href", atts, "");
      String hash = null;
      // href was given a default of "", so it is never null here; a leading "./" is stripped and
      // everything after the first '#' is split off as the fragment.
      this.targetHref = targetHref.replaceAll("(^\\./)", "");
      int hashIndex = targetHref.indexOf('#');
      if (hashIndex != -1) {
        hash = targetHref.substring(hashIndex + 1);
        targetHref = targetHref.substring(0, hashIndex);
      }
      this.type = LINK;                               // default
      this.reverseLink = true;
      this.reverseTitle = null;
      this.reverseType = "none";                      // default
      String targetFrag = getAttributeValue("frag", atts);
      // An explicit frag attribute takes priority over the '#' part of the href, and "default" in
      // any case is stored lowercase.
      if ("default".equalsIgnoreCase(targetFrag)) {
        this.targetFragment = "default";
      } else if (targetFrag != null && !targetFrag.isEmpty()) {
        this.targetFragment = targetFrag;
      } else if (hash != null && !hash.isEmpty()) {
        this.targetFragment = hash;
      } else {
        this.targetFragment = "default";
      }
      this.imageOrLinkAttributes = new ArrayList<>();
      for (int i = 0; i < atts.getLength(); i++) {
        String name = atts.getLocalName(i);
        // Only role is kept for links, in the same "name=value" form.
        if ("role".equals(name))
          this.imageOrLinkAttributes.add(name + "=" + atts.getValue(i));
      }
      this.targetTitle = null;
      this.display = null;
      this.level = null;
      this.config = null;

    } else {
      String targetFragment = getAttributeValue("frag", atts);
      if ("default".equalsIgnoreCase(targetFragment)) {
        this.targetFragment = "default";
      } else {
        this.targetFragment = targetFragment;
      }
      this.type = getAttributeValue("type", atts, "none");   // default
      // The reverse link is on unless the attribute is exactly "false".
      this.reverseLink = !"false".equals(atts.getValue("reverselink"));
      this.reverseTitle = getAttributeValue("reversetitle", atts);
      this.reverseType = getAttributeValue("reversetype", atts, "none");   // default
      this.targetTitle = getAttributeValue("title", atts);
      this.display = getAttributeValue("display", atts, "document");
      this.level = getAttributeValue("level", atts);
      this.targetHref = getAttributeValue("href", atts);
      this.config = getAttributeValue("config", atts);
      if (this.targetHref != null)
        this.targetHref = this.targetHref.replaceAll("(^\\./)", "");
    }
  }

  /**
   * Create an XRef object from a source document and attributes.
   *
   * @param source   The URI object of the source document
   * @param fragment The fragment in which the reversexref occurs
   * @param atts     The attributes from the xref element
   */
  public XRef(URI source, String fragment, Attributes atts) {
    this.sourceURI = source;
    this.id = getAttributeValue("id", atts);
    // In a reversexref the fragment of the element is the target side, and frag names the fragment
    // in the source.
    this.targetFragment = fragment;
    this.xrefType = XRefType.REVERSEXREF;
    this.sourceFragment = getAttributeValue("frag", atts);
    this.sourceUriTitle = getAttributeValue("urititle", atts);
    this.reverseLink = true;
    this.display = getAttributeValue("forwarddisplay", atts, "document");  // default: document
    this.reverseType = getAttributeValue("type", atts, "none");  // default
    this.reverseTitle = getAttributeValue("title", atts);
    this.type = getAttributeValue("forwardtype", atts, "none");  // default;
    this.targetTitle = getAttributeValue("forwardtitle", atts);
    this.labels = atts.getValue("labels") == null ? new String[0] : Strings.split(atts.getValue("labels"), ',');
    this.level = getAttributeValue("level", atts);
    this.config = getAttributeValue("config", atts);
    this.isNew = true;
    this.isOld = false;
  }

  /**
   * Create a copy of another XRef.
   * @param xref The other XRef
   */
  public XRef(XRef xref) {
    this.sourceURI = xref.sourceURI;
    this.sourceFragment = xref.sourceFragment;
    this.sourceUriTitle = xref.sourceUriTitle;
    this.xrefType = xref.xrefType;
    this.targetTitle = xref.targetTitle;
    this.targetFragment = xref.targetFragment;
    this.reverseLink = xref.reverseLink;
    this.display = xref.display;
    this.type = xref.type;
    this.reverseType = xref.reverseType;
    this.reverseTitle = xref.reverseTitle;
    // The labels array and attribute list are shared with the original, not copied.
    this.labels = xref.labels;
    this.targetDocid = xref.targetDocid;
    this.targetHref = xref.targetHref;
    this.level = xref.level;
    this.targetUriid = xref.targetUriid;
    this.isNew = xref.isNew;
    this.isOld = xref.isOld;
    this.content = xref.content;
    this.targetUri = xref.targetUri;
    this.wasModified = xref.wasModified;
    this.xlink = xref.xlink;
    this.imageOrLinkAttributes = xref.imageOrLinkAttributes;
    this.config = xref.config;
    this.warning = xref.warning;
  }

  /**
   * Creates an XRef object from an XLink object.
   *
   * @param xl the XLink from which to create this XRef.
   */
  public XRef(XLink xl) {
    URI target = null;
    URI source = null;
    String sourceFrag = null;
    String targetFrag = null;
    String thetype = null;
    String title = null;
    String revTitle = null;
    Iterator<LocatorForXLink> lfxs = xl.getLocatorsForXLink();
    boolean reverseXRef = false;
    while (lfxs.hasNext()) {
      LocatorForXLink lfx = lfxs.next();
      String lfxRole = lfx.getRole();
      if (lfxRole == null)
        continue;
      Locator loc = lfx.getLocator();
      // A role starting with "xref-source" marks the source locator; every other role is taken as
      // the target, so if there are several targets the last one wins.
      if (lfxRole.startsWith("xref-source")) {
        source = loc.getURI();
        sourceFrag = loc.getFragment();
        thetype = lfx.getLabel();
        revTitle = lfx.getTitle();
        // The reverse link is wanted only when the source role ends with "-link".
        reverseXRef = lfxRole.endsWith("-link");
      } else {
        target = loc.getURI();
        targetFrag = loc.getFragment();
        title = lfx.getTitle();
      }
    }
    String contentRole = xl.getContentRole();
    this.sourceFragment = sourceFrag;
    this.sourceUriTitle = null;
    this.targetUri = target;
    // Empty title and fragment strings from the database become null, so that they compare equal
    // to xrefs parsed from attributes that were left out.
    this.targetTitle = "".equals(title) ? null : title;
    this.targetFragment = "".equals(targetFrag) ? null : targetFrag;
    this.reverseLink = reverseXRef;
    // The content role carries a 5-character prefix before the display name; a role of 5
    // characters or fewer gives no display.
    this.display = contentRole == null || contentRole.length() <= 5 ? null : contentRole.substring(5);
    this.type = thetype == null ? "none" : thetype;
    this.reverseType = "none";   // default
    this.isNew = false;
    this.isOld = false;
    this.reverseTitle = revTitle;
    this.labels = Labels.getLabels(xl);
    // imageOrLinkAttributes is only created for image and link types; for other types it stays
    // null, and the output loops over it run only for those two types.
    if (IMAGE.equals(thetype)) {
      this.xrefType = XRefType.IMAGE;
      this.imageOrLinkAttributes = new ArrayList<>();
    } else if (LINK.equals(thetype)) {
      this.xrefType = XRefType.LINK;
      this.imageOrLinkAttributes = new ArrayList<>();
    } else {
      this.xrefType = XRefType.UNKNOWN;
    }
    this.content = null;
    this.sourceURI = source;
    this.level = getLevelFromXlink(xl);
    this.config = getConfigFromXlink(xl);
    this.xlink = xl;
  }

  /**
   * Utility method to get attribute with whitespace normalization.
   * @param name The name of the attribute
   * @param atts The attributes to search
   * @return The value, or null if the attribute is not found or has empty value.
   */
  private static @Nullable String getAttributeValue(String name, Attributes atts) {
    String v = atts.getValue(name);
    // Empty attribute values are treated as absent; tabs, CR and LF become spaces, one space each,
    // with no collapsing.
    return v == null || v.isEmpty() ? null : normalizeWhitespace(v);
  }

  /**
   * Utility method to get attribute with whitespace normalization.
   * @param name The name of the attribute
   * @param atts The attributes to search
   * @param def the default value to return if the attribute is not there or is empty
   * @return The value, or the default if the attribute is not found or has empty value.
   */
  private static String getAttributeValue(String name, Attributes atts, String def) {
    String v = atts.getValue(name);
    return v == null || v.isEmpty() ? def : normalizeWhitespace(v);
  }

  /**
   * Normalize whitespace in a string for creation in a Database.
   *
   * @param s The string to be normalized
   *
   * @return The normalized string
   */
  private static String normalizeWhitespace(String s) {
    return s.replaceAll("[\t\n\r]", " ");
  }

  /**
   * Sets the content from the source document for this XRef.
   * @param cont The content
   */
  public void setContent(String cont) {
    this.content = cont;
  }

  /**
   * Get the URI object of the target document, unless the fragment of the target does not exist, in which case return null.
   *
   * @return The URI object of the target document, or null if the target document does not exist
   * or the fragment specified in the xref does not exist.
   */
  public @Nullable URI getTargetURI() {
    // Hides the target while its fragment is missing, so callers treat the xref as unresolved.
    return targetFragmentMissing ? null : targetUri;
  }

  /**
   * Get the URIID of the target document as specified in the source.
   *
   * @return The URIID of the target document as specified in the source
   */
  public @Nullable String getTargetURIId() {
    return targetUriid;
  }

  /**
   * Get the URI of the source document.
   * @return the URI of the source document
   */
  public URI getSourceURI() {
    return sourceURI;
  }

  /**
   * Set the targetUri field by retrieving the target URI of this XRef from the database.
   * <p>If the {@link #targetUri} is already not {@code null}, the lookups are skipped.
   * <p>Otherwise, tries to retrieve the document referenced by the xref by either href or docid,
   * then if that fails it tries using the uriid.
   * <p>Note: the uriid specified is not updated here, the caller should use {@link #getTargetURI} to retrieve
   * that value when writing out to psml.
   *
   * @param db The database to use if necessary to retrieve the target URI
   * @param scheme The scheme of the host that the source document belongs to
   * @param host The host that the source document belongs to
   * @param port The port of the host that the source document belongs to
   * @param basePath the base path that should be used to find the target if using a relative path
   * @param urlCreator the URLCreator to use to retrive external URLs in the database
   */
  public void retrieveTarget(Database db, String scheme, String host, Integer port, String basePath, URLCreator urlCreator) {
    // The steps run in a fixed order, href then docid then uriid, and each runs only while
    // targetUri is still null; if targetUri was set before the call, none of them runs and only
    // the fragment is checked.
    warning = null;
    boolean searched = false;
    String hrefFailed = null;
    String docidFailed = null;
    String uriidFailed = null;
    String fragmentFailed = null;
    boolean hrefSuccess = false;
    boolean docidSuccess = false;
    boolean uriidSuccess = false;

    // first try HREF
    if (targetUri == null) {
      try {
        searched = retrieveTargetWithHRef(db, scheme, host, port, basePath, urlCreator);
        hrefSuccess = (targetUri != null);
      } catch (FoundationException ex) {
        hrefFailed = ex.getMessage();
        searched = true;
      }
    }

    // then try DOCID
    if (targetUri == null) {
      try {
        // searched is put on the right of the OR so the lookup always runs, even when an earlier
        // step already counts as a search.
        searched = retrieveTargetWithDocID(db, host) || searched;
        docidSuccess = (targetUri != null);
      } catch (FoundationException ex) {
        docidFailed = ex.getMessage();
        searched = true;
      }
    }

    // then try URIID
    if (targetUri == null) {
      try {
        searched = retrieveTargetWithURIID(db) || searched;
        uriidSuccess = (targetUri != null);
      } catch (FoundationException ex) {
        uriidFailed = ex.getMessage();
        searched = true;
      }
    }

    // Link fragments are never looked up in the target, because the target of a link is an
    // external URL; only their length (250 at most) and characters are checked, and a bad fragment
    // also clears targetUri so the link stays unresolved.
    if (xrefType == XRefType.LINK && targetFragment != null) {
      // URL fragments are only checked for length and syntax
      if (targetFragment.length() > 250) {
        fragmentFailed = "URL fragment too long: '#" + targetFragment + "'";
        targetUri = null;
      } else if (!URL_FRAGMENT.matcher(targetFragment).matches()) {
        fragmentFailed = "URL fragment invalid: '#" + targetFragment + "'";
        targetUri = null;
      }
    } else if (!retrieveTargetFragment(db)) {
      fragmentFailed = "Failed to find xref fragment: '" + targetFragment + "'";
      targetFragmentMissing = true;
    }

    // set warning if necessary
    if (!searched) {    // no document field specified at all
      String pathAtt = (xrefType == XRefType.LINK ? "href" :
          xrefType == XRefType.IMAGE ? "docid, src" :
              "docid, href");
      warning = "Failed to retrieve document, one of " + pathAtt + " or uriid must be specified";
      if (sourceURI != null)
        warning += " (URIID " + sourceURI.getId() + ")";
    } else if ((xrefType != XRefType.LINK || targetHref == null || !targetHref.startsWith("mailto:")) && (hrefFailed != null || uriidFailed != null || docidFailed != null)) {
      warning = "Failed to retrieve ";
      warning += xrefType == XRefType.LINK ? "URL" : xrefType == XRefType.IMAGE ? "image" : "document";
      warning += " with ";
      boolean comma = false;
      // Failure messages are joined as "href, docid and uriid"; with only href and uriid failing,
      // this reads "X and Z".
      if (hrefFailed != null) {
        warning += hrefFailed;
        comma = true;
      }
      if (docidFailed != null) {
        if (comma)
          warning += ", ";
        warning += docidFailed;
        comma = true;
      }
      if (uriidFailed != null) {
        if (comma)
          warning += " and ";
        warning += uriidFailed;
      }
      // A success after an earlier failure is still reported, so the warning shows which attribute
      // actually found the target.
      if (hrefSuccess)
        warning += " but succeeded using path " + targetHref;
      if (docidSuccess)
        warning += " but succeeded using docid " + targetDocid;
      if (uriidSuccess)
        warning += " but succeeded using uriid " + targetUriid;
      if (sourceURI != null)
        warning += " (URIID " + sourceURI.getId() + ")";
    }
    // A fragment failure is appended to any retrieval warning, or becomes the whole warning when
    // retrieval worked.
    if (fragmentFailed != null) {
      if (warning == null)
        warning = "";
      else
        warning += ", ";
      warning += fragmentFailed;
    }
  }

  /**
   * Attempt to retrieve the target for this XRef using the docid.
   *
   * @param db   The database from which to retrieve the target
   * @param host The host of the current document
   *
   * @return true if retrieval has been attempted and was successful, false if there is no docid
   *
   * @throws FoundationException If the target document specified by docid can not be found.
   */
  private boolean retrieveTargetWithDocID(Database db, String host) throws FoundationException {
    if (targetDocid == null)
      return false;
    try {
      targetUri = DatabaseQuery.getUriByHostDocumentID(db, host, targetDocid);
    } catch (QueryFailedException ex) {
      throw new FoundationException("ID '" + targetDocid + "': " + ex.getMessage(), null);
    }
    if (targetUri == null) {
      throw new FoundationException("ID '" + targetDocid + "'");
    }
    checkForImage("ID '" + targetDocid + "'");
    // This is the same modified test as for href; the uriid lookup does not set it, because there
    // the uriid is the value the lookup used.
    wasModified = (targetUriid == null || !targetUriid.equals(String.valueOf(targetUri.getId())));
    return true;
  }

  /**
   * Attempt to retrieve the target for this XRef using the uriid.
   *
   * @param db The database to use to retrieve the target uri
   *
   * @return true if retrieval has been attempted and was successful, false otherwise
   *
   * @throws FoundationException if the target can not be found
   */
  public boolean retrieveTargetWithURIID(Database db) throws FoundationException {
    if (targetUriid == null)
      return false;
    try {
      // A uriid that is not a number is reported the same way as a failed query.
      targetUri = DatabaseQuery.getURIById(db, Long.parseLong(targetUriid));
    } catch (QueryFailedException | NumberFormatException ex) {
      throw new FoundationException("URIID '" + targetUriid + "': " + ex.getMessage());
    }
    if (targetUri == null) {
      throw new FoundationException("URIID '" + targetUriid + "'");
    }
    checkForImage("URIID '" + targetUriid + "'");
    // The URL check applies only to uriid lookups, because the href path already checks for an
    // external target and docids never name URLs.
    checkForURL("URIID '" + targetUriid + "'");
    return true;
  }

  /**
   * Retrieve the target for this XRef using the href.
   */
  private boolean retrieveTargetWithHRef(Database db, String scheme, String host, Integer port, String basePath, URLCreator urlCreator) throws FoundationException {
    if (targetHref == null)
      return false;
    String siteprefix = GlobalSettings.getSitePrefix();
    // A bare "#" points to the source document itself, while "#name" with no path is rejected
    // because it does not name a document.
    if ("#".equals(targetHref)) {
      targetUri = sourceURI;
    } else if (targetHref.startsWith("#")) {
      throw new FoundationException("relative path '" + targetHref + "'");
    } else if (xrefType == XRefType.IMAGE && targetHref.startsWith(siteprefix + "/uri/")) {
      String uriid = targetHref.substring(siteprefix.length() + 5);
      // The test is > 0, not >= 0, so a dot in the first position is not cut off and the following
      // parse fails.
      if (uriid.indexOf('.') > 0)
        uriid = uriid.substring(0, uriid.indexOf('.'));
      try {
        targetUri = DatabaseQuery.getURIById(db, Long.parseLong(uriid));
      } catch (NumberFormatException ex) {
        throw new FoundationException("image path '" + targetHref + "': is not supported");
      } catch (QueryFailedException ex) {
        throw new FoundationException("image path '" + targetHref + "': " + ex.getMessage());
      }
      if (targetUri == null) {
        throw new FoundationException("image path '" + targetHref + "'", null);
      }
      checkForImage("full path '" + targetHref + "'");
    } else {
      if (xrefType == XRefType.LINK) {
        URL url;
        try {
          url = RuleUtils.urlEncodeNormalize(targetHref);
          targetUri = URIRule.getURIByURL(db, url);
        } catch (DatabaseException | MalformedURLException e) {
          throw new FoundationException("URL '" + targetHref + "': " + e.getMessage());
        }
        if (targetUri == null) {
          // Without a URLCreator an unknown URL is an error; with one, a new external URL record
          // is created, but only when the path is 1000 characters or fewer.
          if (urlCreator == null) {
            // Must be a URL
            throw new FoundationException("URL '" + targetHref + "'");
          } else {
            // Add the URL
            if (URIRule.isExternal(url, db)) {
              if (url.getPath().length() > 1000)
                throw new FoundationException("URL path too long '" + targetHref + "'");
              else {
                targetUri = urlCreator.create(targetHref, db, true);
              }
            } else {
              throw new FoundationException("URL '" + targetHref + "': the target is not an external URL");
            }
          }
        } else {
          // A URL that matches a stored URI still has to be external, so a link cannot point to an
          // internal document.
          if (!URIs.isExternal(targetUri)) {
            throw new FoundationException("URL '" + targetHref + "': the target is not an external URL");
          }
        }
      } else if (targetHref.startsWith("http://") || targetHref.startsWith("https://")) {
        // Not a link but contains a URL
        try {
          targetUri = URIRule.getURIByURL(db, RuleUtils.urlEncodeNormalize(targetHref));
        } catch (DatabaseException | MalformedURLException e) {
          throw new FoundationException("URL '" + targetHref + "': " + e.getMessage());
        }
        if (targetUri == null) {
          throw new FoundationException("URL '" + targetHref + "'");
        }
        checkForImage("URL '" + targetHref + "'");
      } else {
        // Not a URL, internal document path
        if (RuleUtils.containsInvalidURLChars(targetHref)) {
          throw new FoundationException("path '" + targetHref + "': path must be URL encoded");
        }
        if (targetHref.startsWith("/")) {
          // Contains entire path
          try {
            targetUri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, targetHref);
          } catch (QueryFailedException ex) {
            throw new FoundationException("full path '" + targetHref + "': " + ex.getMessage());
          }
          if (targetUri == null) {
            throw new FoundationException("full path '" + targetHref + "'", null);
          }
          checkForImage("full path '" + targetHref + "'");
        } else {
          // relative path
          try {
            targetUri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, computeURIFullPath(basePath, targetHref));
          } catch (DatabaseException ex) {
            throw new FoundationException("relative path '" + targetHref + "': " + ex.getMessage());
          }
          if (targetUri == null) {
            throw new FoundationException("relative path '" + targetHref + "'");
          }
          checkForImage("relative path '" + targetHref + "'");
        }
      }
    }
    // The target counts as modified when the uriid written in the source is missing or differs
    // from the resolved one, so the caller knows the stored uriid needs updating.
    wasModified = (targetUriid == null || !targetUriid.equals(String.valueOf(targetUri.getId())));
    return true;
  }

  /**
   * Sets {@link #targetFragment} for default fragment and if the fragment matches.
   *
   * @param db The database to use if necessary to retrieve the target URI
   */
  private boolean retrieveTargetFragment(Database db) {
    // A "default" fragment, a null fragment or an unresolved target always passes; the target also
    // passes when it has no default group or no fragment list, because there is nothing to check
    // against.
    if (targetUri != null && targetFragment != null && !"default".equals(targetFragment)) {
      Group group = URIRule.getDefaultGroupForURI(targetUri);
      if (group == null)
        return true;
      List<String> frags = URIRule.loadFragments(targetUri, group, true, db);
      if (frags == null)
        return true;
      boolean found = false;
      if (frags != null) {
        for (String frag : frags) {
          // The match ignores case, and the stored spelling replaces the requested one, so output
          // uses the fragment id exactly as it exists in the target.
          if (frag.equalsIgnoreCase(targetFragment)) {
            targetFragment = frag;
            found = true;
            break;
          }
        }
      }
      return found;
    }
    return true;
  }

  /**
   * Check that we have an image if that's the type specified.
   *
   * @param prefix The message prefix explaining why this is being done, e.g. URIID 'xxx'.
   * @throws FoundationException if we did not find an image where one was expected.
   */
  private void checkForImage(String prefix) throws FoundationException {
    // This only applies to images; a target whose media type does not start with "image/" is
    // cleared before the exception so that no wrong target stays set.
    if (targetUri == null || xrefType != XRefType.IMAGE)
      return;
    if (targetUri.getType() != null && targetUri.getType().startsWith("image/"))
      return;
    targetUri = null;
    throw new FoundationException(prefix + ": the target is not an image");
  }

  /**
   * Check that we have a URL if that's the type specified.
   *
   * @param prefix The message prefix explaining why this is being done, e.g. URIID 'xxx'.
   * @throws FoundationException if we did not find an external URL where one was expected.
   */
  private void checkForURL(String prefix) throws FoundationException {
    if (targetUri == null || xrefType != XRefType.LINK)
      return;
    if (URIs.isExternal(targetUri))
      return;
    // The target is cleared before throwing, so a non-external match cannot remain as a resolved
    // link.
    targetUri = null;
    throw new FoundationException(prefix + ": the target is not an external URL");
  }

  /**
   * Return the warning associated with a failed attempt to retrieve the target.
   * @return The warning, if any, null otherwise
   */
  public @Nullable String getWarning() {
    return warning;
  }

  /**
   * Get the fragment in which the xref (or image) occurs in the source document.
   *
   * @return The fragment in which the xref or image occurs in the source document.
   */
  public @Nullable String getSourceFragment() {
    return sourceFragment;
  }

  /**
   * Check whether on retrieving the target it was found that it has changed from previous.
   *
   * @return true if the target has changed, false if not
   */
  public boolean wasModified() {
    return wasModified;
  }

  /**
   * Set whether this xref is to be added to the database.
   * Should be set to true only for new xrefs that have changed from an equivalent previous xref.
   *
   * @param add True if this xref is to be added to the database
   */
  public void setAdd(boolean add) {
    this.isNew = add;
  }

  /**
   * Get whether this xref is to be added to the database.
   * Should be set to true only for new xrefs that have changed from an equivalent previous xref.
   *
   * @return The flag indicating if this xref is to be added to the database
   */
  public boolean getAdd() {
    return isNew;
  }

  /**
   * Set whether this xref is to be removed from the database.
   * Should be set to true only for old xrefs that no longer appear in the new version of the source document.
   *
   * @param del True if this xref is to be removed from the database
   */
  public void setDel(boolean del) {
    this.isOld = del;
  }

  /**
   * Get whether this xref is to be removed from the database.
   * Should be set to true only for old xrefs that no longer appear in the new version of the source document.
   *
   * @return true if this xref is to be removed from the database.
   */
  public boolean getDel() {
    return isOld;
  }

  /**
   * Used to set the xref_id of the XRef object when writing to the database.
   * @param xl The Xlink object corresponding to this XRef and which encodes the xlink_id.
   */
  public void setXLink(XLink xl) {
    this.xlink = xl;
  }

  public void setTargetUri(@Nullable URI turi) {
    this.targetUri = turi;
  }

  public @Nullable XLink getXLink() {
    return xlink;
  }

  /**
   * Get the xref/image type.
   * @return The xref/image type.
   */
  public String getType() { return type; }

  /**
   * Get whether this is an image.
   * @return true if it is an image, false otherwise
   */
  public boolean isImage() {
    return xrefType == XRefType.IMAGE;
  }

  /**
   * Get whether this is a link.
   * @return true if it is a link, false otherwise
   */
  public boolean isLink() {
    return xrefType == XRefType.LINK;
  }

  /**
   * Get whether this is an alternate.
   * @return true if it is an alternate, false otherwise
   */
  public boolean isAlternate() {
    return "alternate".equals(type);
  }

  /**
   * Get the reverse xref type requested by the source document.
   * @return The reverse xref type requested by the source document
   */
  public String getReverseType() {
    return reverseType;
  }

  /**
   * Get the LHS display type.
   * @return The LHS display type.
   */
  public @Nullable String getDisplay() {
    return this.display;
  }

  /**
   * Get whether the target wants a reverse link.
   * @return true if the target wants a reverse link, false otherwise
   */
  public boolean getReverseLink() {
    return reverseLink;
  }

  /**
   * Get the reverse xref title, the title appearing in the RHS of another document that appears in this source document's RHS.
   *
   * @return The reverse xref title, if any
   */
  public @Nullable String getReverseTitle() {
    return reverseTitle;
  }

  /**
   * Get the level in which this xref comes from.
   * Will be null for calculated reverse XRefs.
   * @return The level
   */
  public @Nullable String getLevel() {
    return level;
  }

  /**
   * Get the config in which this xref comes from.
   * Will be null for calculated reverse XRefs.
   * @return The config
   */
  public @Nullable String getConfig() {
    return config;
  }

  /**
   * Get the target fragment ID
   * @return The target fragment ID, or null if no target fragment ID
   */
  public @Nullable String getTargetFragment() {
    return targetFragment;
  }

  /**
   * Get the target href attribute value, if any, or null if no href attribute.
   * For an xref, this is the path of the document specified in the xref.
   *
   * @return The href of the target as specified in the source document, or null if no href was specified in the source.
   */
  public @Nullable String getTargetHref() {
    return targetHref;
  }

  /**
   * Get the title.
   * @return The title, or null if there isn't a title
   */
  public @Nullable String getTitle() {
    return targetTitle;
  }

  /**
   * Set the title.
   * Sets to null if title is empty.
   * @param title The title.
   */
  public void setTitle(String title) {
    // An empty title is stored as null, to match how a title attribute that was left out is read.
    this.targetTitle = title.isEmpty() ? null : title;
  }

  /**
   * Get the URIID for the target.
   * @return The URIID for the target, or null if the target fragment is missing or if there is no target uri
   */
  public @Nullable Long getUriid() {
    return targetUri == null || targetFragmentMissing ? null : targetUri.getId();
  }

  /**
   * Get the labels, or an empty array if no labels attribute.
   * @return The labels, or an empty array if no labels attribute
   */
  public String[] getLabels() {
    return labels;
  }

  @Override
  @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
  public boolean equals(Object x) {
    // Equality ignores sourceURI, id, targetHref, targetDocid and content, so two xrefs at
    // different places in a source count as the same if their target, display and options agree;
    // hashCode uses only fields compared here, and leaves out the uriid and labels that equals
    // does compare.
    if (!(x instanceof XRef xr))
      return false;
    if (xr.getTargetFragment() != null && targetFragment != null) {
      if (!xr.getTargetFragment().trim().equals(targetFragment.trim()))
        return false;
    } else if (xr.getTargetFragment() != null || targetFragment != null) {
      return false;
    }
    if (xr.getDisplay() != null && display != null) {
      if (!xr.getDisplay().equals(display))
        return false;
    } else if (xr.getDisplay() != null || display != null) {
      return false;
    }
    // Target identity is compared through getUriid(), which is null whenever the fragment is
    // missing, so an xref to a missing fragment equals another unresolved xref rather than one to
    // the resolved document.
    if (xr.getUriid() != null && getUriid() != null) {
      if (!xr.getUriid().equals(getUriid()))
        return false;
    } else if (xr.getUriid() != null || getUriid() != null) {
      return false;
    }
    // The title takes part in equality only when display is not "document", because in that mode
    // the shown text comes from the target document and the title has no effect on it.
    if (!"document".equals(display)) {
      if (xr.getTitle() != null && targetTitle != null) {
        if (!xr.getTitle().equals(targetTitle))
          return false;
      } else if (xr.getTitle() != null || targetTitle != null) {
        return false;
      }
    }
    // Type names are compared case-insensitively, and "Include" and "Replace" are treated as equal
    // to "embed" or "none", while "Transclude" and "Embed" are equal to "none"; these pairings are
    // spelled with exact case, so "include" only matches through the case-insensitive test.
    if (xr.getType() != null && type != null) {
      if (!xr.getType().equalsIgnoreCase(type)) {
        if (!("Include".equals(type) && ("embed".equals(xr.getType()) || "none".equals(xr.getType())))) {
          if (!("Include".equals(xr.getType()) && ("embed".equals(type) || "none".equals(type)))) {
            if (!("Replace".equals(type) && ("embed".equals(xr.getType()) || "none".equals(xr.getType())))) {
              if (!("Replace".equals(xr.getType()) && ("embed".equals(type) || "none".equals(type)))) {
                if (!(("Transclude".equals(type) || "Embed".equals(type)) && "none".equals(xr.getType()))) {
                  if (!(("Transclude".equals(xr.getType()) || "Embed".equals(xr.getType())) && "none".equals(type))) {
                    return false;
                  }
                }
              }
            }
          }
        }
      }
    } else if (xr.getType() != null || type != null) {
      return false;
    }
    // Reverse title and reverse type are compared only when this side wants a reverse link, so
    // equality is not symmetric when only one side has reverseLink set; the later reverseLink
    // comparison makes the result false in that case anyway.
    if (this.reverseLink) {
      if (!Objects.equals(xr.getReverseTitle(), this.reverseTitle))
        return false;
      if (xr.getReverseType() != null && reverseType != null) {
        if (!xr.getReverseType().equalsIgnoreCase(reverseType))
          return false;
      } else if (xr.getReverseType() != null || reverseType != null) {
        return false;
      }
    }
    if (xr.getLabels() != null && labels != null) {
      if (!Arrays.equals(xr.getLabels(), labels))
        return false;
    } else if (xr.getLabels() != null || labels != null) {
      return false;
    }
    if (xr.getLevel() != null && level != null) {
      if (!level.equals(xr.getLevel()))
        return false;
    } else if (xr.getLevel() != null || level != null) {
      return false;
    }
    if (xr.config != null && config != null) {
      if (!xr.config.equals(config))
        return false;
    } else if (xr.config != null || config != null) {
      return false;
    }
    if (this.reverseLink != xr.getReverseLink())
      return false;
    // The add flag takes part in equality, so a new xref never equals one loaded from the database
    // (which starts with add false) until setAdd changes it.
    return xr.getAdd() == this.isNew;
  }

  @Override
  public String toString() {
    return xrefType + " xref with target_title = " + targetTitle + " target_uriid = " + targetUriid +
        " target_loc_frag = " + targetFragment + " target_docid = " + targetDocid +
        " target_href = " + targetHref + " target_reverselink = " + reverseLink + " reverse_title = " + reverseTitle +
        " target_display = " + display + " target_type = " + type + " level = " + level + " labels = " + Arrays.toString(labels) + " labels.length = " + labels.length + " reverse_target_type = " + reverseType + " target_add = " + isNew + " target_del = " + isOld;
  }

  @Override
  @SuppressWarnings("MagicNumber")
  public int hashCode() {
    return (display != null ? display.hashCode() * 11 : 0) +
        (targetFragment != null ? targetFragment.trim().hashCode() * 13 : 0) +
        (targetTitle != null && !"document".equals(display) ? targetTitle.hashCode() * 7 : 0) +
        (reverseLink ? 5 : 0) +
        (reverseLink && reverseType != null ? reverseType.toLowerCase(Locale.ROOT).hashCode() * 29 : 0) +
        (type != null ? typeHashKey(type).hashCode() * 3 : 0) +
        (level != null ? level.hashCode() * 17 : 0) +
        (reverseLink && reverseTitle != null ? reverseTitle.hashCode() * 23 : 0) +
        (config != null ? config.hashCode() * 31 : 0);
  }

  /**
   * Key for the type in hashCode, grouping the types that equals treats as equivalent.
   */
  private static String typeHashKey(String t) {
    String lower = t.toLowerCase(Locale.ROOT);
    return Arrays.asList("include", "replace", "transclude", "embed", "none").contains(lower) ? "none" : lower;
  }

  /**
   * Write this XRef as a reversexref element in the XML representation of a document.
   *
   * <p>Write an initial reversexref tag that is terminated by a closing tag.
   *
   * <p>The reverse xref element has the following attributes:
   * <ul><li>the uriid of the source doc</li>
   * <li>the title of the source doc</li>
   * <li>the href of the source doc</li>
   * <li>the labels of the source doc</li>
   * <li>the docid of the source doc</li>
   * <li>the fragment id in the source doc</li>
   * <li>the title as specified in this XRef (the forwardtitle attribute in the reversexref element)</li>
   * <li>the forward xref display as specified in this XRef (the forwarddisplay attribute in the reversexref element)</li>
   * <li>the labels (for the reversexref) specified in this XRef</li>
   * <li>the reverse xref type specified in this XRef, or none (the type attribute)</li>
   * <li>the forward xref type specified in this XRef, or none (the forwardtype attribute)</li>
   * <li>the fragment id of the target (the forwardfrag attribute)</li>
   * <li>the id of the xref</li></ul>
   *
   * <p>Nothing is written if no reverse link is wanted.
   *
   * @param xml The XML output.
   *
   * @throws IOException If thrown writing the XML output.
   */
  public void reverseXRefToPSML(XMLWriter xml) throws IOException {
    reverseXRefToPSML(xml, true);
  }

  /**
   * Write this XRef as a reversexref element in the XML representation of the document.
   *
   * <p>Write an initial reversexref tag that may be terminated by a closing tag.
   *
   * <p>The reverse xref element has the following attributes:
   * <ul><li>the uriid of the source doc</li>
   * <li>the title of the source doc</li>
   * <li>the href of the source doc</li>
   * <li>the labels of the source doc</li>
   * <li>the docid of the source doc</li>
   * <li>the fragment id in the source doc</li>
   * <li>the title as specified in this XRef (the forwardtitle attribute in the reversexref element)</li>
   * <li>the forward xref display as specified in this XRef (the forwarddisplay attribute in the reversexref element)</li>
   * <li>the labels (for the reversexref) specified in this XRef</li>
   * <li>the reverse xref type specified in this XRef, or none (the type attribute)</li>
   * <li>the forward xref type specified in this XRef, or none (the forwardtype attribute)</li>
   * <li>the fragment id of the target (the forwardfrag attribute)</li>
   * <li>the id of the xref</li></ul>
   *
   * <p>Nothing is written if no reverse link is wanted.
   *
   * @param xml The XML output.
   * @param close Whether to close the reversexref element.
   *
   * @throws IOException If thrown writing the XML output.
   */
  public void reverseXRefToPSML(XMLWriter xml, boolean close) throws IOException {
    // When no reverse link is wanted nothing is written at all, not even an open tag, so a caller
    // that passes close=false must not close it.
    if (!reverseLink)
      return;
    xml.openElement("reversexref");
    if (sourceURI != null) {
      xml.attribute("uriid", String.valueOf(sourceURI.getId()));
      boolean external = URIs.isExternal(sourceURI);
      if (external) {
        xml.attribute("external", "true");
        xml.attribute("href", URIs.getURIString(sourceURI));
      } else {
        xml.attribute("href", sourceURI.getPath());
      }
      xml.attribute("frag", sourceFragment);
      String docTitle = sourceUriTitle != null ? sourceUriTitle : sourceURI.getDisplayTitle();
      String docLabels = sourceURI.getLabels();
      xml.attribute("urititle", docTitle);
      if (docLabels != null)
        xml.attribute("urilabels", docLabels);
      if (sourceURI.getDocID() != null) {
        xml.attribute("docid", sourceURI.getDocID());
      }
      if (sourceURI.getType() != null) {
        xml.attribute("mediatype", sourceURI.getType());
      }
      String doctype = URIRule.getStyleConfig(sourceURI);
      if (!Strings.isEmpty(doctype))
        xml.attribute(external ? "urltype" : "documenttype", doctype);
      if (URIRule.isArchived(sourceURI))
        xml.attribute("archived", "true");
    }

    // The database xlink id takes priority over the id read from the source attribute.
    if (xlink != null) {
      xml.attribute("id", String.valueOf(xlink.getId()));
    } else if (id != null) {
      xml.attribute("id", id);
    }
    xml.attribute("title", reverseTitle);
    if (config != null)
      xml.attribute("config", config);
    xml.attribute("type", normaliseTypeForPSML(reverseType));
    xml.attribute("forwardtype", normaliseTypeForPSML(type));
    if (!Strings.isEmpty(targetTitle))
      xml.attribute("forwardtitle", targetTitle);
    if (display != null)
      xml.attribute("forwarddisplay", display);
    xml.attribute("forwardfrag", targetFragment);
    if (level != null)
      xml.attribute("level", level);
    if (labels != null && labels.length > 0)
      xml.attribute("labels", String.join(",", labels));
    if (close)
      xml.closeElement();
  }

  /**
   * Ensure that the type is recognized by the CMS.
   *
   * <p>If the type is not recognized, then it is set to "embed" as a default.
   * @param type The type for the xref in the document
   * @return A normalized xref type.
   */
  private static String normaliseTypeForPSML(@Nullable String type) {
    // Output types are lowercased, and any value outside the known set becomes "embed"; null or
    // empty becomes "none".
    if (type == null || type.isEmpty())
      return "none";
    String newtype = type.toLowerCase();
    if (!"none".equals(newtype) && !"image".equals(newtype) && !"link".equals(newtype) &&
        !"embed".equals(newtype) && !"transclude".equals(newtype) && !"alternate".equals(newtype) &&
        !"math".equals(newtype))
      newtype = "embed";
    return newtype;
  }

  /**
   * Write this XRef as an xref element, with its title and type, whether or not to do a reverse link, etc.
   * @param xml The XML output.
   * @param db The database from which to retrieve the target URI.
   * @param close Whether to close the xref element.
   * @throws IOException If thrown writing to the XML output.
   */
  public void xRefToPSML(XMLWriter xml, Database db, boolean close) throws IOException {
    xRefToPSML(xml, db, close, false, true);
  }

  /**
   * Write this XRef as an xref or image element, with its title and type, whether or not to do a reverse link, etc.
   * @param xml The XML output.
   * @param db The database from which to retrieve the target URI.
   * @param close Whether to close the xref element.
   * @param dbformat Whether for writing to the database.
   * @throws IOException If thrown writing to the XML output.
   */
  public void xRefToPSML(XMLWriter xml, @Nullable Database db, boolean close, boolean dbformat) throws IOException {
    xRefToPSML(xml, db, close, dbformat, false);
  }

  /**
   * Write this XRef as an xref or image element, with its title and type, whether or not to do a reverse link, etc.
   * @param xml The XML output.
   * @param db The database from which to retrieve the target URI.
   * @param close Whether to close the xref element.
   * @param dbformat Whether for writing to the database.
   * @param xrefElement Whether to always write an xref element.
   * @throws IOException If thrown writing to the XML output.
   */
  public void xRefToPSML(XMLWriter xml, @Nullable Database db, boolean close, boolean dbformat, boolean xrefElement) throws IOException {
    xml.openElement(xrefElement ? "xref" : xrefType.toPSMLElement());
    if (xrefType == XRefType.IMAGE && !xrefElement) { // image
      if (targetUri != null) {                        // target found
        xml.attribute("src", targetUri.getPath());
        xml.attribute("uriid", String.valueOf(targetUri.getId()));
        if (targetUri.getDocID() != null)
          xml.attribute("docid", targetUri.getDocID());
        if (!dbformat && URIRule.isArchived(targetUri))
          xml.attribute("archived", "true");
      } else {                                        // target not found
        if (!dbformat)
          xml.attribute("unresolved", "true");
        if (targetHref != null)
          xml.attribute("src", targetHref);
        if (targetDocid != null)
          xml.attribute("docid", targetDocid);
      }
      if (labels != null && labels.length > 0)
        xml.attribute("labels", String.join(",", labels));
      // This is reached only for IMAGE, whose attribute list is always created by the element and
      // xlink constructors.
      for (String att : imageOrLinkAttributes) {
        String name = att.substring(0, att.indexOf('='));
        String value = att.substring(1 + att.indexOf('='));
        xml.attribute(name, value);
      }
    } else if (xrefType == XRefType.LINK && !xrefElement) {                             // link
      // The "default" fragment is never added to a link href; other fragments are added as "#frag"
      // and also written as the frag attribute.
      String frag = (targetFragment == null || "default".equals(targetFragment)) ? "" : ("#" + targetFragment);
      if (targetUri != null) {                        // target found
        xml.attribute("href", URIs.getURIString(targetUri) + frag);
        xml.attribute("uriid", String.valueOf(targetUri.getId()));
        if (!dbformat && URIRule.isArchived(targetUri))
          xml.attribute("archived", "true");
        // A link found in the database but with no xlink yet is still marked unresolved outside
        // database format.
        if (!dbformat && xlink == null)
          xml.attribute("unresolved", "true");
      } else {                                        // target not found
        if (!dbformat)
          xml.attribute("unresolved", "true");
        if (targetHref != null)
          xml.attribute("href", targetHref + frag);
        else if (!frag.isEmpty())
          xml.attribute("href", frag);
      }
      if (!frag.isEmpty())
        xml.attribute("frag", targetFragment);
      if (labels != null && labels.length > 0)
        xml.attribute("labels", String.join(",", labels));
      for (String att : imageOrLinkAttributes) {
        String name = att.substring(0, att.indexOf('='));
        String value = att.substring(1 + att.indexOf('='));
        xml.attribute(name, value);
      }
      // In database format an empty link body is filled with the target title.
      if (Strings.isEmpty(content) && dbformat && targetUri != null)
        xml.writeText(targetUri.getDisplayTitle());
      else
        xml.writeXML(content);
    } else {                                          // xref
      // Outside database format an xref with neither an xlink nor a source id is marked
      // unresolved.
      if (!dbformat) {
        if (xlink != null)
          xml.attribute("id", String.valueOf(xlink.getId()));
        else if (id != null)
          xml.attribute("id", id);
        else
          xml.attribute("unresolved", "true");
      }
      if (targetTitle != null)
        xml.attribute("title", targetTitle);
      xml.attribute("frag", targetFragment);
      if (!dbformat && sourceFragment != null)
        xml.attribute("reversefrag", sourceFragment);
      if (reverseLink) {
        xml.attribute("reversetitle", reverseTitle);
        xml.attribute("reverselink", "true");
        if (reverseType != null)
          xml.attribute("reversetype", normaliseTypeForPSML(reverseType));
      } else {
        xml.attribute("reverselink", "false");
      }
      xml.attribute("display", display);
      if (level != null)
        xml.attribute("level", level);
      if (config != null)
        xml.attribute("config", config);
      if (type != null)
        xml.attribute("type", normaliseTypeForPSML(type));
      if (labels != null && labels.length > 0)
        xml.attribute("labels", String.join(",", labels));
      String docTitle = null;
      if (targetUri != null) {
        xml.attribute("uriid", String.valueOf(targetUri.getId()));
        if (URIs.isExternal(targetUri)) {
          xml.attribute("external", "true");
          xml.attribute("href", URIs.getURIString(targetUri));
        } else {
          xml.attribute("href", targetUri.getPath());
        }
        if (targetUri.getDocID() != null)
          xml.attribute("docid", targetUri.getDocID());
        docTitle = targetUri.getDisplayTitle();
        String docLabels = targetUri.getLabels();
        if (!dbformat) {
          xml.attribute("urititle", docTitle);
          if (docLabels != null) {
            xml.attribute("urilabels", docLabels);
          }
          String uritype = targetUri.getType();
          if (uritype != null && !uritype.isEmpty())
            xml.attribute("mediatype", uritype);
          String doctype = URIRule.getStyleConfig(targetUri);
          if (doctype != null && !doctype.isEmpty())
            xml.attribute("documenttype", doctype);
          if (URIRule.isArchived(targetUri))
            xml.attribute("archived", "true");
        }
      } else {                 // target not found
        if (targetHref != null)
          xml.attribute("href", targetHref);
        if (targetDocid != null)
          xml.attribute("docid", targetDocid);
      }
      if (close) {
        // Displays starting with "document" need a resolved target; otherwise the text falls back
        // to the manual title, the template, the content, or "untitled".
        if (display != null && display.startsWith("document") && targetUri != null) {
          if ("document+manual".equals(display) && targetTitle != null)
            xml.writeText(docTitle + ": " + targetTitle);
          else if ("document+fragment".equals(display))
            xml.writeText(docTitle + ": " + targetFragment);
          else
            xml.writeText(docTitle);
        } else if ("manual".equals(display) && targetTitle != null)
          xml.writeText(targetTitle);
        else if ("template".equals(display)) {
          // The template title is computed when it uses a document placeholder, or when it is not
          // purely prefix, heading or parent number, which need the rendered content;
          // templateTitle needs a non-null title and target, which this condition checks.
          if (targetTitle != null && targetUri != null &&
              (FRAGMENT_DOCUMENT_FILENAME_DOCID.matcher(targetTitle).matches() || !ContentAdjustor.PREFIX_HEADING_PARENTNUMBER.matcher(targetTitle).matches())) {
            xml.writeText(templateTitle());
          } else
            xml.writeXML(content == null ? "untitled" : content);
        } else if (content != null && !content.isEmpty()) {
          xml.writeXML(content);
        } else
          xml.writeText("untitled");
      }
    }
    if (close)
      xml.closeElement();
  }

  /**
   * Compute the title of this xref as mandated for xref elements with display type "template".
   * <p>This assumes that the title has {fragment} or {document} or {filename} or {docid} (or any of these prepended
   * with prefix, heading or parentnumber) and that targetURI is not null.
   */
  private String templateTitle() {
    // The prefix, heading and parent number placeholders all become "x", because they only need a
    // value here, not the real one. A null targetFragment is replaced by an empty string.
    return targetTitle.
        replace("{fragment}", targetFragment == null ? "" : targetFragment).
        replace("{document}", targetUri.getDisplayTitle()).
        replace("{filename}", URIRule.getFilenameAsString(targetUri.getDecodedPath())).
        replace("{docid}", targetUri.getDocID() == null ? "" : targetUri.getDocID()).
        replaceAll("\\{(prefix|heading|parentnumber)}", "x");  // any prefix, heading or parentheticalnumber values will do
  }

  /**
   * Write this XRef as an xref or image element, with its title and type, whether or not to do a reverse link, etc.,
   * for comparison purposes.
   * @param xml The XML output.
   * @throws IOException If thrown writing to the XML output.
   */
  public void xRefToPSMLForComparison(XMLWriter xml) throws IOException {
    // The comparison form leaves out ids, unresolved and archived markers and the document titles,
    // so that only what the source specifies affects the comparison; without a target it falls
    // back to the uriid written in the source.
    xml.openElement(xrefType.toPSMLElement());
    if (labels != null && labels.length > 0)
      xml.attribute("labels", String.join(",", labels));
    if (xrefType == XRefType.IMAGE) {               // image
      if (targetUri != null) {                      // target found
        xml.attribute("src", targetUri.getPath());
        xml.attribute("uriid", String.valueOf(targetUri.getId()));
        if (targetUri.getDocID() != null)
          xml.attribute("docid", targetUri.getDocID());
      } else {                                      // target not found
        if (targetHref != null)
          xml.attribute("src", targetHref);
        if (targetUriid != null)
          xml.attribute("uriid", targetUriid);
        if (targetDocid != null)
          xml.attribute("docid", targetDocid);
      }
      for (String att : imageOrLinkAttributes) {
        String name = att.substring(0, att.indexOf('='));
        String value = att.substring(1 + att.indexOf('='));
        xml.attribute(name, value);
      }
    } else if (xrefType == XRefType.LINK) {         // link
      if (targetUri != null) {                            // target found
        xml.attribute("href", URIs.getURIString(targetUri));
        xml.attribute("uriid", String.valueOf(targetUri.getId()));
      } else {                                            // target not found
        if (targetHref != null)
          xml.attribute("href", targetHref);
        if (targetUriid != null)
          xml.attribute("uriid", targetUriid);
      }
      for (String att : imageOrLinkAttributes) {
        String name = att.substring(0, att.indexOf('='));
        String value = att.substring(1 + att.indexOf('='));
        xml.attribute(name, value);
      }
      if (Strings.isEmpty(content) && targetUri != null)
        xml.writeText(targetUri.getDisplayTitle());
      else
        xml.writeXML(content);
    } else {  // xref
      xml.attribute("title", targetTitle);
      xml.attribute("frag", targetFragment);
      if (reverseLink) {
        xml.attribute("reverselink", "true");
        xml.attribute("reversetitle", reverseTitle);
        if (reverseType != null)
          xml.attribute("reversetype", normaliseTypeForPSML(reverseType));
      } else {
        xml.attribute("reverselink", "false");
      }
      xml.attribute("display", display);
      if (type != null)
        xml.attribute("type", normaliseTypeForPSML(type));
      if (level != null)
        xml.attribute("level", level);
      if (config != null)
        xml.attribute("config", config);
      if (targetUri != null) {
        xml.attribute("uriid", String.valueOf(targetUri.getId()));
        if (URIs.isExternal(targetUri)) {
          xml.attribute("href", URIs.getURIString(targetUri));
        } else {
          xml.attribute("href", targetUri.getPath());
        }
        if (targetUri.getDocID() != null)
          xml.attribute("docid", targetUri.getDocID());
      } else {                                      // target not found
        if (targetUriid != null)
          xml.attribute("uriid", targetUriid);
        if (targetHref != null)
          xml.attribute("href", targetHref);
        if (targetDocid != null)
          xml.attribute("docid", targetDocid);
      }
    }
    // Content is written only for template xrefs made only of prefix, heading or parent number
    // placeholders, because their text is not derived from the target.
    if (xrefType == XRefType.XREF && "template".equals(display) && (!Strings.isEmpty(content)) && targetTitle != null &&
        ContentAdjustor.PREFIX_HEADING_PARENTNUMBER.matcher(targetTitle).matches()) {  // write contents of template xref if it has the form prefix/heading/parentheticalnumber
      xml.writeXML(content);
    }
    xml.closeElement();
  }

  /**
   * Compute the path to a file with a href of the form "../file.xsl".
   * @param basePath The directory in which the source document lives.
   * @param hRef The xref href.
   * @return The document path.
   */
  private static String computeURIFullPath(String basePath, String hRef) {
    // Each "/../" removes itself and the segment before it: base "/a/b" with href "../c.xml" gives
    // "/a/b/../c.xml", then "/a/c.xml". The loop stops when no slash comes before the "..", which
    // leaves that "/../" in the path.
    String fullpath = basePath + "/" + hRef;
    int doubledot = fullpath.indexOf("/../");
    while (doubledot != -1) {
      int previousSlash = fullpath.substring(0, doubledot).lastIndexOf('/');
      if (previousSlash == -1)
        break;
      fullpath = fullpath.substring(0, previousSlash) + fullpath.substring(doubledot + 3);
      doubledot = fullpath.indexOf("/../");
    }
    return fullpath;
  }

  /**
   * Get the level value, if any, from an xlink object.
   * @param xl The xlink object.
   * @return The level, or null if none.
   */
  public static @Nullable String getLevelFromXlink(XLink xl) {
    String properties = xl.getProperties();
    if (properties != null) {
      Matcher matcher = LEVEL_MATCHER.matcher(properties);
      if (matcher.find()) {
        return matcher.group(2);
      }
    }
    return null;
  }

  /**
   * Get the config value, if any, from an xlink object.
   * @param xl The xlink object.
   * @return The config, or null if none.
   */
  public static @Nullable String getConfigFromXlink(XLink xl) {
    String properties = xl.getProperties();
    if (properties != null) {
      Matcher matcher = CONFIG_MATCHER.matcher(properties);
      if (matcher.find()) {
        return matcher.group(2);
      }
    }
    return null;
  }
}
