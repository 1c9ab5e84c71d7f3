/*
 * Answers an admin request with the number of embeddings in the documents collection of the vector
 * store, counted per group name. The process method builds a new Qdrant manager from the
 * configured store and asks it for the counts. It then writes them, in XML or JSON, as a
 * collection of facet objects, each holding a group and a count.
 */
package com.obvavik.ai;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.qdrant.QdrantManager;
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

import java.io.IOException;
import java.util.Map;

@Requires(database=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetStoreFacets implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Permission is decided by an admin system check built from the servlet request.
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // How to handle the display of the index
    String field = req.getParameter("facet", "group_name");
    // Count embeddings by group
    QdrantManager qdrant = QdrantManager.newInstance(AIConfig.getInstance().getStore());
    // Each key is a group name and each value its number of embeddings; facets are written in the
    // map's iteration order.
    Map<String, Long> facetsByStatus = qdrant.facetsByGroupName(EmbeddingCollection.DOCUMENTS);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("manifest");
    out.startCollection("facets");
    for (Map.Entry<String, Long> entry : facetsByStatus.entrySet()) {
      out.startObject("facet");
      out.field("group", entry.getKey());
      out.field("count", entry.getValue());
      out.endObject();
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
