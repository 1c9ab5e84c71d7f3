/*
 * Runs a semantic search for the question parameter and returns the matching chunks. With a group,
 * a group retriever is used, and the results are then filtered to documents the member may access.
 * Without a group, the help retriever is used and nothing is filtered. The chunks are then either
 * written as a flat list of hits or grouped into ranked documents by DocumentRanker, depending on
 * the rank parameter. When AI is disabled, the request ends with a not-implemented error.
 */
package com.obvavik.ai;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.ai.search.DocumentRanker;
import com.obvavik.ai.search.EmbeddingHit;
import com.obvavik.ai.search.RankConfig;
import com.obvavik.ai.search.RankedDocument;
import com.obvavik.ai.search.RankingMode;
import com.obvavik.ai.util.Requests;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.content.retriever.ContentRetriever;
import dev.langchain4j.rag.query.Query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Requires(database=true, parameters="question")
@Output(types={OutputType.XML, OutputType.JSON})
public class SearchEmbeddings implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    // Without a group, only help content is searched, so an authenticated internal check is
    // enough.
    if (group == null) {
      return new AuthenticatedInternalCheck();
    } else {
      return new ViewMemberCheck(req.getAuthenticatedMember(), new ViewGroupCheck(group));
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Group group = req.getGroup();
    String question = req.getParameter(StandardParameters.question);
    // Up to 100 chunks are retrieved by default, and no ranking is applied unless the rank
    // parameter asks for it.
    int maxChunks = Requests.getMaxChunksParameter(req, 100);
    RankingMode rank = Requests.getRankParameter(req, RankingMode.NONE);

    AIConfig config = AIConfig.getInstance();
    // This check comes after reading the parameters but before any retrieval, so a disabled
    // configuration never touches the store.
    if (!config.isEnabled()) {
      res.setError(GeneratorStatus.NOT_IMPLEMENTED, "AI not enabled");
      return;
    }

    // TODO Get retriever for the specific group and the respondant
    EmbeddingManager manager = EmbeddingManager.getInstance();
    ContentRetriever retriever;
    // The group retriever searches that group's embeddings and the help retriever searches help
    // content, both capped at maxChunks.
    if (group !=null) {
      retriever = manager.getRetriever(group, maxChunks);
    } else {
      retriever = manager.getHelpRetriever(maxChunks);
    }

    // Querying
    Query query = new Query(question);
    List<Content> contents = retriever.retrieve(query);
    // In a group, only the documents the member can access are listed, as in the assistant's prompt.
    if (group != null) {
      Database db = req.getDatabase();
      UserDetails userdetails = new UserDetailsManager().get(db, req.getAuthenticatedMember().getId(), false);
      List<Content> accessible = new ArrayList<>();
      // A document has many chunks, so its access is checked once.
      Map<Long, Boolean> access = new HashMap<>();
      for (Content content : contents) {
        Long uriid = EmbeddingHit.fromContent(content).uriid();
        // Chunks with no URI id are always kept, since there is no document to check.
        Boolean allowed = uriid == null ? Boolean.TRUE : access.get(uriid);
        if (allowed == null) {
          URI uri = DatabaseQuery.getURIById(db, uriid);
          // A URI id that no longer resolves counts as denied, and the denial is cached like any
          // other result.
          allowed = uri != null && URIRule.userHasAccess(uri, userdetails, db);
          access.put(uriid, allowed);
        }
        // Chunks keep their retrieval order; only denied ones are dropped.
        if (allowed) accessible.add(content);
      }
      contents = accessible;
    }

    // Return results
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("semantic-search");

    // Ranking groups chunks by document and writes a results collection. With no ranking, each
    // chunk is written on its own under embeddings.
    if (rank != RankingMode.NONE) {
      // Ranked output: group by document, score, return compact doc objects
      List<EmbeddingHit> hits = contents.stream()
          .map(EmbeddingHit::fromContent)
          .toList();
      // The default ranking settings for the chosen mode are used.
      List<RankedDocument> docs = DocumentRanker.rank(hits, RankConfig.defaults(rank));
      out.field("rank", rank.value());
      out.startCollection("results");
      for (RankedDocument doc : docs) {
        doc.print(out);
      }
      out.endCollection();
    } else {
      // Default output: flat list of chunks
      out.startCollection("embeddings");
      for (Content content : contents) {
        EmbeddingHit hit = EmbeddingHit.fromContent(content);
        hit.print(out);
      }
      out.endCollection();
    }

    out.endObject();
    out.flush();
  }

}
