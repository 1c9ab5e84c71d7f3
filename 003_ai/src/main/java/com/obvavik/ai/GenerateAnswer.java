/*
 * Generates an answer about one document by running a prompt, chosen by the prompt parameter,
 * through the requested or default model. AIRequest builds the prompt template and its parameters
 * from the request and supplies a redaction. That redaction is used both when sending the chat
 * request and when printing the response with the prompt id.
 */
package com.obvavik.ai;

import com.obvavik.ai.chat.AIChatRequest;
import com.obvavik.ai.chat.ChatApiClient;
import com.obvavik.ai.chat.ChatApiClients;
import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.core.AIRequest;
import com.obvavik.ai.core.AIResponse;
import com.obvavik.ai.core.IntelligenceConfigException;
import com.obvavik.ai.core.IntelligenceException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;

import net.obvavik.ai.prompt.PromptTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API to generate an answer to a specific question for a specific document.
 *
 * <p>The process can be customised by providing a prompt template.</p>
 *
 * @uri.group.access URI + group
 * @uri.param prompt The prompt ID
 * @uri.param model  The AI model to use
 *
 */
@Requires(uri = true, group = true, member = true, parameters = {"prompt"})
public final class GenerateAnswer implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(GenerateAnswer.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    URI uri = req.getURI();
    Group group = req.getGroup();
    assert uri != null && group != null;
    // The member must be able to view the URI within the group; URI and group are required by the
    // Requires annotation.
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(group, uri));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String defaultModel = AIConfig.getInstance().getModelsConfig().defaultModel();

    String model = req.getParameter("model", defaultModel);
    // The only model check here is the client lookup, and an unknown model or a model without a
    // client yields NOT_IMPLEMENTED.
    ChatApiClient client = ChatApiClients.getByModel(model);
    if (client == null) {
      res.setError(GeneratorStatus.NOT_IMPLEMENTED, "AI not supported");
      return;
    }

    // Build parameters and content
    AIRequest ai = new AIRequest(req);

    Member member = req.getMember();
    Group group = req.getGroup();
    URI uri = req.getURI();
    assert uri != null && member != null && group != null;

    // buildTemplate receives the response object. A null template ends processing without this
    // method writing anything further.
    PromptTemplate template = ai.buildTemplate(res);
    if (template == null) return;

    // Request processing
    AIResponse response;
    try {
      // The same redaction object goes to the chat request and to the printed response, so both
      // use one redaction.
      AIChatRequest chatRequest = new AIChatRequest(model, template, ai.getParameters(), ai.getRedaction());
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
    response.print(out, ai.getPromptId(), ai.getRedaction());
    out.flush();
  }

}
