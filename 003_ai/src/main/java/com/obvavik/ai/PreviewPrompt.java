/*
 * Shows what a prompt would look like without sending it. An AIRequest built from the request
 * produces a template, which is filled with the request's parameters and printed by Prompts. When
 * no template is built, processing stops and nothing is printed.
 */
package com.obvavik.ai;

import com.obvavik.ai.core.AIRequest;
import com.obvavik.ai.core.Prompts;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;

import net.obvavik.ai.prompt.Prompt;
import net.obvavik.ai.prompt.PromptTemplate;

/**
 * A URI, a group, a member and the prompt parameter must all be present before process runs.
 */
@Requires(uri=true, group=true, member=true, parameters={"prompt"})
public final class PreviewPrompt implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    URI uri = req.getURI();
    Group group = req.getGroup();
    // The @Requires settings are what guarantee both values; this assertion only runs when
    // assertions are enabled.
    assert uri != null && group != null;
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(group, uri));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    AIRequest ai = new AIRequest(req);
    PromptTemplate template = ai.buildTemplate(res);
    // The response is passed to buildTemplate, and a null template ends the request with no output
    // written here.
    if (template == null) return;
    // The template is filled with the parameters gathered by the AIRequest to give the concrete
    // prompt.
    Prompt prompt = template.toPrompt(ai.getParameters());
    UniversalPrinter out = res.getUniversalWriter();
    Prompts.printPrompt(out, prompt);
    out.flush();
  }

}
