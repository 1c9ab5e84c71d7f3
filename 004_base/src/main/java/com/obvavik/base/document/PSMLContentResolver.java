/*
 * Builds a PSML XML description of one URI on demand and returns it as a UTF-8 input stream.
 * getContent uses the supplied fetcher, or creates one for an external or internal URI, and checks
 * the group. It then configures a PSMLContentBuilder with the release and draft member and writes
 * one of four shapes: the default fragment or its metadata, a named fragment with optional locator
 * details, a PSML document rebuilt from stored structure or from parsed source, or a metadata
 * document listing its other fragments. The setters take effect only if called before getContent,
 * which closes the fetcher in a finally block. FragmentLoader parses the source PSML lazily, at
 * most once, to answer fragment queries.
 */
package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.ExternalURIFetcher;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PSMLContentResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLContentResolver.class);

  /**
   * Any implementation of the {@link URIFetcher} interface should work so we do not need to
   * distinguish between file system or database storage.
   */
  private @Nullable URIFetcher uriFetch;

  private final Database db;

  private final URI uri;

  /**
   * May be null only for an external URI, because for an internal URI with no matching group
   * getContent throws a DatabaseException, which is rethrown as a URIException.
   */
  private final @Nullable String groupName;

  /**
   * The release ID, or 0 for the original version.
   */
  private Long releaseId;

  /**
   * "default" selects the default fragment branch, any other non-null value selects a named
   * fragment, and null builds output for the whole document.
   */
  private @Nullable String fragment = null;

  /**
   * When true, a named fragment is wrapped in a document-fragment element with its locator
   * details, and the default fragment is replaced by its metadata.
   */
  private boolean fragmentinfo = false;

  private boolean reversexrefs = true;

  /**
   * When set, it is passed to the builder, and for named fragments the last edit is checked for
   * draft status.
   */
  private @Nullable Long draftMemberId = null;

  public PSMLContentResolver(final Database database, final URI uri, final String groupName) {
    this.db = database;
    this.uri = uri;
    this.groupName = groupName;
  }

  /**
   * With a supplied fetcher, getContent skips its status check but still closes the fetcher at the
   * end.
   */
  PSMLContentResolver(final Database database, final URI uri, final URIFetcher uriFetcher,
      final String groupName) {
    this.db = database;
    this.uri = uri;
    this.uriFetch = uriFetcher;
    this.groupName = groupName;
  }

  public void setReleaseId(final Long releaseid) {
    this.releaseId = releaseid;
  }

  public void setFragment(final String fragment, final @Nullable Long memberId,
      final boolean fragmentInfo, final boolean reversexrefs) {
    this.fragment = fragment;
    this.draftMemberId = memberId;
    this.fragmentinfo = fragmentInfo;
    this.reversexrefs = reversexrefs;
  }

  /**
   * Returns an input stream on the XML of the content object generated on the fly. It uses the
   * stored XML structure or the original content.
   * @return InputStream of the XML generated on the fly.
   * @throws URIException If the URIFetcher has status error or it cannot be read.
   */
  public InputStream getContent() throws URIException {
    try {

      // Summary about the document
      XMLWriter psml = new XMLStringWriter(XML.NamespaceAware.Yes);

      try {
        // A fetcher created here must report SUCCESS or the request fails before any database
        // work.
        if (this.uriFetch == null) {
          if (URIs.isExternal(this.uri))
            this.uriFetch = new ExternalURIFetcher(URIRule.getURIString(this.uri), null);
          else
            this.uriFetch = new InternalURIFetcher(this.uri, null);

          if (this.uriFetch.getStatus() != URIFetcherStatus.SUCCESS)
            throw new URIException(
                "URIFetcher Status: " + this.uriFetch.getStatus() + " Message: " + this.uriFetch.getStatusMessage());
        }

        // Validate the group exists
        final Group group = this.groupName == null ? null : DatabaseQuery.getGroupByName(this.db, this.groupName);
        // External URIs may proceed with a null group; internal URIs need the group to exist.
        if (group == null && !URIs.isExternal(this.uri))
          throw new DatabaseException("Group name=" + this.groupName + " does not exist");

        final PSMLContentBuilder builder = new PSMLContentBuilder(this.uri, group, this.db);

        XLink release = null;

        // Set the version based on release ID
        if (this.releaseId != null && this.releaseId == 0) {
          builder.setOriginalVersion();
        } else if (this.releaseId != null) {
          // release stays null when releaseId is null or 0, and it decides the date used for the
          // structure lookup further down.
          release = DatabaseQuery.getXLinkById(this.db, this.releaseId);
          builder.setVersion(release);
        }

        if (this.draftMemberId != null) {
          builder.setDraftMemberId(this.draftMemberId);
        }

        // With fragment "default" and fragmentinfo true, only metadata is written; otherwise the
        // default fragment itself is written.
        if ("default".equals(this.fragment)) {
          final MetadataFragmentLoader loader = new MetadataFragmentLoader();
          // Add metadata with fragment info
          if (this.fragmentinfo) {
            builder.metadata(psml, loader);
          } else {
            builder.fragment(this.fragment, loader, true, false, psml);
          }
        } else if (this.fragment != null) {
          // Original XML for PSML to get content, metadata otherwise
          final PSMLContentBuilder.FragmentDetailsLoader loader = "application/vnd.obvavik.psml+xml".equals(this.uri.getType()) ? new FragmentLoader(this.uriFetch) : new MetadataFragmentLoader();
          // check the fragment locator
          final Iterator<Locator> locs = this.uri.getLocators(Predicates.predicateLocatorFragment(this.db, this.fragment));
          // Only the first locator matching the fragment is used, and loc is null when none
          // matches.
          final Locator loc = locs.hasNext() ? locs.next() : null;
          // Write locator
          if (this.fragmentinfo) {
            psml.openElement("document-fragment");
            if (this.draftMemberId != null) {
              final XLink edit = builder.loadLastEditFragmentFromDB(this.fragment, false);
              // The draft attribute is added only when the last edit's status is exactly
              // Documentation-Draft.
              if (edit != null && "Documentation-Draft".equals(edit.getStatus())) {
                psml.attribute("draft", "true");
              }
            }
            builder.locator(loc, this.fragment, loader, this.reversexrefs, psml);
          }
          // Write the fragment which could fail if the fragment does not exist
          if (!builder.fragment(this.fragment, loader, true, false, psml) ||
                  (loc != null && !this.fragment.equals(loc.getFragment()))) {
            // If the fragment cannot be written, or the locator names a different fragment, a
            // fresh writer replaces all output so far. The result is then a lone empty
            // document-fragment element, or nothing when fragmentinfo is false.
            psml = new XMLStringWriter(XML.NamespaceAware.Yes);
            if (this.fragmentinfo)
              psml.emptyElement("document-fragment");
          } else if (this.fragmentinfo) {
            // Closes the document-fragment element opened above, which is still open only on the
            // success path.
            psml.closeElement();
          }
        } else if ("application/vnd.obvavik.psml+xml".equals(this.uri.getType())) {
          // Date chosen: the release date when a release was loaded; the URI creation date when
          // releaseId is 0; otherwise null.
          final XLink structure = DatabaseQuery.getXLinkURIStructure(this.db, this.uri, group,
                  release != null ? release.getDate() : this.releaseId != null ? this.uri.getDateCreated() : null);

          if (structure == null) {
            // Without stored structure, the output is rebuilt by parsing the source PSML. The
            // warning is logged only when the fetcher has no file.
            if (this.uriFetch.getFile() == null)
              LOGGER.warn("Structure xlink not found for URI ID: {}", this.uri.getId());
            parsePSML(builder, psml);
          } else {
            // Only the data of the structure XLink's first content is parsed.
            parseStructure(builder, psml, structure.getContents().next().getData());
          }
        } else {
          final MetadataFragmentLoader loader = new MetadataFragmentLoader();
          // Add the document info and content
          builder.document(null, psml);
          // Document info
          builder.documentInfo(psml);
          // Fragment info
          builder.fragmentInfo(psml, loader);
          // Add metadata for all fragments
          builder.metadata(psml, loader);
          // List the fragments other than the default one, if any
          final Collection<Locator> locs = this.uri.getLocatorsCol();
          // Example: locators {default} give no fragments element; locators {default, 2} give a
          // fragments element containing fragment 2 only.
          if (!locs.isEmpty() && (locs.size() != 1 || !"default".equals(locs.iterator().next().getFragment()))) {
            psml.openElement("fragments");
            for (final Locator loc : locs) {
              if (!"default".equals(loc.getFragment())) {
                builder.fragment(loc.getFragment(), loader, true, true, psml);
              }
            }
            psml.closeElement();
          }
          psml.closeElement();
        }
      } finally {
        if (this.uriFetch != null)
          this.uriFetch.close();
      }

      // Result
      return new ByteArrayInputStream(psml.toString().getBytes(StandardCharsets.UTF_8));
    } catch (final DatabaseException | IOException ex) {
      // Database and I/O failures from any branch both reach the caller as a URIException.
      throw new URIException(ex);
    }
  }

  /**
   * Parse the source PSML.
   * @throws IOException If the input stream cannot be read
   * @throws URIException If the input stream is not valid PSML
   */
  private void parsePSML(final PSMLContentBuilder builder, final XMLWriter psml) throws IOException, URIException {
    try {
      // Set the handlers and parse the source PSML
      XMLHelpers.parse(this.uriFetch.getContent(), new PSMLContentHandler(builder, psml));
    } catch (final FoundationException ex) {

      LOGGER.error("Failed to parse original XML for URIID {}: {}", this.uri.getId(), ex.getMessage(), ex);
      throw new URIException(ex);
    }
  }

  /**
   * Parse the structure XML from the database
   * @throws URIException If the input stream is not valid PSML
   */
  private void parseStructure(final PSMLContentBuilder builder, final XMLWriter psml, final String structure)
      throws URIException {
    final PSMLStructureHandler handler = new PSMLStructureHandler(builder, psml, this.uriFetch);
    try {
      // The structure string is encoded as UTF-8 bytes so it can be parsed from a stream.
      XMLHelpers.parse(new ByteArrayInputStream(structure.getBytes(StandardCharsets.UTF_8)), handler);
    } catch (final FoundationException ex) {
      LOGGER.error("Failed to parse structure XML: {}", ex.getMessage(), ex);
      throw new URIException(ex);
    }
  }

  /**
   * Answers fragment-detail queries from the source PSML, parsing it only on the first query.
   */
  private static class FragmentLoader implements PSMLContentBuilder.FragmentDetailsLoader {

    private final PSMLFragmentLoader loader = new PSMLFragmentLoader();
    private final URIFetcher fetcher;
    private boolean loaded = false;

    FragmentLoader(final URIFetcher uriFetcher) {
      this.fetcher = uriFetcher;
    }

    /**
     * Parse and read errors are only logged, and loaded is set anyway. A failed parse is not
     * retried, and later queries return whatever PSMLFragmentLoader collected.
     */
    private void ensureLoaded() {
      if (!this.loaded) {
        try {
          XMLHelpers.parse(this.fetcher.getContent(), this.loader);
        } catch (final FoundationException ex) {
          LOGGER.error("Failed to parse original XML: {}", ex.getMessage(), ex);
        } catch (final IOException ex) {
          LOGGER.error("Failed to read original XML: {}", ex.getMessage(), ex);
        }
        this.loaded = true;
      }
    }

    @Override
    public @Nullable String getFragmentContent(final String fragmentID) {
      ensureLoaded();
      return this.loader.getFragmentContent(fragmentID);
    }

    @Override
    public @Nullable String getLocatorContent(final String fragmentID) {
      ensureLoaded();
      return this.loader.getLocatorContent(fragmentID);
    }

    @Override
    public @Nullable String getLabels(final String fragmentID) {
      ensureLoaded();
      return this.loader.getLabels(fragmentID);
    }

    @Override
    public @Nullable String getModifiedDate(final String fragmentID) {
      ensureLoaded();
      return this.loader.getModifiedDate(fragmentID);
    }

    @Override
    public @Nullable String getStructureModifiedDate() {
      ensureLoaded();
      return this.loader.getStructureModifiedDate();
    }

    @Override
    public Collection<String> getFragments() {
      ensureLoaded();
      return this.loader.getFragments();
    }
  }

}
