/*
 * Extends a prompt template's user content with a main document, related documents and help
 * articles. Documents are turned into data URIs by one attachment manager, created on first use
 * with the redaction engine. Each data URI is stored in the parameters map under the name that an
 * Attachment entry refers to. Each addition also appends delimiter text so the pieces can be told
 * apart. Both the template and the parameters map are changed in place, so the map must accept put
 * calls.
 */
package com.obvavik.ai.core;

import com.obvavik.ai.util.Help;
import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.util.Map;

import net.obvavik.ai.prompt.Attachment;
import net.obvavik.ai.prompt.PromptTemplate;
import net.obvavik.ai.prompt.TextTemplate;

import org.jspecify.annotations.Nullable;

public class TemplateBuilder {

  private final Database db;

  private final Group group;

  private final Member member;

  private final PromptTemplate template;

  private final Map<String, String> parameters;

  private final RedactionEngine redaction;

  /**
   * One counter is shared by related documents and help articles, so the labels run 1, 2, 3 across
   * both kinds in the order they are added.
   */
  private int relatedIndex = 0;

  private @Nullable AttachmentManager attachmentManager = null;

  public TemplateBuilder(Database db, Group group, Member member, PromptTemplate template, Map<String, String> parameters, RedactionEngine redaction) {
    this.db = db;
    this.group = group;
    this.member = member;
    this.template = template;
    this.parameters = parameters;
    this.redaction = redaction;
  }

  public void addDocument(URI uri) throws IntelligenceException {
    addDocument(uri, null, null);
  }

  public void addDocument(URI uri, @Nullable Publication publication, @Nullable Map<String, String> metadata) throws IntelligenceException {
    var manager = ensureManager(db, group, member);
    // Attach the document
    try {
      // The main document always uses the "document" parameter, so a second call replaces the
      // earlier data.
      parameters.put("document", manager.asDataURI(uri, publication, metadata));
    } catch (Exception ex) {
      throw new IntelligenceException("Unable to attach document to prompt", ex);
    }
    // Add the document
    boolean hasDocumentAttachment = template.listAttachmentRefs().contains("document");
    // If the template already places a "document" attachment, only the parameter is set. Otherwise
    // the attachment is appended between IMAGE or DOCUMENT markers, chosen by whether the media
    // type starts with "image".
    if (!hasDocumentAttachment) {
      String filename = URIRule.getFilename(uri)[0];
      if (uri.getType().startsWith("image")) {
        template.addUser(new TextTemplate("\n=== BEGIN IMAGE: "+filename+" ===\n"));
      } else {
        template.addUser(new TextTemplate("\n=== BEGIN DOCUMENT: "+filename+" ===\n"));
      }
      template.addUser(new Attachment("document"));
      if (uri.getType().startsWith("image")) {
        template.addUser(new TextTemplate("\n=== END IMAGE ===\n"));
      } else {
        template.addUser(new TextTemplate("\n=== END DOCUMENT ===\n"));
      }
    }
  }

  public void addRelatedHelp(String path) throws IntelligenceException {
    try {
      String content = Help.loadArticleAsMarkdown(path);
      var filename = URIRule.getFilenameAsString(path);
      // A help article is inlined as text rather than attached. The pre-increment gives it the
      // next number, and the END marker reuses that number.
      template.addUser(new TextTemplate("\n=== BEGIN ATTACHED DOCUMENT "+ (++this.relatedIndex) +": "+filename+" ===\n"));
      template.addUser(new TextTemplate(content));
      template.addUser(new TextTemplate("\n=== END ATTACHED DOCUMENT "+this.relatedIndex+" ===\n"));
    } catch (Exception ex) {
      // Any failure is wrapped, so callers only handle IntelligenceException.
      throw new IntelligenceException("Unable to attach related help article to prompt", ex);
    }
  }

  public void addRelated(URI uri) throws IntelligenceException {
    addRelated(uri, null, null);
  }

  public void addRelated(URI uri, @Nullable Publication publication, @Nullable Map<String, String> metadata) throws IntelligenceException {
    // The name uses the count before it is incremented below. The first related document, with no
    // help added before it, is stored as related_document_0 but labelled 1. A help article added
    // earlier shifts both.
    String parameterName = "related_document_"+this.relatedIndex;
    // Ensure we've an attachment manager
    var manager = ensureManager(db, group, member);
    // Attach the document
    try {
      parameters.put(parameterName, manager.asDataURI(uri, publication, metadata));
    } catch (Exception ex) {
      throw new IntelligenceException("Unable to attach related document to prompt", ex);
    }
    // Add a place holder so it can be sent
    String filename = URIRule.getFilenameAsString(uri.getDecodedPath());
    if (uri.getType().startsWith("image")) {
      template.addUser(new TextTemplate("\n=== BEGIN ATTACHED IMAGE "+(++this.relatedIndex)+": "+filename+" ===\n"));
    } else {
      template.addUser(new TextTemplate("\n=== BEGIN ATTACHED DOCUMENT "+(++this.relatedIndex)+": "+filename+" ===\n"));
    }
    template.addUser(new Attachment(parameterName));
    if (uri.getType().startsWith("image")) {
      template.addUser(new TextTemplate("\n=== END ATTACHED IMAGE "+this.relatedIndex+" ===\n"));
    } else {
      template.addUser(new TextTemplate("\n=== END ATTACHED DOCUMENT "+this.relatedIndex+" ===\n"));
    }
  }

  /**
   * The manager is created only on the first attachment. Later calls return that same manager
   * whatever arguments they pass.
   */
  private AttachmentManager ensureManager(Database db, Group group, Member member) {
    if (this.attachmentManager == null) {
      this.attachmentManager = new AttachmentManager(db, group, member);
      this.attachmentManager.setRedactionEngine(this.redaction);
    }
    return this.attachmentManager;
  }

}
