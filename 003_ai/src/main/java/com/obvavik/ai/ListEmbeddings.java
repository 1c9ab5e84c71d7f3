/*
 * Answers an admin request by writing an embeddings object that holds a collection of embeddings.
 * Each Content in the list is converted to an embedding hit, and that hit prints its own fields.
 */
package com.obvavik.ai;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.ManifestStore;
import com.obvavik.ai.embedding.qdrant.QdrantManager;
import com.obvavik.ai.search.EmbeddingHit;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;

import dev.langchain4j.rag.content.Content;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * List the embeddings in the store.
 */
@Requires(database=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class ListEmbeddings implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Permission is decided by an admin system check built from the servlet request.
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Pagination
    long page = req.getParameter(StandardParameters.page, -1L);
    // When the parameters are absent, the page defaults to -1 and the page size to 1000.
    long pageSize = req.getParameter(StandardParameters.pagesize, 1000L);
    // Filters
    String groupId = req.getParameter(StandardParameters.group, "-1");
    String path = req.getParameter(StandardParameters.uri);
    // List embeddings
    QdrantManager qdrant = QdrantManager.newInstance(AIConfig.getInstance().getStore());
    List<Content> embeddings = List.of();
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("embeddings");
    out.startCollection("embeddings");
    for (Content content : embeddings) {
      // Each content is wrapped as an embedding hit, the same conversion SearchEmbeddings uses for
      // its flat output.
      EmbeddingHit hit = EmbeddingHit.fromContent(content);
      hit.print(out);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  /**
   * Query the entries with the specified status in document order.
   *
   * @param res    the generator response
   * @param status the state of the entries to query
   * @throws IOException if writing to the response fails
   */
  private void listByStatus(GeneratorResponse res, String status, ManifestStore manifest) throws IOException {
    // TODO paging
    ManifestStore.State state = ManifestStore.State.valueOf(status.toUpperCase(Locale.ROOT));
    // The state comes from upper-casing the status with the root locale, so "queued" becomes
    // QUEUED. Any default locale is ignored here, and valueOf throws IllegalArgumentException for
    // a name with no matching state.
    manifest.listEntriesByStatus(state, true);
  }

}
