/*
 * Starts a background scan that embeds one group's content, optionally deleting the group's
 * existing embeddings first. Only groups listed in the AI projects configuration are accepted. The
 * response describes the scanner thread and carries ACCEPTED status.
 */
package com.obvavik.ai;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.EmbeddableScannerThread;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;

/**
 * API to create embeddings for a group.
 *
 * @group.permission edit
 *
 * @output.type xml
 * @output.type json
 *
 */
@Requires(group = true, member = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class CreateGroupEmbeddings implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Group and member are required by the Requires annotation; starting embeddings needs edit
    // permission on the group.
    Group group = req.getGroup();
    assert group != null;
    return new EditGroupCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    Member member = req.getMember();
    assert group != null && member != null;
    // Clearing is off unless the clear parameter is set, so a plain call only adds to or updates
    // existing embeddings.
    boolean clear = req.getParameter(StandardParameters.clear, false);

    // The group name must be listed in the configured projects; other groups are rejected before
    // anything is deleted or scanned.
    boolean includes = AIConfig.getInstance().getProjects().includes(group.getName());
    if (!includes) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Embeddings are not supported for this group");
      return;
    }

    // Clearing removes the group's embeddings from every configured collection (the others are not
    // in the store) before the rescan, so the scan rebuilds them from scratch.
    if (clear) {
      EmbeddingManager embeddingManager = EmbeddingManager.getInstance();
      for (EmbeddingCollection collection: EmbeddingCollection.values()) {
        if (AIConfig.getInstance().getEmbeddingConfig(collection.modality()) == null) continue;
        embeddingManager.deleteGroupEmbeddings(collection, group);
      }
    }

    // The scanner is tied to the requesting member's username and to this group only.
    EmbeddableScannerThread thread = EmbeddableScannerThread.newGroupInstance(
        member.getUsername(), group);

    // Run the thread
    ProcessManager manager = ProcessManager.getInstance();
    // The thread is handed to the process manager, and the output written next reports its state
    // at that point.
    manager.start(thread);

    // Write output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("group-embeddings");
    thread.print(out);
    out.endObject();

    // Return the status
    res.setStatus(GeneratorStatus.ACCEPTED);
  }
}
