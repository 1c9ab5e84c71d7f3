/*
 * Compares two versions of a PSML document in two SAX passes over one handler. parseOldContent
 * must run first: it records the previous version's fragments, sections, URI details and a
 * structure outline. parseNewContent then streams the current version into the given writer,
 * copying the document and documentinfo elements and holding fragments, locators and sections back
 * as strings; documentinfo gains a compareto element built from the old pass. When the root
 * element closes, outputDocument writes a compare element for each changed fragment, then the
 * metadata, then the sections in order, with deleted fragments and sections placed where they used
 * to be. Fields such as xml, text and the media-fragment depth are shared by both passes, and
 * DiffType chooses no diff, one combined diffX result, or a split pair of tracked sequences.
 */
package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.diff.TrackerXMLOutput;
import com.obvavik.base.diff.OriginTracker;
import com.obvavik.base.diff.TrackedContent;
import com.obvavik.base.diff.TrackedSequence;
import com.obvavik.base.diff.TrackedToken;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

import org.jspecify.annotations.Nullable;
import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.api.Operator;
import org.obvavik.psml.diff.DiffReport;
import org.obvavik.psml.diff.LexicalNormalizer;
import org.obvavik.psml.diff.NormalizationFeature;
import org.obvavik.psml.diff.PSMLDiffer;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Handler for PSML documents comparison (with diffX).
 */
public final class PSMLCompareHandler extends DefaultHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLCompareHandler.class);

  /**
   * Defines the type of diff performed.
   */
  public enum DiffType {
    /**
     * no diff at all.
     */
    NONE,
    /**
     * diff in a single XML stream
     */
    COMBINED,
    /**
     * separate diffs for current and previous version
     */
    SPLIT
  }

  /**
   * Event limit used when the diffXMaxEvents setting is absent; each PSMLDiffer created in
   * addCompare gets the resulting value.
   */
  private static final int DEFAULT_MAX_EVENTS = 4000000;

  /**
   * Element nested inside the output documentinfo to describe the version being compared against.
   */
  public final static String COMPARETO_ELEMENT = "compareto";
  /**
   * Element written inside a locator for each fragment that addCompare finds changed.
   */
  public final static String COMPARE_ELEMENT = "compare";

  /**
   * Maximum number of events per diffX computation
   */
  private final int maxEvents;

  /**
   * Database to use to run queries.
   */
  private final Database database;

  /**
   * URI to compare.
   */
  private final URI uri;

  /**
   * The group containing notes.
   */
  private final Long groupid;

  /**
   * Whether to perform a diffX comparison.
   */
  private final DiffType runDiffX;

  /**
   * Whether to update fragment level comparisons for auto numbered fragments.
   */
  private final boolean autoNumbered;

  /**
   * The fragment ID to compare, or null if the full document should be compared.
   */
  private final String fragment;

  /**
   * Where to write the result to.
   */
  private @Nullable XMLWriter output = null;

  /**
   * Old fragments (previous version) <id, frag>
   */
  private final Map<String, Fragment> oldFragments = new HashMap<>();

  /**
   * New fragments (current version) <id, frag>
   */
  private final Map<String, Fragment> newFragments = new HashMap<>();

  /**
   * Sections of the previous version keyed by id, each with its fragment ids in document order,
   * the id of what preceded it and, once outputDocument's locator pass has run, the ids of
   * fragments deleted from it.
   */
  private final Map<String, Section> oldSections = new HashMap<>();

  /**
   * Sections of the current version, pushed at their start tag so the head is the most recently
   * opened section; outputDocument walks it with descendingIterator to get document order.
   */
  private final Deque<Section> newSections = new ArrayDeque<>();

  /**
   * New locators, fragmentid to xml
   */
  private final Map<String, String> newLocators = new HashMap<>();

  /**
   * Fragments containing tracked changes.
   * The sequence given is the "ins" mode where content is kept, minus the "del" events
   */
  private final Map<String, TrackedSequence<String>> trackedFragments = new HashMap<>();

  /**
   * Notes from the PSML source document (if any). fragmentid to locator
   */
  private final Map<String, String> originalNotes = new HashMap<>();

  /**
   * Normalization features to exclude from the comparison.
   */
  private final Set<NormalizationFeature> features = EnumSet.noneOf(NormalizationFeature.class);

  /**
   * The notes for the version
   */
  private @Nullable Map<String, List<XLink>> notes = null;

  /**
   * Number of tocs in new document.
   */
  private int newTocs = 0;

  /**
   * Whether to compare the document to its original version.
   */
  private boolean compareOriginal = false;

  /**
   * The version to compare with the URI, or null if compared to URI only.
   */
  private @Nullable XLink compareVersion = null;

  /**
   * The version which the URI is compared to, or null if the current content is used.
   */
  private @Nullable XLink currentVersion = null;

  /**
   * editid and modified attributes of the current version's metadata element, copied onto the
   * output metadata element.
   */
  private @Nullable String metadataEditid = null;
  private @Nullable String metadataModified = null;
  /**
   * URI details of the previous version, written on compareto; scheme, host, port and both paths
   * are read only when the old uri element is marked external.
   */
  private @Nullable String oldScheme = null;
  private @Nullable String oldHost = null;
  private @Nullable String oldPort = null;
  private @Nullable String oldPath = null;
  private @Nullable String oldDecodedPath = null;
  private @Nullable String oldTitle = null;
  private @Nullable String oldDocID = null;
  private @Nullable String oldLabels = null;
  private @Nullable String oldDescription = null;

  // Internal state
  private @Nullable StringBuilder text = null;
  /**
   * True inside the old uri element, so labels and description there are read as URI text rather
   * than as locator labels.
   */
  private boolean inURI = false;
  /**
   * Fragment id of the locator being read; the old pass clears it at notes or at the end of
   * labels, the new pass at the end of the locator.
   */
  private @Nullable String currentLocatorFragment = null;
  /**
   * Id of the fragment being captured in the old pass, or default for document-level properties; a
   * properties element becomes the default fragment only while this is null.
   */
  private @Nullable String currentContentFragment = null;
  /**
   * Old section that fragments closing in the old pass are assigned to.
   */
  private @Nullable Section currentSection = null;
  /**
   * Writer receiving the element being captured; while non-null, characters and every nested start
   * and end tag are copied into it. It is a fresh string writer for one locator, title, fragment
   * or properties element, or the output itself while documentinfo is open.
   */
  private @Nullable XMLWriter xml = null;
  /**
   * Is in the old content (previous version) or new content (current version)?
   */
  private boolean parseOldContent;

  /**
   * Outline of the old version: nested section-ref and toc-ref elements with their titles and
   * fragment-ref entries, written inside compareto's structure element.
   */
  private XMLWriter structureXML = new XMLStringWriter(XML.NamespaceAware.No);
  /**
   * Depth of open media-fragment elements; above zero, elements are not classified and end tags
   * only go into the current capture.
   */
  private int inMediaFragment = 0;
  /**
   * Numbers toc elements as toc:1, toc:2 and so on, first in the old pass and, after
   * parseNewContent resets it, again as tocs are written, so the two numberings match when the
   * tocs are in the same places.
   */
  private int tocNumber = 0;
  /**
   * Id of what last came before the next old section: default at the start, then a section id or
   * toc:N.
   */
  private String previousSectionId = "default";

  /**
   * Create a new PSML Compare SAX Handler
   *
   * @param u      The URI
   * @param gid    The GroupID.
   * @param diffx  Whether to create a diffx result
   * @param db     The database to use to run queries.
   * @param autonumbered Whether to update fragment level diff info for auto numbered fragments.
   * @param frag   The fragmentid to compare or null for full document comparison.
   */
  public PSMLCompareHandler(URI u, Long gid, DiffType diffx, Database db, boolean autonumbered, String frag) {
    this.uri = u;
    this.groupid = gid;
    this.database = db;
    this.runDiffX = diffx;
    this.autoNumbered = autonumbered;
    this.fragment = frag;

    // The limit is read once per handler, so a changed setting only affects handlers built
    // afterwards.
    this.maxEvents = GlobalSettings.getInt("diffXMaxEvents", DEFAULT_MAX_EVENTS);
  }

  /**
   * Replaces the normalization features rather than adding to them; addCompare installs a
   * LexicalNormalizer only when the set is non-empty.
   */
  public void setIgnore(Set<NormalizationFeature> ignore) {
    this.features.clear();
    this.features.addAll(ignore);
  }

  /**
   * Parses the "previous version" to compare the URI with.
   *
   * @param content The PSML input stream.
   * @param compareId       The ID of the X link in the DB to compare
   *
   * @throws URIException Exception while loading from database.
   */
  public void parseOldContent(InputStream content, Long compareId) throws URIException {
    // Routes every SAX callback to the old-element and structure methods until parseNewContent
    // clears the flag.
    this.parseOldContent = true;
    // An id of 0 means compare with the original, any other id is loaded as the XLink to compare
    // with, and null leaves both unset, so compareto reports the current version.
    if (compareId != null && compareId == 0L)
      this.compareOriginal = true;
    else if (compareId != null) {
      try {
        this.compareVersion = DatabaseQuery.getXLinkById(this.database, compareId);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to parse compare version from DB", ex);
        throw new URIException("Failed to load compare version from DB", ex);
      }
    }

    // parse the XML of the old version
    try {
      // The handler itself receives the events, filling oldFragments, oldSections, the old URI
      // fields and structureXML.
      XMLHelpers.parse(content, this);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse old content for comparison", ex);
      throw new URIException("Failed to parse old content for comparison", ex);
    }
  }

  /**
   * Parses the "current version" to compare the URI with .
   *
   * @param content The PSML input stream for the current URI
   * @param newId  The ID of the Xlink ID in the DB to be compared
   * @param psml the stream to write the resulting PSML
   *
   * @throws URIException Exception while loading from database.
   */
  public void parseNewContent(InputStream content, @Nullable Long newId, XMLWriter psml) throws URIException {
    // Must follow parseOldContent, because compareto and every compare element read data collected
    // by the old pass.
    this.parseOldContent = false;
    this.output = psml;
    // The old pass advanced the toc counter; restarting it makes the toc:N ids in outputDocument
    // match the previousSectionId values stored on old sections.
    this.tocNumber = 0;
    // A null or zero id leaves currentVersion unset, which addNotes treats as having no end date.
    if (newId == null || newId == 0) {
      // the original version is the current version
    } else {
      try {
        this.currentVersion = DatabaseQuery.getXLinkById(this.database, newId);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to parse current version from DB", ex);
        throw new URIException("Failed to load current version from DB", ex);
      }
    }

    // parse the XML of the new version
    try {
      XMLHelpers.parse(content, this);
    } catch (FoundationException ex) {
      // addCompare reports diffX failures with a message starting with this text; when that
      // message reaches here, a URICompareException is raised instead, suggesting side-by-side
      // mode unless SPLIT is already in use.
      if (ex.getMessage() != null && ex.getMessage().startsWith("Failed to run diffX")) {
        throw new URICompareException((this.runDiffX != DiffType.SPLIT ? "Try side-by-side comparison instead: " : "") + ex.getMessage());
      }
      LOGGER.error("Failed to parse new content for comparison", ex);
      throw new URIException("Failed to parse new content for comparison", ex);
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

    // The media-fragment depth rises only after dispatch here and falls before dispatch in
    // endElement, so the media-fragment tags themselves are handled at the outer depth and only
    // their content is skipped.
    if (this.parseOldContent) {
      // old content
      startStructureElement(localName, attributes);
      startOldElement(uri, localName, qName, attributes);
    } else {
      startNewElement(uri, localName, qName, attributes);
    }

    // media fragment?
    if ("media-fragment".equals(localName))
      this.inMediaFragment++;
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // leaving media fragment
    if ("media-fragment".equals(localName))
      this.inMediaFragment--;

    if (this.parseOldContent) {
      // old content
      endStructureElement(localName);
      endOldElement(uri, localName, qName);
    } else {
      // new content
      endNewElement(uri, localName, qName);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // text collects characters only while a label, description or title is read; when a capture is
    // also active, the same run goes to both.
    if (this.text != null) {
      this.text.append(ch, start, length);
    }
    if (this.xml != null) {
      try {
        this.xml.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to write text", ex);
      }
    }
  }

  /**
   * XML helper methods to write the document structure: section and toc references
   */
  public void startStructureElement(String localName, Attributes atts) throws SAXException {
    // Nothing inside a media fragment enters the outline.
    if (this.inMediaFragment != 0)
      return;
    boolean isFragment = PSMLContentUtils.isFragmentElement(localName);
    // Each fragment element with an id becomes an empty fragment-ref; fragment elements without an
    // id are left out.
    if (isFragment) {
      String fragid = atts.getValue("id");
      if (fragid != null) {
        String id = atts.getValue("id");
        if (id != null) {
          try {
            this.structureXML.openElement("fragment-ref");
            this.structureXML.attribute("id", id);
            this.structureXML.closeElement();
          } catch (IOException ex) {
            throw new SAXException("Failed to write structure fragment " + id + ": " + ex.getMessage(), ex);
          }
        }
      }
    }
    if ("section".equals(localName) || "toc".equals(localName)) {
      try {
        // section-ref and toc-ref stay open until the matching end tag, so fragment-refs and
        // nested refs end up inside them.
        this.structureXML.openElement(localName + "-ref");
        String id = atts.getValue("id");
        if (id != null) {
          this.structureXML.attribute("id", id);
        }
        String title = atts.getValue("title");
        if (title != null) {
          this.structureXML.attribute("title", title);
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open structure element " + localName + ": " + ex.getMessage(), ex);
      }
    }
    if ("title".equals(localName)) {
      // Title text is collected here and written as a title child of the open ref when the title
      // ends.
      this.text = new StringBuilder();
    }
  }

  public void endStructureElement(String localName) throws SAXException {
    if (this.inMediaFragment != 0)
      return;
    try {
      if ("section".equals(localName) || "toc".equals(localName)) {
        this.structureXML.closeElement();
      }
      if ("title".equals(localName)) {
        this.structureXML.element("title", this.text.toString());
        // Dropping the buffer stops later characters from accumulating.
        this.text = null;
      }
    } catch (IOException ex) {
      throw new SAXException("Failed to close structure element " + localName + ": " + ex.getMessage(), ex);
    }
  }

  // Helper methods to parse the "current document"

  public void startNewElement(String ns, String localName, String qName, Attributes attributes) throws SAXException {
    // Inside a media fragment, elements are only copied into the active capture. Outside,
    // documentinfo sets xml to the output itself, so documentinfo and its content are copied
    // straight through until endNewElement appends compareto.
    if (this.inMediaFragment == 0) {
      if ("document".equals(localName)) {
        // The root start tag goes straight to output; the content of the root is held back until
        // outputDocument runs when the root closes.
        openElement(this.output, localName, attributes);
      } else if ("documentinfo".equals(localName)) {
        // we must use the ORIGIN uri to compare with!
        this.xml = this.output;
      } else if ("locator".equals(localName)) {
        // The locator creates the new Fragment with its modified stamp, which addCompare checks
        // against the old one, and starts capturing the locator itself.
        this.currentLocatorFragment = attributes.getValue("fragment");
        Fragment f = new Fragment();
        f.modified = attributes.getValue("modified");
        this.newFragments.put(this.currentLocatorFragment, f);
        // create locator
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      } else if ("notes".equals(localName) && this.currentLocatorFragment != null) {
        // keep notes already found
        this.newLocators.put(this.currentLocatorFragment, this.xml.toString());
        // The locator text before notes is stored and capture pauses, so the source notes are not
        // copied; capture resumes after notes, and addNotes adds notes when the locator ends.
        this.xml = null;
      } else if ("section".equals(localName)) {
        // The section start tag is serialised alone and kept as a string; its title is appended
        // later and its fragments are written by outputDocument.
        XMLStringWriter section = new XMLStringWriter(XML.NamespaceAware.No);
        openElement(section, localName, attributes);
        this.newSections.push(new Section(attributes.getValue("id"), section.toString()));
      } else if ("title".equals(localName)) {
        // need to keep all its title
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      } else if ("toc".equals(localName)) {
        // Tocs before any section are counted on the document and later ones on the most recent
        // section, so outputDocument can write them in the same places.
        if (this.newSections.isEmpty()) {
          this.newTocs++;
        } else {
          Section s = this.newSections.peek();
          s.tocsAfter++;
        }
      } else if (PSMLContentUtils.isFragmentElement(localName)) {
        // The fragment id joins the newest section's list at its start tag; endNewElement reads
        // the top of that list to know where to store the content.
        String id = attributes.getValue("id");
        if (!this.newSections.isEmpty()) {
          // add into group
          Section s = this.newSections.peek();
          s.fragments.add(id);
        }
        // computeIfAbsent keeps a Fragment already created by this fragment's locator, along with
        // its modified stamp.
        this.newFragments.computeIfAbsent(id, key -> new Fragment());
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      } else if ("properties".equals(localName) && this.currentContentFragment == null) {
        // default properties
        this.currentContentFragment = "default";
        // Document-level properties are captured as the fragment named default, compared like
        // other fragments and written inside metadata.
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      } else if ("metadata".equals(localName)) {
        this.metadataEditid = attributes.getValue("editid");
        this.metadataModified = attributes.getValue("modified");
      }
    }

    // Every start tag inside an active capture is copied with its attributes, including the
    // capturing element's own tag.
    if (this.xml != null) {
      openElement(this.xml, localName, attributes);
    }
  }

  public void endNewElement(String ns, String localName, String qName) throws SAXException {
    // Inside a media fragment, the end tag only goes to the capture.
    if (this.inMediaFragment != 0) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to write end tag for " + localName, ex);
      }
      return;
    }

    // we must use the ORIGIN uri to compare with!
    if ("documentinfo".equals(localName)) {
      try {
        // compareto describes the old version: which version and its date, URI details, title,
        // description, labels, the old metadata and the structure outline.
        this.xml.openElement(COMPARETO_ELEMENT);
        // version is original, a version title or event: plus the id, or current, each with the
        // date that belongs to that choice.
        if (this.compareOriginal) {
          // compare with the original
          this.xml.attribute("version", "original");
          if (this.uri.getDateCreated() != null)
            this.xml.attribute("date", ISO8601.format(this.uri.getDateCreated().getTime(), ISO8601.DATETIME));
        } else if (this.compareVersion != null) {
          // compare with the specified event
          this.xml.attribute("version", XLinks.isVersion(this.compareVersion) && this.compareVersion.getContentTitle() != null ? this.compareVersion.getContentTitle() : "event:" + this.compareVersion.getId());
          this.xml.attribute("versionid", this.compareVersion.getId().toString());
          if (this.compareVersion.getDate() != null)
            this.xml.attribute("date", ISO8601.format(this.compareVersion.getDate().getTime(), ISO8601.DATETIME));
        } else {
          // compare with the current/last manually
          this.xml.attribute("version", "current");
          if (this.uri.getLastModified() != null)
            this.xml.attribute("date", ISO8601.format(this.uri.getLastModified().getTime(), ISO8601.DATETIME));
        }
        if (!Strings.isEmpty(this.oldScheme)) {
            this.xml.attribute("scheme", this.oldScheme);
        }
        if (!Strings.isEmpty(this.oldHost)) {
          this.xml.attribute("host", this.oldHost);
        }
        if (!Strings.isEmpty(this.oldPort)) {
          this.xml.attribute("port", this.oldPort);
        }
        if (!Strings.isEmpty(this.oldPath)) {
          this.xml.attribute("path", this.oldPath);
        }
        if (!Strings.isEmpty(this.oldDecodedPath)) {
          this.xml.attribute("decodedpath", this.oldDecodedPath);
        }
        if (!Strings.isEmpty(this.oldDocID)) {
          this.xml.attribute("docid", this.oldDocID);
        }
        // title
        if (!Strings.isEmpty(this.oldTitle))
          this.xml.element("title", this.oldTitle);
        // description
        if (!Strings.isEmpty(this.oldDescription))
          this.xml.element("description", this.oldDescription);
        // labels
        if (!Strings.isEmpty(this.oldLabels))
          this.xml.element("labels", this.oldLabels);
        // write metadata
        this.xml.openElement("metadata");
        // The old document-level properties were stored under default by endOldElement.
        Fragment metadata = this.oldFragments.get("default");
        if (metadata != null)
          this.xml.writeXML(metadata.content);
        this.xml.closeElement();
        this.xml.openElement("structure");
        this.xml.writeXML(this.structureXML.toString());
        this.xml.closeElement();
        // This closes compareto; the next call closes documentinfo, whose start tag was copied
        // when xml was set to output.
        this.xml.closeElement();
        this.xml.closeElement(); // documentinfo
        // Stops copying to output; the rest of the document is held back.
        this.xml = null;
      } catch (IOException ex) {
        throw new SAXException("Failed to write compareto tag", ex);
      }
    } else if ("locator".equals(localName) && this.currentLocatorFragment != null) {
      // notes
      addNotes(this.currentLocatorFragment, this.xml);
      String existing = this.newLocators.get(this.currentLocatorFragment);
      // If the prefix saved at notes does not end with '>', one is added before the rest is joined
      // on. With no notes element in the source there is no prefix, and the stored value is this
      // capture alone.
      if (existing != null && !existing.endsWith(">")) {
          existing = existing + ">";
      }
      this.newLocators.put(this.currentLocatorFragment, (existing == null ? "" : existing) + this.xml);
      this.currentLocatorFragment = null;
      this.xml = null;
    } else if ("notes".equals(localName) && this.currentLocatorFragment != null) {
      // keep notes to put them into the document fragment
      // create locator
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
    } else if ("title".equals(localName) && !this.newSections.isEmpty()) {
      try {
        // The title, tags included, is appended to the newest section's stored start tag. Titles
        // outside any section fall through to the generic close further down.
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close title tag", ex);
      }
      Section s = this.newSections.peek();
      s.addTitle(this.xml.toString());
      this.xml = null;
    } else if (PSMLContentUtils.isFragmentElement(localName)) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close fragment tag", ex);
      }
      // The content is stored under the requested fragment in single-fragment mode, or otherwise
      // under the top of the current section's list, which is the fragment just closed; with no
      // section open, only the requested fragment's content is kept.
      String currentFragment = this.fragment;
      if (!this.newSections.isEmpty()) {
        Section currentSection = this.newSections.peek();
        currentFragment = currentSection.fragments.isEmpty() ? null : currentSection.fragments.peek();
      }
      if (currentFragment != null) {
        Fragment fragment = this.newFragments.get(currentFragment);
        if (fragment != null) {
          fragment.content = this.xml.toString();
        }
      }
      this.xml = null;
    } else if ("properties".equals(localName) && "default".equals(this.currentContentFragment)) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close fragment tag", ex);
      }
      // store in mapping
      Fragment f = new Fragment();
      // This replaces any Fragment created earlier for default, so the stored one has no modified
      // stamp.
      this.newFragments.put(this.currentContentFragment, f);
      f.content = this.xml.toString();
      this.currentContentFragment = null;
      this.xml = null;
    } else if ("metadata".equals(localName) && this.newFragments.get("default") == null) {
      // no properties
      Fragment f = new Fragment();
      // Metadata without properties still yields a default entry, so there is content to compare
      // and output.
      f.content = "<properties/>";
      this.newFragments.put("default", f);
    } else if (this.fragment != null && "document-fragment".equals(localName)) {
      try {
        // In single-fragment mode, the requested fragment is written when document-fragment
        // closes: its locator, then its compare element, then its tracked or plain content.
        this.output.openElement("document-fragment");
        String start = this.newLocators.get(this.fragment);
        this.output.writeXML(start);
        if (!start.endsWith(">"))
            this.output.writeXML(">");

        // add comparison
        Fragment newfrag = this.newFragments.get(this.fragment);
        Fragment oldfrag = this.oldFragments.get(this.fragment);
        addCompare(newfrag, oldfrag, this.fragment);
        this.output.writeXML("</locator>");
        // fragment
        if (!writeTrackedChanges(this.fragment)) {
          this.output.writeXML(newfrag.content);
        }
        this.output.closeElement(); // document-fragment
      } catch (IOException ex) {
        throw new SAXException("Failed to write document-fragment tag", ex);
      }
    } else if ("document".equals(localName)) {
      // Closing the root element triggers all of the held-back output.
      outputDocument();
    } else if (this.xml != null) {
      try {
        // Any other end tag inside a capture closes the matching element in that capture.
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close tag " + localName, ex);
      }
    }
  }

  /**
   * Produces the output at the end of the root document element.
   *
   * @throws SAXException if writing the document fails.
   */
  private void outputDocument() throws SAXException {
    try {
      // fragmentinfo holds one locator per new locator, followed by locators for old fragments
      // that no longer have one.
      this.output.openElement("fragmentinfo");
      // write info about locators (= fragments)
      for (Map.Entry<String, String> entry : this.newLocators.entrySet()) {
        String fragment = entry.getKey();
        String start = entry.getValue();
        this.output.writeXML(start);
        if (!start.endsWith(">"))
          this.output.writeXML(">");
        // add comparison
        Fragment newfrag = this.newFragments.get(fragment);
        Fragment oldfrag = this.oldFragments.get(fragment);
        // A locator whose fragment has no content in the new version marks the fragment as deleted
        // from its old section; the section pass below uses this to place a deleted marker.
        if (newfrag.content == null && oldfrag != null) {
          Section s = oldfrag.section;
          if (s != null) {
            s.deletedFragments.add(fragment);
          }
        }
        addCompare(newfrag, oldfrag, fragment);
        this.output.writeXML("</locator>");
      }

      // add deleted fragments
      for (Map.Entry<String, Fragment> e : this.oldFragments.entrySet()) {
        String fragId = e.getKey();
        // Old fragments without a new locator get a bare locator with only the fragment id and its
        // compare element; those missing from the new version altogether are marked deleted in
        // their old section.
        if (!this.newLocators.containsKey(fragId)) {
          this.output.openElement("locator");
          this.output.attribute("fragment", fragId);
          Fragment oldFrag = e.getValue();
          Fragment newFrag = this.newFragments.get(fragId);
          addCompare(newFrag, oldFrag, fragId);
          this.output.closeElement(); // locator
          Section s = oldFrag.section;
          if (s != null && newFrag == null) {
            s.deletedFragments.add(fragId);
          }
        }
      }
      this.output.closeElement(); // fragmentinfo

      this.output.openElement("metadata");
      Fragment metadata = this.newFragments.get("default");
      // Metadata content is written only when a default fragment exists. Its compare element was
      // already produced by the locator loops above, so any tracked sequence for default is ready
      // to use.
      if (metadata != null) {
        if (this.metadataEditid != null) {
          this.output.attribute("editid", this.metadataEditid);
        }
        if (this.metadataModified != null) {
          this.output.attribute("modified", this.metadataModified);
        }
        // properties
        if (!writeTrackedChanges("default")) {
          this.output.writeXML(metadata.content);
        }
      }
      this.output.closeElement(); // metadata

      // if deleted sections
      outputDeletedSections("default");
      // Deleted old sections that came first, or that followed a leading toc, are written right at
      // that position, using the same toc:N ids as the old pass.
      for (int i = 0; i < this.newTocs; i++) {
        this.output.emptyElement("toc");
        this.tocNumber++;
        outputDeletedSections("toc:" + this.tocNumber);
      }
    } catch (IOException ex) {
      throw new SAXException("Failed to write fragmentinfo tag", ex);
    }

    // write sections, if any or just fragments
    Iterator<Section> new_sec_iter = this.newSections.descendingIterator();
    // Sections come out in document order because newSections was filled with push.
    while (new_sec_iter.hasNext()) {
      Section section = new_sec_iter.next();
      // add deleted fragments
      Map<String, String> deletedlocation = findDeletedFragmentLocation(section);
      try {
        this.output.writeXML(section.startTag);
        if (!section.startTag.endsWith(">")) {
          // if no title for section
          this.output.writeXML(">");
        }

        // if deleted fragments in this section
        Section oldsection = this.oldSections.get(section.id);
        if (oldsection != null) {
          for (String deleted : oldsection.deletedFragments) {
            // insert deleted fragments upfront
            if (!deletedlocation.containsValue(deleted)) {
              // no preceding fragment to insert it after
              while (deleted != null) {
                outputDeletedFragment(deleted);
                deleted = deletedlocation.get(deleted);
              }
            }
          }
        }

        // Section.fragments is a Stack but iterates in insertion order, so fragments appear as
        // they did in the new document.
        for (String frag : section.fragments) {
          Fragment f = this.newFragments.get(frag);
          if (f != null && !writeTrackedChanges(frag)) {
            this.output.writeXML(f.content);
          }

          // find deleted fragments to insert after this one
          String deleted = deletedlocation.get(frag);
          // A deleted fragment can anchor the next deleted one, so the chain is followed until no
          // entry is left.
          while (deleted != null) {
            outputDeletedFragment(deleted);
            deleted = deletedlocation.get(deleted);
          }
        }

        // The end tag is written as literal text because the start tag was also written as raw
        // text.
        this.output.writeXML("</section>");

        // if deleted sections
        outputDeletedSections(section.id);

        // if tocs after section
        for (int i = 0; i < section.tocsAfter; i++) {
          this.output.emptyElement("toc");
          this.tocNumber++;
          outputDeletedSections("toc:" + this.tocNumber);
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to write fragmentinfo tag", ex);
      }
    }
    try {
      // In COMBINED mode, old sections not yet written, whose previousSectionId is still set
      // because their predecessor never came up, are appended as deleted before the document
      // closes.
      if (this.runDiffX == DiffType.COMBINED) {
        // remaining deleted sections not written yet
        for (Section old_sec : this.oldSections.values()) {
          if (!this.newSections.contains(old_sec) && old_sec.previousSectionId != null) {
            outputDeletedSection(old_sec);
          }
        }
      }
      this.output.closeElement(); // document
    } catch (IOException ex) {
      throw new SAXException("Failed to close document tag", ex);
    }
  }

  /**
   * Recursively writes each deleted old section whose predecessor id matches, then the deleted
   * sections that followed it. Example: old A, B, C with B and C deleted: after A, B (previous A)
   * is written, then C (previous B). Clearing previousSectionId marks a section as written for the
   * final sweep in outputDocument.
   */
  private void outputDeletedSections(String previousId) throws IOException {
    // if deleted sections
    if (this.runDiffX == DiffType.COMBINED) {
      for (Section old_sec : this.oldSections.values()) {
        // contains relies on Section.equals, so a section counts as present when the new document
        // has a section with the same id.
        if (!this.newSections.contains(old_sec) && previousId.equals(old_sec.previousSectionId)) {
          outputDeletedSection(old_sec);
          old_sec.previousSectionId = null;
          outputDeletedSections(old_sec.id);
        }
      }
    }
  }

  private void outputDeletedSection(Section oldSection) throws IOException {
    // mark section as delete
    this.output.writeXML(oldSection.startTag.replace("<section", "<section deleted=\"true\""));
    if (!oldSection.startTag.endsWith(">"))
      this.output.writeXML(">");

    for (String frag : oldSection.fragments) {
      // mark fragment as deleted if not part of new document or with deleted content
      Fragment f = this.newFragments.get(frag);
      // Fragments that still have content in the new version are skipped, because they are written
      // where they now sit.
      if (f != null && f.content != null) {
        continue; // still exists
      }
      outputDeletedFragment(frag);
    }
    this.output.writeXML("</section>");
  }

  /**
   * A deleted fragment is written as an empty placeholder carrying only its id.
   */
  private void outputDeletedFragment(String id) throws IOException {
    this.output.openElement("fragment");
    this.output.attribute("id", id);
    this.output.attribute("deleted", "true");
    this.output.closeElement();
  }

  /**
   * For each fragment deleted from the old section, walks the old list backwards past it to the
   * nearest earlier fragment that is either also deleted or still in the new section, and maps
   * that fragment to the deleted one. Example: old a, b, c, b deleted, new a, c gives a to b, so b
   * follows a. With old a, b both deleted, a has no anchor and is written first, and a maps to b.
   */
  private Map<String, String> findDeletedFragmentLocation(Section section) {
    // maps a fragment to the deleted fragment to insert after it
    Map<String, String> deletedlocation = new HashMap<>();
    Section oldsection = this.oldSections.get(section.id);
    if (oldsection != null) {
      for (String deleted : oldsection.deletedFragments) {
        // is there a preceding fragment
        ListIterator<String> oldfrags = oldsection.fragments.listIterator(oldsection.fragments.size());
        boolean found = false;
        while (oldfrags.hasPrevious()) {
          String oldfrag = oldfrags.previous();
          if (deleted.equals(oldfrag)) {
            found = true; // deleted fragment in old section
          } else if (found) {
            // Predecessors that are neither deleted here nor in the new section cannot serve as
            // anchors and are passed over.
            if (!oldsection.deletedFragments.contains(oldfrag) && !section.fragments.contains(oldfrag)) {
              // skip fragments neither deleted nor in the new section
              continue;
            }
            // The first qualifying predecessor becomes the anchor, and the search for this deleted
            // fragment stops.
            deletedlocation.put(oldfrag, deleted);
            break;
          }
        }
      }
    }
    return deletedlocation;
  }

  // Helper methods to parse the "old content"

  public void startOldElement(String ns, String localName, String qName, Attributes attributes) throws SAXException {
    if (this.inMediaFragment == 0) {
      // The uri element always supplies the old title and docid, and supplies the address parts
      // only when external is true.
      if ("uri".equals(localName)) {
        // get description
        this.oldTitle = attributes.getValue("title");
        this.oldDocID = attributes.getValue("docid");
        if ("true".equals(attributes.getValue("external"))) {
          this.oldScheme = attributes.getValue("scheme");
          this.oldHost = attributes.getValue("host");
          this.oldPort = attributes.getValue("port");
          this.oldPath = attributes.getValue("path");
          this.oldDecodedPath = attributes.getValue("decodedpath");
        }
        this.inURI = true;
      } else if (this.inURI && "labels".equals(localName)) {
        this.text = new StringBuilder();
      } else if (this.inURI && "description".equals(localName)) {
        this.text = new StringBuilder();
      } else if ("locator".equals(localName)) {
        // Old locators provide the modified stamp and editid used by addCompare; fragment content
        // is attached later under the same id.
        this.currentLocatorFragment = attributes.getValue("fragment");
        Fragment f = new Fragment();
        f.modified = attributes.getValue("modified");
        f.editid = attributes.getValue("editid");
        this.oldFragments.put(this.currentLocatorFragment, f);
      } else if (this.currentLocatorFragment != null && "labels".equals(localName)) {
        // Locator labels are read as text and stored on the old Fragment when the labels element
        // ends.
        this.text = new StringBuilder();
      } else if ("notes".equals(localName) && this.currentLocatorFragment != null) {
        // no more locator labels after notes
        this.currentLocatorFragment = null;
      } else if ("section".equals(localName)) {
        // Old sections are stored by id with their serialised start tag; fragments that close
        // afterwards are added to this section.
        XMLStringWriter section = new XMLStringWriter(XML.NamespaceAware.No);
        openElement(section, localName, attributes);
        this.currentSection = new Section(attributes.getValue("id"), section.toString());
        this.oldSections.put(attributes.getValue("id"), this.currentSection);
      } else if (this.currentSection != null && "title".equals(localName)) {
        // need to keep all its title
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      } else if (PSMLContentUtils.isFragmentElement(localName)) {
        // A fragment element starts a capture of the whole fragment, which is stored in
        // oldFragments when the fragment ends.
        this.currentContentFragment = attributes.getValue("id");
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      } else if ("properties".equals(localName) && this.currentContentFragment == null) {
        // default properties
        this.currentContentFragment = "default";
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      }
    }

    // As in the new pass, each start tag inside a capture is copied with its attributes.
    if (this.xml != null) {
      openElement(this.xml, localName, attributes);
    }

  }

  public void endOldElement(String ns, String localName, String qName) throws SAXException {
    if (this.inMediaFragment != 0) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to write end tag for " + localName, ex);
      }
      return;
    }
    // Labels and description inside uri become the old URI text written on compareto.
    if (this.inURI && "labels".equals(localName) && this.text != null) {
      this.oldLabels = this.text.toString();
      this.text = null;
    } else if (this.inURI && "description".equals(localName) && this.text != null) {
      this.oldDescription = this.text.toString();
      this.text = null;
    } else if ("uri".equals(localName)) {
      this.inURI = false;
    } else if (this.currentLocatorFragment != null && "labels".equals(localName) && this.text != null) {
      // Empty labels are ignored, and labels are set only on a fragment whose locator was
      // recorded.
      String labels = this.text.toString();
      if (!labels.isEmpty() && this.oldFragments.containsKey(this.currentLocatorFragment)) {
          this.oldFragments.get(this.currentLocatorFragment).labels = labels;
      }
      this.text = null;
      this.currentLocatorFragment = null;
    } else if (this.currentSection != null && "title".equals(localName)) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close title tag", ex);
      }
      // The section title, tags included, is appended to the stored start tag.
      this.currentSection.addTitle(this.xml.toString());
      this.xml = null;
    } else if (this.xml != null) {
      // Captured elements are closed here, before the storing step below reads the capture, so the
      // stored XML includes the end tag.
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to write end tag for " + localName, ex);
      }
    }

    // Fragment and default-properties content is stored, and a Fragment is created when no locator
    // came before it.
    if (PSMLContentUtils.isFragmentElement(localName) && this.currentContentFragment != null
        || "properties".equals(localName) && "default".equals(this.currentContentFragment)) {
      // store in mapping
      Fragment f = this.oldFragments.get(this.currentContentFragment);
      if (f == null) {
        f = new Fragment();
        this.oldFragments.put(this.currentContentFragment, f);
      }
      f.content = this.xml.toString();
      if (this.currentSection != null) {
        // Old fragments are pushed at their end tag, in document order, and linked back to their
        // section so deletions can be tracked.
        this.currentSection.fragments.push(this.currentContentFragment);
        f.section = this.currentSection;
      }
      this.currentContentFragment = null;
      this.xml = null;
    } else if ("metadata".equals(localName) && this.oldFragments.get("default") == null) {
      // no properties
      Fragment f = new Fragment();
      // Metadata without properties still yields a default entry on the old side.
      f.content = "<properties/>";
      this.oldFragments.put("default", f);
    } else if ("section".equals(localName)) {
      // Records what preceded this section (the previous section, a toc, or default) and makes
      // this section the predecessor of the next.
      this.currentSection.previousSectionId = this.previousSectionId;
      this.previousSectionId = this.currentSection.id;
    } else if ("toc".equals(localName)) {
      // A toc becomes the predecessor as toc:N, with N counting tocs from one.
      this.tocNumber++;
      this.previousSectionId = "toc:" + this.tocNumber;
    }
  }

  /**
   * Copies a start tag with its attributes by local name, except the id attribute of xref and
   * blockxref elements.
   */
  private void openElement(XMLWriter where, String localname, Attributes attributes) throws SAXException {
    try {
      where.openElement(localname);
      for (int i = 0; i < attributes.getLength(); i++) {
        String attname = attributes.getLocalName(i);
        // ignore xref id
        if (!("xref".equals(localname) || "blockxref".equals(localname)) || !"id".equals(attname)) {
          where.attribute(attname, attributes.getValue(i));
        }
      }
    } catch (IOException ex) {
      throw new SAXException("Failed to write start tag for " + localname, ex);
    }
  }

  /**
   * Writes the compare element for a fragment which has changed.
   *
   * @param newone   the new fragment
   * @param oldone   the old fragment
   * @param fragment the fragment ID
   * @throws SAXException if writing fails
   */
  private void addCompare(Fragment newone, Fragment oldone, String fragment) throws SAXException {
    // if one of them is null or they have different MODIFIED dates
    if ((newone == null && oldone != null) || (newone != null && oldone == null) || (newone != null && oldone != null && (newone.modified != null && !newone.modified.equals(oldone.modified) || newone.modified == null && oldone.modified != null || this.autoNumbered))) {
      // Reached only when exactly one side exists, the modified stamps differ (including a missing
      // new stamp while the old one is set), or autoNumbered is set; two fragments without stamps
      // are compared only when autoNumbered is set.
      String n = newone != null ? newone.content : null;
      String o = oldone != null ? oldone.content : null;
      // A missing side is replaced by an empty fragment that RuleUtils derives from the other
      // side's content, so two strings are always compared.
      String newcontent = n == null ? RuleUtils.generateEmptyFragment(o) : n;
      String oldcontent = o == null ? RuleUtils.generateEmptyFragment(n) : o;

      // Identical strings, for example after a stamp change with no edit, produce no compare
      // element.
      if (newcontent.equals(oldcontent)) {
        // hasn't really changed!
        return;
      }

      try {
        this.output.openElement(COMPARE_ELEMENT);
        // The old side goes into content: its XML, or an empty fragment element with the id when
        // the old fragment or its content is missing or empty.
        if (oldone != null) {
          if (oldone.editid != null)
            this.output.attribute("editid", oldone.editid);

          if (oldone.labels != null && !oldone.labels.isEmpty())
            this.output.element("labels", oldone.labels);

          // add old content
          if (oldone.content != null && !oldone.content.isEmpty()) {
            this.output.openElement("content");
            this.output.writeXML(oldone.content);
            this.output.closeElement(); // content
          } else {
            this.output.openElement("content");
            this.output.openElement("fragment");
            this.output.attribute("id", fragment);
            this.output.closeElement(); // fragment
            this.output.closeElement(); // content
          }
        } else {
          this.output.openElement("content");
          this.output.openElement("fragment");
          this.output.attribute("id", fragment);
          this.output.closeElement(); // fragment
          this.output.closeElement(); // content
        }

        // COMBINED writes one diffX result of new against old inside diff, but only when the
        // report finds changes; the differ is limited by maxEvents.
        if (this.runDiffX == DiffType.COMBINED) {
          StringWriter diffout = new StringWriter();

          PSMLDiffer differ = new PSMLDiffer(this.maxEvents);
          if (!this.features.isEmpty()) {
              differ.setTextNormalizer(LexicalNormalizer.of(this.features));
          }

          DiffReport report = differ.diffWithReport(
            new StringReader(newcontent),
            new StringReader(oldcontent),
            diffout);

          if (report.hasChanges()) {
            String diffx = diffout.toString();
            this.output.openElement("diff");
            this.output.writeXML(diffx);
            this.output.closeElement();
          }
        } else if (this.runDiffX == DiffType.SPLIT) {
          // SPLIT tracks old content first and new content second. The reverse sequence, written
          // with DEL elements, goes into diff; the forward sequence is kept for
          // writeTrackedChanges, which writes it with INS elements where the fragment content
          // belongs.
          OriginTracker<String> tracker = new OriginTracker<>();
          if (!this.features.isEmpty()) {
            tracker.setTextNormalizer(LexicalNormalizer.of(this.features));
          }

          List<TrackedContent<String>> changes = new ArrayList<>();
          changes.add(toTrackedContent(oldcontent));
          changes.add(toTrackedContent(newcontent));

          TrackedSequence<String> reverseSequence = tracker.trackReverse(changes);
          TrackedSequence<String> forwardSequence = tracker.track(changes, false);

          if (hasChanges(reverseSequence) || hasChanges(forwardSequence)) {
            StringWriter psml = new StringWriter();
            TrackerXMLOutput<String> resultsOutput = new TrackerXMLOutput<>(psml);
            resultsOutput.setElement(Operator.DEL);
            resultsOutput.write(reverseSequence);

            this.output.openElement("diff");
            this.output.writeXML(psml.toString());
            this.output.closeElement();
          }
          // Store sequence to later output all change with status INS
          this.trackedFragments.put(fragment, forwardSequence);
        }
        this.output.closeElement(); // compare
      } catch (IOException ex) {
        throw new SAXException("Failed to write compare tag for fragment " + fragment, ex);
      } catch (DiffException ex) {
        throw new SAXException("Failed to run diffX for fragment " + fragment + ": " + ex.getMessage(), ex);
      }
    }
  }

  /**
   * Write tracked changes for given fragment.
   *
   * @param fragment The fragment containing tracked changes.
   * @return whether changes have been written
   * @throws SAXException When the tracking failed.
   */
  boolean writeTrackedChanges(String fragment) throws SAXException {
    // Only fragments compared in SPLIT mode have a sequence; otherwise false tells the caller to
    // write the plain content.
    TrackedSequence<String> tracked = this.trackedFragments.get(fragment);
    if (tracked == null) {
      return false;
    }

    StringWriter psml = new StringWriter();
    TrackerXMLOutput<String> resultsOutput = new TrackerXMLOutput<>(psml);
    resultsOutput.setElement(Operator.INS);
    try {
      resultsOutput.write(tracked);
      this.output.writeXML(psml.toString());
      return true;
    } catch (IOException ex) {
      throw new SAXException("Failed to write tracked changes for fragment " + fragment, ex);
    } catch (DiffException ex) {
      throw new SAXException("Failed to run forward diffX for fragment " + fragment, ex);
    }

  }

  /**
   * Adds notes for version.
   *
   * @param fragment The fragment ID
   * @param where    where to write the output
   * @throws SAXException in case of DB error
   */
  private void addNotes(String fragment, XMLWriter where) throws SAXException {
    // Notes are loaded once per handler, when the first locator closes, and serve all fragments.
    if (this.notes == null) {
      // load (if not already loaded)
      try {
        // The start date comes from the compared version unless comparing with the original, and
        // the end date comes from the current version. Example: comparing against a version dated
        // after the current version swaps them; with only an end date, it becomes the start and
        // the end is cleared.
        Date start = !this.compareOriginal && this.compareVersion != null ? this.compareVersion.getDate() : null;
        Date end = this.currentVersion == null ? null : this.currentVersion.getDate();

        if (!this.compareOriginal && (start == null && end != null || start != null && end != null && end.before(start))) {
          // swap start/end!
          Date temp = start;
          start = end;
          end = temp;
        }

        this.notes = DatabaseQuery.getXLinksByURIGroupNotesCreationBeforeAfter(this.database, this.uri, this.groupid, start, end);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load notes from DB", ex);
        throw new SAXException("Failed to load notes from DB", ex);
      }
    }

    // get notes of fragment
    List<XLink> mynotes = this.notes.get(fragment);
    String originals = this.originalNotes.get(fragment);
    // A notes element is written only when the query results or originalNotes hold something for
    // this fragment.
    if (mynotes != null || originals != null) {
      try {
        where.openElement("notes");
        if (originals != null) {
          where.writeXML(originals);
        }
        if (mynotes != null) {
          for (XLink note : mynotes) {
            PSMLContentBuilder.note(note, where);
          }
        }
        where.closeElement();
      } catch (IOException ex) {
        LOGGER.error("Failed to write notes element for {}", fragment, ex);
        throw new SAXException("Failed to write notes element for " + fragment, ex);
      }
    }

  }

  /**
   * Every call gives the same origin value.
   */
  public static TrackedContent<String> toTrackedContent(String content) {
    return new TrackedContent<>(content, "");
  }

  /**
   * Reports a change when any token's origin differs from the first token's; an empty sequence has
   * none.
   */
  private static boolean hasChanges(TrackedSequence<String> sequence) {
    String origin = sequence.isEmpty() ? null : sequence.getFirst().getOrigin();
    for (TrackedToken<String> token : sequence) {
      if (!Objects.equals(origin, token.getOrigin()))
        return true;
    }
    return false;
  }

  // Internal types

  private static final class Fragment {
    /**
     * modified and editid come from the locator, labels from its labels element, content from the
     * captured fragment XML, and section is set only for old fragments.
     */
    private @Nullable String modified = null;
    private @Nullable String editid = null;
    private @Nullable String labels = null;
    private @Nullable String content = null;
    private @Nullable Section section = null; // optional section
  }

  private static final class Section {

    /**
     * startTag begins as the serialised section start tag and grows when the title markup is
     * appended.
     */
    private final String id;
    private String startTag;
    /**
     * Fragment ids in document order; the new pass pushes at the start tag, so peek gives the
     * fragment being read.
     */
    private Stack<String> fragments = new Stack<>();
    /**
     * Old fragments that outputDocument's locator pass found deleted from this section.
     */
    private List<String> deletedFragments = new ArrayList<>();
    // number of tocs following the section
    private int tocsAfter = 0;
    /**
     * Set in the old pass to the id of what preceded the section, and cleared once the section is
     * written as deleted.
     */
    private @Nullable String previousSectionId = null;

    public Section(String id, String tag) {
      this.id = id;
      this.startTag = tag;
    }

    public void addTitle(String xml) {
      // Adds '>' when the stored tag does not end with one, then appends the title markup.
      if (!this.startTag.endsWith(">"))
        this.startTag += ">";
      this.startTag += xml;
    }

    @Override
    public boolean equals(Object o) {
      // Two sections of the same class are equal when their ids are non-null and equal; the deque
      // lookups in outputDocument rely on this to find an old section in the new document.
      if (o == null)
        return false;
      if (o.getClass() != getClass())
        return getClass().getName().equals(o.getClass().getName());
      return this.id != null && this.id.equals(((Section)o).id);
    }

  }

}
