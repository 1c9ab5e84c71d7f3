/*
 * Turns a generator request into a filled prompt template. The constructor reads the prompt ID,
 * optional publication ID and the "parameter."-prefixed values; buildTemplate then resolves the
 * template, picks the group's redaction engine and feeds the current and related documents to a
 * TemplateBuilder. getRedaction returns NOP until buildTemplate has run, so callers should read it
 * afterwards. Problems are reported through the response's error and a null template.
 */
package com.obvavik.ai.core;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.publication.NumberedTOC;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.obvavik.ai.prompt.PromptTemplate;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AIRequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(AIRequest.class);

  private final GeneratorRequest req;
  private final Map<String, String> parameters = new HashMap<>();
  private final String promptId;
  private final String publicationId;

  private RedactionEngine redaction = RedactionEngine.NOP;

  public AIRequest(GeneratorRequest req) {
    this.req = req;
    // A request without a prompt parameter fails here with a NullPointerException.
    this.promptId = Objects.requireNonNull(req.getParameter(StandardParameters.prompt));
    this.publicationId = req.getParameter(StandardParameters.publicationid, "");
    // Strips the ten-character "parameter." prefix, so "parameter.tone" is stored under "tone",
    // with a missing value read as "".
    req.getParameters().keySet().stream()
        .filter(p -> p.startsWith("parameter."))
        .forEach(p -> this.parameters.put(p.substring(10), req.getParameter(p, "")));
  }

  /**
   * @return The prompt template or null if a problem occurred.
   */
  public @Nullable PromptTemplate buildTemplate(GeneratorResponse res) {
    final Database db = this.req.getDatabase();
    final Member member = this.req.getMember();
    final Group group = this.req.getGroup();
    final URI uri = this.req.getURI();
    // Only checked when assertions are enabled; the lookups below rely on these being non-null.
    assert uri != null && member != null && group != null;

    PromptTemplate template = Prompts.getPromptTemplate(this.promptId, uri, group);
    if (template == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid prompt ID");
      return null;
    }
    // Replaces NOP with the group's engine; the same engine is given to the builder, and
    // getRedaction returns it.
    this.redaction = RedactionEngine.getInstance(group);
    TemplateBuilder templateBuilder = new TemplateBuilder(db, group, member,
        template, this.parameters, this.redaction);

    try {
      // Is there a publicationid
      Publication publication = null;
      Map<String, String> publicationMetadata = null;
      // An empty ID skips the lookup; an unknown ID leaves both publication and its metadata null.
      if (!this.publicationId.isEmpty()) {
        publication = Publications.getPublicationByPublicationIDGroup(db, this.publicationId, group);
        if (publication != null) {
          publicationMetadata = Publications.loadPublicationMetadata(db, publication, group, null);
        }
      }

      // add the current document?
      boolean hasDocumentAttachment = template.listAttachmentRefs().contains("document");
      boolean includeDocument = this.req.getParameter("include-document", false);
      // The current document is attached when the template refers to a "document" attachment or
      // the request sets include-document.
      if (hasDocumentAttachment || includeDocument) {
        // checkAttachment has already set the error, so returning null ends the build without
        // attaching anything.
        if (!checkAttachment(uri, res)) return null;

        templateBuilder.addDocument(uri, publication, publicationMetadata);

      }

      // add any extra documents
      List<Long> relatedIds = getUris(this.req);
      if (!relatedIds.isEmpty()) {
        NumberedTOC toc = null;
        if (publication != null) {
          // A numbered TOC is only built when a publication was found, and is used to tell which
          // related documents belong to it.
          toc = PublicationManager.singleton().getNumberedTOC(this.req.getDatabase(), publication, true);
        }
        UserDetails userdetails = new UserDetailsManager().get(db, member.getId(), false); // Rights already checked?
        for (Long uriid : relatedIds) {
          URI relatedUri = DatabaseQuery.getURIById(db, uriid);
          // One unknown, unsupported or oversized related URI aborts the whole request, while URIs
          // the member cannot access are skipped silently below.
          if (!checkAttachment(relatedUri, res)) return null;

          assert relatedUri != null;
          if (URIRule.userHasAccess(relatedUri, userdetails, db)) {
              boolean inPublication = false;
              // Only PSML documents inside the publication tree get the publication and its
              // metadata; all others are added without them.
              if (toc != null && URIRule.isPSML(relatedUri)) {
                inPublication = toc.getPublicationTree().containsTree(uriid);
              }

              templateBuilder.addRelated(relatedUri, inPublication ? publication : null, inPublication ? publicationMetadata : null);
          }
        }
      }
    } catch (Exception ex) {
      // Any failure while attaching becomes a server error and a null template.
      LOGGER.error("Unable to attach document to prompt", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "AI not supported");
      return null;
    }
    return template;
  }

  public String getPromptId() {
    return this.promptId;
  }

  public Map<String, String> getParameters() {
    return this.parameters;
  }

  public RedactionEngine getRedaction() {
    return this.redaction;
  }

  private List<Long> getUris(GeneratorRequest req) {
    String uris = req.getParameter(StandardParameters.uris);
    // A missing or empty uris parameter yields an empty list.
    if (uris == null || uris.isEmpty()) return List.of();

    List<Long> uriids = new ArrayList<>();
    // Entries that are not numbers are logged and dropped, e.g. "12,abc,34" gives [12, 34].
    for (String uri : Strings.split(uris, ',')) {
      try {
        uriids.add(Long.parseLong(uri));
      } catch (NumberFormatException ex) {
        LOGGER.warn("Unable to parse URI: {}", uri);
      }
    }
    return uriids;
  }

  private boolean checkAttachment(@Nullable URI uri, GeneratorResponse res) {
    if (uri == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid URI");
      return false;
    }
    // The media type must be one in AttachmentManager's SUPPORTED list.
    boolean isSupported = AttachmentManager.isSupportedType(uri);
    if (!isSupported) {
      res.setError(GeneratorStatus.BAD_REQUEST, "This type of document is not supported");
      return false;
    }
    // A null size passes; the limit is 10,000,000 bytes, so a size of 10,000,001 is rejected.
    if (uri.getSize() != null && uri.getSize() > 10000000L) {
      res.setError(GeneratorStatus.BAD_REQUEST, "This document is too large");
      return false;
    }
    return true;
  }

}
