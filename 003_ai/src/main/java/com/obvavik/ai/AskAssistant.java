/*
 * Answers a user's question with retrieval-augmented generation. It checks that AI is enabled,
 * that the question is not blank, and that the model is configured and has a client. It then
 * retrieves up to maxChunks chunks from the group's store, or from the help store when there is no
 * group, ranks them into documents and keeps the first maxDocs. From those it builds a prompt
 * holding the system instruction, the attached documents and the question, and sends it to the
 * chat client. Whether a group is present decides the permission check, the retriever, the way the
 * prompt is built and the access filtering of the listed documents.
 */
package com.obvavik.ai;

import com.obvavik.ai.chat.AIChatRequest;
import com.obvavik.ai.chat.ChatApiClient;
import com.obvavik.ai.chat.ChatApiClients;
import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.core.AIResponse;
import com.obvavik.ai.core.IntelligenceConfigException;
import com.obvavik.ai.core.IntelligenceException;
import com.obvavik.ai.core.RedactionEngine;
import com.obvavik.ai.core.TemplateBuilder;
import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.ai.search.DocumentRanker;
import com.obvavik.ai.search.DocumentRetriever;
import com.obvavik.ai.search.EmbeddingHit;
import com.obvavik.ai.search.RankConfig;
import com.obvavik.ai.search.RankedDocument;
import com.obvavik.ai.search.RankingMode;
import com.obvavik.ai.util.Requests;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.content.retriever.ContentRetriever;
import dev.langchain4j.rag.query.Query;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obvavik.ai.prompt.PromptTemplate;
import net.obvavik.ai.prompt.TextTemplate;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API to answer a question using retrieved documents (RAG).
 *
 * @uri.param question The question the user is asking.
 *
 */
@Requires(parameters = {"question"})
public final class AskAssistant implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(AskAssistant.class);

  // Set as the system message of every prompt built by getPromptTemplate.
  private static final String DEFAULT_SYSTEM_PROMPT = """
      Answer the question based strictly on the following documents.
      You don't need to provide any additional context or specify that your answer is related to any of the documents.
      Keep your tone friendly and positive.
      """;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Requests without a group, which are answered from help, only need an authenticated internal
    // user; group requests need a member who can view the group.
    Group group = req.getGroup();
    if (group == null) return new AuthenticatedInternalCheck();
    return new ViewMemberCheck(req.getAuthenticatedMember(), new ViewGroupCheck(group));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Member member = req.getAuthenticatedMember();
    String question = req.getParameter(StandardParameters.question);
    Group group = req.getGroup();
    // Defaults apply when the parameters are absent: 100 chunks are retrieved, at most 5 documents
    // are kept, and documents are ranked by DOC_MAX_CHUNK.
    int maxChunks = Requests.getMaxChunksParameter(req, 100);
    int maxDocs = Requests.getMaxDocsParameter(req, 5);
    RankingMode rank = Requests.getRankParameter(req, RankingMode.DOC_MAX_CHUNK);
    assert member != null && question != null;

    AIConfig config = AIConfig.getInstance();

    // The model is resolved before the checks below, falling back to the configured default model.
    String model = req.getParameter("model", config.getModelsConfig().defaultModel());
    // Check config
    if (!config.isEnabled()) {
      res.setError(GeneratorStatus.NOT_IMPLEMENTED, "AI not enabled");
      return;
    }

    if (question.isBlank()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Question cannot be empty");
      return;
    }

    if (!config.getModelsConfig().hasModel(model)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The model is not supported.");
      return;
    }

    ChatApiClient client = ChatApiClients.getByModel(model);
    if (client == null) {
      res.setError(GeneratorStatus.UNAVAILABLE, "No AI client available for this model, check configuration.");
      return;
    }

    // Get related documents
    EmbeddingManager manager = EmbeddingManager.getInstance();
    // A null group selects the help retriever, so help questions never search project content.
    ContentRetriever retriever = group == null ? manager.getHelpRetriever(maxChunks) : manager.getRetriever(group, maxChunks);
    Query ragQuery = new Query(question);
    List<Content> contents = retriever.retrieve(ragQuery);

    // Rank the documents using the default ranking configuration
    List<EmbeddingHit> hits = contents.stream().map(EmbeddingHit::fromContent).toList();
    // Ranking groups chunk hits into documents under RankConfig.defaults for the chosen mode. The
    // subList then keeps the leading documents, for example indexes 0 to 4 of 8 ranked documents
    // when maxDocs is 5, or all 3 when only 3 were ranked.
    List<RankedDocument> docs = DocumentRanker.rank(hits, RankConfig.defaults(rank));
    docs = docs.subList(0, Math.min(docs.size(), maxDocs));

    // Configure the prompt
    Database db = req.getDatabase();
    // The params to send to the AI
    HashMap<String, String> parameters = new HashMap<>();
    // The parameters map starts empty and is filled while the template is built, then passed
    // unchanged to the chat request.
    PromptTemplate template = getPromptTemplate(maxDocs, group, db, member, docs, question, parameters);

    AIResponse response;

    try {
      AIChatRequest chatRequest = new AIChatRequest(model, template, parameters);
      response = client.chat(chatRequest);
    } catch (IntelligenceConfigException ex) {
      res.setError(GeneratorStatus.UNAVAILABLE, ex.getMessage());
      return;
    } catch (IntelligenceException ex) {
      LOGGER.error("Unable to communicate with AI provider", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, ex.getMessage());
      return;
    }

    // Write output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("rag");
    out.startCollection("documents");
    // Lists the ranked documents the member can access; others are left out as in the prompt.
    UserDetails userdetails = group != null ? new UserDetailsManager().get(db, member.getId(), false) : null;
    for (RankedDocument doc : docs) {
      // Documents with a URI id are skipped when the URI no longer exists or the member lacks
      // access, matching the filtering applied when the prompt was built. Documents without one
      // are printed as they are.
      if (group != null && doc.uriid() != null) {
        URI docUri = DatabaseQuery.getURIById(db, doc.uriid());
        if (docUri == null || !URIRule.userHasAccess(docUri, userdetails, db)) continue;
      }
      doc.print(out);
    }
    out.endCollection();
    // The AI answer is printed after the document list, inside the same "rag" object.
    response.print(out, "custom-assist");
    out.endObject();
    out.flush();
  }

  // Builds the prompt from the ranked documents and adds any values the documents need to
  // parameters. Documents go before the question, which is always the last user message.
  private PromptTemplate getPromptTemplate(int maxDocs, @Nullable Group group, Database db,
                                           Member member, List<RankedDocument> docs,
                                           String question, Map<String, String> parameters) throws DatabaseException {
    // The prompt template
    PromptTemplate template = new PromptTemplate();
    template.setSystem(DEFAULT_SYSTEM_PROMPT);

    // Paths already added are tracked, so several ranked entries with the same path contribute one
    // document. Only added documents count toward maxDocs.
    Set<String> addedDocs = new HashSet<>(maxDocs);
    if (group != null) { // Project
      TemplateBuilder builder = new TemplateBuilder(db, group, member, template, parameters,
          RedactionEngine.getInstance(group));
      UserDetails userdetails = new UserDetailsManager().get(db, member.getId(), false);
      for (RankedDocument rankedDoc : docs) {
        Long uriid = rankedDoc.uriid();
        String path = rankedDoc.path();
        // A null URI id marks a help article, which is added by path. Otherwise the URI must exist
        // and be accessible to the member, and an inaccessible document is neither added nor
        // counted, so later documents can still fill the limit.
        if (addedDocs.contains(path)) continue;
        if (uriid == null) {
          builder.addRelatedHelp(path);
          addedDocs.add(path);
        } else {
          URI relatedUri = DatabaseQuery.getURIById(db, uriid);
          if (relatedUri != null && URIRule.userHasAccess(relatedUri, userdetails, db)) {
            builder.addRelated(relatedUri);
            addedDocs.add(path);
          }
        }
        if (addedDocs.size() >= maxDocs) break;
      }
    } else { // Help
      // In help mode the article text is fetched for the ranked documents and each is wrapped in
      // numbered markers. For example, the second article is enclosed between "=== BEGIN ATTACHED
      // DOCUMENT 2 ===" and "=== END ATTACHED DOCUMENT 2 ===".
      List<String> articles = DocumentRetriever.retrieveContent(docs);
      int addedDocsCount = 0;
      for(String article : articles) {
        addedDocsCount++;
        template.addUser(new TextTemplate("\n=== BEGIN ATTACHED DOCUMENT " + addedDocsCount + " ===\n" + article + "\n=== END ATTACHED DOCUMENT " + addedDocsCount + " ===\n\n"));
        if (addedDocsCount >= maxDocs) break;
      }
    }

    // Add question
    template.addUser(new TextTemplate("\n\nQuestion: " + question + "\n\nAnswer:"));
    return template;
  }

}
