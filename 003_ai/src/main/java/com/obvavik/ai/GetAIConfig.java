package com.obvavik.ai;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.EmbeddingConfigurationLifecycle;
import com.obvavik.ai.embedding.EmbeddingManager;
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
import com.obvavik.common.properties.Settings;

import java.io.IOException;

/**
 * Endpoint that returns the current AI configuration.
 *
 * @admin
 *
 * @request.param reload Whether to reload the config settings
 *
 * @output.type xml
 * @output.type json
 *
 */
@Requires(database = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetAIConfig implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    boolean reload = req.getParameter(StandardParameters.reload, false);
    // Called only for its effect; the result is unused.
    req.getDatabase();

    // Reload config, with its stores and model as at start-up, and notify embeddings of the update
    AIConfig original = AIConfig.getInstance();
    if (reload) EmbeddingManager.newInstance(AIConfig.load(Settings.getServletContext()));
    // Re-read because load replaces the instance; without reload this is the same object as
    // original.
    AIConfig config = AIConfig.getInstance();
    // Runs even without reload, when old and new config are the same instance.
    EmbeddingConfigurationLifecycle.onUpdate(config, original);

    // Write output
    UniversalPrinter out = res.getUniversalWriter();
    config.print(out);
    out.flush();
  }

}
