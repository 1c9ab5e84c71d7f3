/*
 * Lists the prompt templates available for the requested URI and print each one into a bare
 * collection. The group used for the lookup is the edit group that GroupRule derives from the
 * request's group and URI. Printing each template is handed to Prompts.
 */
package com.obvavik.ai;

import com.obvavik.ai.core.Prompts;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.List;

import net.obvavik.ai.prompt.PromptTemplate;

/**
 * The framework must supply a URI, a group and a member before process runs.
 */
@Requires(uri=true, group=true, member=true)
public final class ListPromptTemplates implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Access needs both the member check and, nested inside it, the view check on the group and
    // URI.
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    URI uri = req.getURI();
    // This assertion only runs when assertions are enabled; the @Requires annotation is what
    // guarantees a URI.
    assert uri != null; // Checked by @Requires
    // Templates are looked up with the edit group for this URI rather than with the request group
    // as given.
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);
    // Get all prompts available to the group
    List<PromptTemplate> prompts = Prompts.listPromptTemplates(uri, group);
    UniversalPrinter out = res.getUniversalWriter();
    // The output is a collection with no enclosing object.
    out.startCollection("prompt-templates");
    for (PromptTemplate prompt : prompts) {
      Prompts.printPromptTemplate(out, prompt);
    }
    out.endCollection();
    out.flush();
  }

}
