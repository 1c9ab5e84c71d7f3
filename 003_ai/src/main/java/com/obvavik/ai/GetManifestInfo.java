package com.obvavik.ai;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.ManifestEntry;
import com.obvavik.ai.embedding.ManifestStore;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Get information about the embeddings manifest
 *
 *  ?view=facet|deleted|error|queued|ready
 *
 */
@Requires(database=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetManifestInfo implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only system administrators may inspect the manifest.
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // A manifest store is resolved from the global AI configuration on every request; nothing is
    // kept between calls.
    ManifestStore manifest = ManifestStore.getInstance(AIConfig.getInstance());
    // How to handle the display of the index
    String view = req.getParameter("view", "");
    // An absent view parameter defaults to the empty string, so it falls through to the bad
    // request error rather than failing on null.
    if ("facet".equals(view)) {
      showFacets(res, manifest);
    } else if ("deleted".equals(view) || "error".equals(view) || "queued".equals(view) || "ready".equals(view)) {
      // Get list of embeddings
      long page = req.getParameter(StandardParameters.page, -1L);
      // Page and page size are read but not yet passed on, so every entry with the status is
      // returned whatever paging is requested.
      long pageSize = req.getParameter(StandardParameters.pagesize, 1000L);
      // The view value doubles as the status name; it only reaches here when it is one of the four
      // listed names, so the enum lookup below gets a known value.
      listByStatus(res, view, manifest);
    } else {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid view parameter");
    }
  }

  /**
   * List entries with the specified status in document order.
   *
   * @param res    the generator response to write to
   * @param status the state of the entries to list
   * @throws IOException if writing to the response fails
   */
  private void listByStatus(GeneratorResponse res, String status, ManifestStore manifest) throws IOException {
    // TODO paging
    ManifestStore.State state = ManifestStore.State.valueOf(status.toUpperCase(Locale.ROOT));
    // Passing true asks for entries in document order, as the method comment states.
    List<ManifestEntry> list = manifest.listEntriesByStatus(state, true);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("manifest");
    out.field("status", status);
    out.startCollection("entries");
    for (ManifestEntry entry : list) {
      entry.print(out);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  /**
   * Get the number of entries for each state.
   *
   * @param res the generator response to write to
   * @throws IOException if writing to the response fails
   */
  private void showFacets(GeneratorResponse res, ManifestStore manifest) throws IOException {
    // Get the facets
    Map<ManifestStore.State, Long> facetsByStatus = manifest.facetsByStatus();
    // Write to document
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("manifest");
    out.startCollection("facets");
    // One facet object per state present in the map, with the state name lowercased to match the
    // view parameter values.
    for (Map.Entry<ManifestStore.State, Long> entry : facetsByStatus.entrySet()) {
      out.startObject("facet");
      out.field("status", entry.getKey().name().toLowerCase());
      out.field("count", entry.getValue());
      out.endObject();
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
