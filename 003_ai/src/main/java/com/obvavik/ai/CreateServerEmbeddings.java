/*
 * Starts a server-wide embedding scan covering help articles, projects or both, and is restricted
 * to system administrators. The include, groups and projects parameters configure the scanner
 * thread before it is started. The response describes the thread and carries ACCEPTED status.
 */
package com.obvavik.ai;

import com.obvavik.ai.embedding.EmbeddableScannerThread;
import com.obvavik.ai.util.Strings;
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
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.List;

/**
 * API to create embeddings for a server.
 *
 * @request.param include One of help, projects or both ("help,projects")
 * @request.param groups The list of groups to scan, especially useful for testing
 *
 * @return.type xml
 * @return.type json
 *
 */
@Requires(database = true, member = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public class CreateServerEmbeddings implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Member member = req.getMember();
    assert member != null;
    // include defaults to "projects,help", and the parsed list is checked for the exact entries
    // "help" and "projects".
    List<String> types = Strings.asList(req.getParameter(StandardParameters.include, "projects,help"));
    String projects = req.getParameter(StandardParameters.projects, "");
    // groups falls back to the projects parameter, which itself defaults to empty. For example,
    // projects=a,b without groups gives the list [a, b].
    List<String> groups = Strings.asList(req.getParameter(StandardParameters.groups, projects));

    EmbeddableScannerThread thread = EmbeddableScannerThread.newServerInstance(member.getUsername());
    thread.setIncludeHelp(types.contains("help"));
    // Naming any group turns project scanning on even when include omits projects. For example,
    // include=help&groups=x scans help and group x.
    thread.setIncludeProjects(types.contains("projects") || !groups.isEmpty());
    thread.setGroups(groups);

    // Run the thread
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    // Write output
    UniversalPrinter out = res.getUniversalWriter();
    // The thread's state is printed right after it is started, under "server-embeddings".
    out.startObject("server-embeddings");
    thread.print(out);
    out.endObject();

    // Return the status
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
