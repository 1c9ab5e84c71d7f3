package com.obvavik.load;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.url.URLCreator;
import com.obvavik.base.util.FragmentIDsLoader;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.xref.XRef;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Step 5 of a load, in the open registration: for each registered URI,
 * <ul>
 *   <li>the properties of the metadata file ({@code <metadata>/<properties>/<property>}) become
 *   URI properties, for new URIs or when existing properties are overwritten;</li>
 *   <li>the properties of a PSML document's own metadata become the edit of its "default" fragment;</li>
 *   <li>for an overwritten PSML document, the comments on fragments that are gone move to the
 *   whole document, and the cross-references to those fragments are archived;</li>
 *   <li>the cross-references of a PSML document ({@code xref}, {@code blockxref}, {@code image},
 *   {@code link}) are recorded again, so that their targets show them;</li>
 *   <li>the documents that transclude or embed an overwritten document are listed for indexing.</li>
 * </ul>
 * New URIs marked to skip are left as they are.
 */
public final class MediateFragments extends ProgressAction {

  private record Entry(Long uriid, boolean justCreated, @Nullable File backup, @Nullable File metadata, boolean skip) {}

  private final boolean createXRefs;

  private final boolean overwriteProperties;

  private final Register.Reverts registration;

  private final List<Entry> entries = new ArrayList<>();

  private final Set<Long> publicationUpdateUris = new LinkedHashSet<>();

  private final Set<Long> transcluding = new LinkedHashSet<>();

  /**
   * @param dad                 the loading thread
   * @param createXRefs         whether to record the cross-references of the documents
   * @param overwriteProperties whether the properties of URIs that existed are replaced
   * @param eventLabels         the event labels of the load (already in the history written by the registration)
   * @param reverts             the open registration, whose database is used
   * @param url                 the folder loaded into (each URI gives its own location)
   */
  public MediateFragments(LoadingThread dad, boolean createXRefs, boolean overwriteProperties,
      String @Nullable [] eventLabels, Register.Reverts reverts, @Nullable URL url) {
    super(dad);
    this.createXRefs = createXRefs;
    this.overwriteProperties = overwriteProperties;
    this.registration = reverts;
  }

  /**
   * @param uriid       the ID of the registered URI, ignored if null
   * @param justCreated whether the registration created it
   * @param backup      the content it had before, if it was overwritten
   * @param metadata    its metadata file, if any
   * @param skip        whether a new URI needs no mediation
   */
  public void addURI(@Nullable Long uriid, boolean justCreated, @Nullable File backup, @Nullable File metadata, boolean skip) {
    if (uriid == null) return;
    this.entries.add(new Entry(uriid, justCreated, backup, metadata, skip));
    // Skipped URIs count too, since current also advances for them, so the progress reaches the
    // total.
    this.total++;
  }

  @Override
  public String name() {
    return "Mediate fragments";
  }

  /**
   * Mediates every URI added; an error fails the thread.
   */
  public void run() {
    Database db = this.registration.getDatabase();
    // A null database means the registration is not open.
    if (db == null) {
      this.parent.fail("Failed to mediate fragments: the registration is not open");
      return;
    }
    try {
      Member author = DatabaseQuery.getMemberByUsername(db, this.parent.getUsername());
      Group group = DatabaseQuery.getGroupById(db, this.parent.getGroupID());
      // Without the author and the group, nothing can be recorded, so the whole step fails.
      if (author == null || group == null) throw new DatabaseException("Unknown user or group");
      Date now = new Date();
      for (Entry e : this.entries) {
        // A cancel leaves the rest unmediated without failing the thread.
        if (this.cancelled || this.parent.wasCancelled()) return;
        this.current++;
        // The skip flag only counts for URIs without a backup; overwritten URIs are always
        // mediated.
        if (e.skip() && e.backup() == null) continue;
        URI uri = DatabaseQuery.getURIById(db, e.uriid());
        if (uri == null) continue;
        // Properties apply to external and non-PSML URIs too, as this comes before the PSML check.
        if (e.metadata() != null && (e.justCreated() || this.overwriteProperties)) properties(db, uri, e.metadata());
        if (uri.isExternal() || !URIRule.isPSML(uri)) continue;
        File source = new File(URIRule.getRealPath(uri.getPath()));
        metadata(db, author, group, uri, source, e.justCreated(), now);
        // Fragments are compared only when there was previous content to compare.
        if (e.backup() != null) fragments(db, group, uri, e.backup(), source, now);
        if (this.createXRefs) xrefs(db, author, group, uri, source, now);
        // Only a URI that existed before can already be transcluded by other documents.
        if (!e.justCreated()) transcluding(uri);
      }
    } catch (DatabaseException | FoundationException | IOException ex) {
      this.parent.fail("Failed to mediate fragments: " + ex.getMessage());
    }
  }

  /** @return the documents whose cross-references were recorded again */
  public Set<Long> getPublicationUpdateUris() {
    return this.publicationUpdateUris;
  }

  /** @return the documents that transclude or embed an overwritten document */
  public Iterable<Long> getTargetTranscludingUris() {
    return this.transcluding;
  }

  /** Sets the properties of the metadata file as URI properties. */
  private static void properties(Database db, URI uri, File metadata) throws FoundationException, IOException {
    // Keeps the order of the property names; all values of one name are set in one call.
    Map<String, List<String>> properties = new LinkedHashMap<>();
    DefaultHandler handler = new DefaultHandler() {
      private boolean inMetadata = false;
      private @Nullable List<String> values = null;
      private @Nullable StringBuilder text = null;
      @Override
      public void startElement(String ns, String localName, String qName, Attributes atts) {
        if ("metadata".equals(localName)) {
          this.inMetadata = true;
        } else if (this.inMetadata && "property".equals(localName) && atts.getValue("name") != null) {
          // Repeated properties of the same name merge their values.
          this.values = properties.computeIfAbsent(atts.getValue("name"), k -> new ArrayList<>());
          if (atts.getValue("value") != null) this.values.add(atts.getValue("value"));
        } else if (this.values != null && "value".equals(localName)) {
          this.text = new StringBuilder();
        } else if (this.values != null && ("xref".equals(localName) || "link".equals(localName)) && atts.getValue("uriid") != null) {
          // For xref and link values, the target uriid is stored, not their text.
          this.values.add(atts.getValue("uriid"));
        }
      }
      @Override
      public void endElement(String ns, String localName, String qName) {
        if ("metadata".equals(localName)) this.inMetadata = false;
        else if ("property".equals(localName)) this.values = null;
        else if ("value".equals(localName) && this.text != null && this.values != null) {
          // Empty value elements are dropped.
          if (!this.text.isEmpty()) this.values.add(this.text.toString());
          this.text = null;
        }
      }
      @Override
      public void characters(char[] ch, int start, int length) {
        if (this.text != null) this.text.append(ch, start, length);
      }
    };
    parse(metadata, handler);
    for (Map.Entry<String, List<String>> p : properties.entrySet()) {
      URIRule.setURIProperty(uri, db, p.getKey(), p.getValue());
    }
  }

  /**
   * Stores the properties of the document's metadata ({@code <metadata>/<properties>}) as the edit of its
   * "default" fragment, where the resolved content and the publications read the metadata from.
   */
  private static void metadata(Database db, Member author, Group group, URI uri, File source, boolean original, Date now)
      throws DatabaseException, FoundationException, IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    parse(source, new DefaultHandler() {
      private boolean inMetadata = false;
      private int depth = 0;
      @Override
      public void startElement(String ns, String localName, String qName, Attributes atts) {
        if ("metadata".equals(localName)) this.inMetadata = true;
        // Copying starts at a properties element inside metadata; depth counts the copied elements
        // still open, so nested ones are copied too.
        if (this.depth == 0 && !(this.inMetadata && "properties".equals(localName))) return;
        this.depth++;
        xml.openElement(localName, true);
        for (int i = 0; i < atts.getLength(); i++) xml.attribute(atts.getLocalName(i), atts.getValue(i));
      }
      @Override
      public void endElement(String ns, String localName, String qName) {
        // The metadata flag is cleared only outside the copy.
        if (this.depth > 0) {
          this.depth--;
          xml.closeElement();
        } else if ("metadata".equals(localName)) {
          this.inMetadata = false;
        }
      }
      @Override
      public void characters(char[] ch, int start, int length) {
        if (this.depth > 0) xml.writeText(ch, start, length);
      }
    });
    // Nothing is stored when the document has no metadata properties.
    if (xml.toString().isEmpty()) return;
    // The type depends on whether the registration just created the URI.
    XLinkRule.createEditXLink(uri, "default", uri.getDisplayTitle(), original ? "Documentation-Original" : "Documentation", null,
        true, group, null, null, xml.toString(), "application/vnd.obvavik.psml+xml", now, author, db);
  }

  /** Moves the comments of the fragments that are gone to the whole document, and archives the xrefs to them. */
  private void fragments(Database db, Group group, URI uri, File backup, File source, Date now)
      throws DatabaseException, FoundationException, IOException {
    FragmentIDsLoader before = new FragmentIDsLoader();
    FragmentIDsLoader after = new FragmentIDsLoader();
    parse(backup, before);
    parse(source, after);
    Set<String> gone = new HashSet<>(before.getFragmentIDs());
    gone.removeAll(after.getFragmentIDs());
    // The default fragment is never gone, as the comments move to it.
    gone.remove("default");
    Locator whole = null;
    for (Locator loc : uri.getLocatorsCol()) {
      String fragment = loc.getFragment();
      if (fragment == null || !gone.contains(fragment)) continue;
      XLinkRule.archiveReverseXRefsForFragment(db, uri, fragment, group, now);
      for (LocatorForXLink lfx : loc.getXLinksForLocatorCol(null)) {
        if (!XLinks.isComment(lfx.getXLink())) continue;
        // Looked up once, and only when a comment has to move.
        if (whole == null) whole = LocatorRule.getLocatorByURIFragment(db, uri, "default");
        // Links other than comments stay on the locator of the removed fragment.
        whole.addXLinksForLocator(lfx);
      }
      this.parent.updateStatus(ProcessStage.Status.INPROGRESS, "Fragment " + fragment + " of " + uri.getDecodedPath() + " removed");
    }
  }

  /** Records the cross-references of the document again, replacing those of its previous content. */
  private void xrefs(Database db, Member author, Group group, URI uri, File source, Date now)
      throws DatabaseException, FoundationException, IOException {
    // Collected first so that no deletion happens while the locator collections are iterated; the
    // set holds each link once, even when several locators share it.
    Set<XLink> old = new LinkedHashSet<>();
    for (Locator loc : uri.getLocatorsCol()) {
      for (LocatorForXLink lfx : loc.getXLinksForLocatorCol(null)) {
        if (lfx.getRole() != null && lfx.getRole().startsWith("xref-source")) old.add(lfx.getXLink());
      }
    }
    for (XLink xl : old) XLinkRule.deleteXLink(db, xl);

    List<XRef> found = new ArrayList<>();
    parse(source, new DefaultHandler() {
      private final Deque<String> fragments = new ArrayDeque<>();
      @Override
      public void startElement(String ns, String localName, String qName, Attributes atts) {
        // The id of the enclosing fragment, or "default" outside any fragment.
        String fragment = this.fragments.isEmpty() ? "default" : this.fragments.peek();
        if (PSMLContentUtils.isFragmentElement(localName)) {
          // Pushed for every fragment element, an id-less one inheriting its parent's, so each pop
          // in endElement matches.
          this.fragments.push(atts.getValue("id") != null ? atts.getValue("id") : fragment);
        } else if ("xref".equals(localName) || "blockxref".equals(localName) || "image".equals(localName) || "link".equals(localName)) {
          found.add(new XRef(uri, fragment, atts, localName, false, false));
        }
      }
      @Override
      public void endElement(String ns, String localName, String qName) {
        if (PSMLContentUtils.isFragmentElement(localName)) this.fragments.pop();
      }
    });
    // The folder of the document, passed as the base of the targets: "/ps/g/docs/a.psml" gives
    // "/ps/g/docs".
    String folder = uri.getPath().substring(0, uri.getPath().lastIndexOf('/'));
    // Checked exceptions and a null URI become a FoundationException, the only type the lambda may
    // throw.
    URLCreator urls = (href, d, external) -> {
      try {
        URI u = URIRule.createURIForURLDocidBehaviorDescUserTitleType(d, null, RuleUtils.urlEncodeNormalize(href), null,
            null, null, null, null, external);
        if (u == null) throw new FoundationException("Unable to create URL " + href);
        return u;
      } catch (DatabaseException | MalformedURLException ex) {
        throw new FoundationException(ex.getMessage(), ex);
      }
    };
    for (XRef x : found) {
      x.retrieveTarget(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), folder, urls);
      URI target = x.getTargetURI();
      // An unresolved target is reported as a warning at most and skipped; the load goes on.
      if (target == null) {
        if (x.getWarning() != null) this.parent.updateStatus(ProcessStage.Status.WARNING, x.getWarning());
        continue;
      }
      // The role is "xref-" plus the display, or "xref-document" without one; missing fragments
      // become "default".
      XLinkRule.createXRefXLink(group, "xref-" + (x.getDisplay() == null ? "document" : x.getDisplay()), x.getTitle(),
          author, x.getLabels(), x.getType(), x.getReverseLink(), x.getReverseTitle(), x.getReverseType(), uri,
          x.getSourceFragment() == null ? "default" : x.getSourceFragment(), target,
          x.getTargetFragment() == null ? "default" : x.getTargetFragment(), now, db);
      // Only documents with at least one recorded cross-reference are listed.
      this.publicationUpdateUris.add(uri.getId());
    }
  }

  /** Lists the documents that transclude or embed this one. */
  private void transcluding(URI uri) {
    for (Locator loc : uri.getLocatorsCol()) {
      for (LocatorForXLink lfx : loc.getXLinksForLocatorCol(null)) {
        // Only "xref-link" links are followed, and only their transclude and embed sources with a
        // URI are listed.
        if (!"xref-link".equals(lfx.getRole())) continue;
        for (LocatorForXLink src : lfx.getXLink().getLocatorsForXLinkCol()) {
          String role = src.getRole();
          URI from = src.getLocator().getURI();
          if (role != null && role.startsWith("xref-source") && from != null
              && ("transclude".equals(src.getLabel()) || "embed".equals(src.getLabel()))) {
            this.transcluding.add(from.getId());
          }
        }
      }
    }
  }

  private static void parse(File file, DefaultHandler handler) throws FoundationException, IOException {
    try (InputStream in = Files.newInputStream(file.toPath())) {
      XMLHelpers.parse(in, handler);
    }
  }
}
