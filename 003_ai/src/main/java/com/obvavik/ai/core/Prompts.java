package com.obvavik.ai.core;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obvavik.ai.prompt.Attachment;
import net.obvavik.ai.prompt.Content;
import net.obvavik.ai.prompt.ContentSpec;
import net.obvavik.ai.prompt.Prompt;
import net.obvavik.ai.prompt.PromptTemplate;
import net.obvavik.ai.prompt.TextTemplate;
import net.obvavik.ai.prompt.XmlFormat;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Prompts {

  private static final Logger LOGGER = LoggerFactory.getLogger(Prompts.class);

  private Prompts() {
  }

  /**
   * Null counts as valid; otherwise 1 to 63 word characters, so no dots, slashes or path
   * separators can reach a file path.
   */
  public static boolean isValidPromptId(@Nullable String promptId) {
    return promptId == null || promptId.matches("^\\w{1,63}$");
  }

  /**
   * Looks only under the group owner's "ai/prompt" folder; returns null for an invalid id, a
   * missing file or a parse error, which is only logged.
   */
  public static @Nullable PromptTemplate getPromptTemplate(@Nullable String promptId, Group group) {
    if (promptId == null || !isValidPromptId(promptId)) return null;
    var resources = new TemplateFiles(group.getOwnerDirectory());
    var promptFile = resources.findFile("ai"+ File.separator +"prompt"+ File.separator +promptId + ".xml");
    if (promptFile == null) return null;
    try {
      return XmlFormat.parse(promptFile);
    } catch (IOException | ParseException ex) {
      LOGGER.error("Unable to parse prompt file", ex);
    }
    return null;
  }

  /**
   * Same lookup order as getPromptFile; parse errors are logged and give null.
   */
  public static @Nullable PromptTemplate getPromptTemplate(@Nullable String promptId, URI uri, Group group) {
    var file = getPromptFile(promptId, uri, group);
    if (file == null) return null;
    try {
      return XmlFormat.parse(file);
    } catch (IOException | ParseException ex) {
      LOGGER.error("Unable to parse prompt file", ex);
    }
    return null;
  }

  /**
   * First match wins: PSML style folder, then the folder for the file extension, then the shared
   * "ai/prompt" folder, all in the group's project template.
   */
  public static @Nullable File getPromptFile(@Nullable String promptId, URI uri, Group group) {
    if (promptId == null || !isValidPromptId(promptId)) return null;
    String template = GroupRule.getTemplate(group);
    String type = URIRule.getStyleConfig(uri);
    // A URI with no style config uses the "default" style folder.
    if (type == null) {
      type = "default";
    }
    String extension = URIRule.getFileExtension(uri);

    TemplateFiles projectFiles = new TemplateFiles(template);
    // First, we check if there is a prompt in the "psml/<type>/prompt" folder
    if (URIRule.isPSML(uri)) {
      File file = projectFiles.findFile("psml/" + type + "/prompt/" + promptId + ".xml");
      if (file != null) {
        return file;
      }
    }
    // Then we check for a prompt in the "document/<extension>/prompt" folder
    File file = projectFiles.findFile("document/" + extension + "/prompt/" + promptId + ".xml");
    if (file != null) {
      return file;
    }
    // Finally, we check for a prompt in a shared prompt directory
    file = projectFiles.findFile("ai/prompt/" + promptId + ".xml");
    return file;
  }

  /**
   * Retrieves the list of templates for a given content type and style.
   *
   * @param group the group to which the content belongs
   * @return the list of prompts, or an empty list if none is found
   */
  public static List<PromptTemplate> listPromptTemplates(URI uri, Group group) {
    // Files that fail to parse are logged and skipped, so one bad prompt does not hide the others.
    List<PromptTemplate> prompts = new ArrayList<>();
    List<File> files = listPromptFiles(uri, group);
    for (File f : files) {
      try {
        PromptTemplate template = XmlFormat.parse(f);
        // A mismatch is only warned about; the template is still listed under its declared id.
        if (!f.getName().equals(template.getId() + ".xml")) {
          LOGGER.warn("Prompt ID `{}` does not file name: {}", template.getId(), f.getName());
        }
        prompts.add(template);
      } catch (IOException | ParseException ex) {
        LOGGER.error("Unable to parse prompt file", ex);
      }
    }
    return prompts;
  }

  /**
   * Retrieves the list of prompts for a given content type and style.
   *
   * @param group      the group
   * @return the list of prompts, or an empty list if none is found
   */
  public static List<File> listPromptFiles(URI uri, Group group) {
    // Folders and external URIs never have prompts.
    if (URIRule.isFolder(uri) || URIs.isExternal(uri)) {
      return Collections.emptyList();
    }

    List<File> prompts = new ArrayList<>();
    // File names already seen; the first directory to supply a name wins, so project prompts
    // shadow global ones with the same file name.
    Set<String> names = new HashSet<>();

    String template = GroupRule.getTemplate(group);
    String type = URIRule.getStyleConfig(uri);
    if (type == null) {
      type = "default";
    }
    String extension = URIRule.getFileExtension(uri);

    // First we search in the project templates
    TemplateFiles projectFiles = new TemplateFiles(template);
    // Prompts for PSML documents
    if (URIRule.isPSML(uri)) {
      var file = projectFiles.getFile("psml/" + type + "/prompt");
      collect(file, prompts, names);
    }
    // Prompts for this specific extension
    collect(projectFiles.getFile("document/" + extension + "/prompt"), prompts, names);
    // Shared prompts
    collect(projectFiles.getFile("ai/prompt"), prompts, names);

    // Then we do the same with the global prompts
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    // Global prompts are searched in the same order, after all project folders, so they only fill
    // in names the project lacks.
    if (globalTemplate != null) {
      TemplateFiles globalFiles = new TemplateFiles(globalTemplate);
      if (URIRule.isPSML(uri)) {
        var file = globalFiles.getFile("psml/" + type + "/prompt");
        collect(file, prompts, names);
      }
      // Prompts for this specific extension
      collect(globalFiles.getFile("document/" + extension + "/prompt"), prompts, names);
      // Shared prompts
      collect(globalFiles.getFile("ai/prompt"), prompts, names);
    }

    return prompts;
  }

  /**
   * Missing or non-directory folders add nothing; order within a folder follows listFiles, which
   * is unspecified.
   */
  private static void collect(@Nullable File dir, List<File> prompts, Set<String> names) {
    if (dir != null && dir.exists() && dir.isDirectory()) {
      // Strips the 4-character ".xml" suffix before validating the id, e.g. "summary.xml" checks
      // "summary".
      File[] files = dir.listFiles((d, name) -> name.endsWith(".xml") && Prompts.isValidPromptId(name.substring(0, name.length() - 4)));
      // We add the XML files with a valid prompt ID, skipping names already collected
      if (files != null) {
        for (File f : files) {
          if (!names.contains(f.getName())) {
            prompts.add(f);
            names.add(f.getName());
          }
        }
      }
    }
  }

  public static void printPromptTemplate(OutputPrinter out, PromptTemplate prompt) {
    out.startObject("prompt-template");
    out.field("id", prompt.getId());
    out.field("type", prompt.getType());
    out.field("max-tokens", prompt.getMaxTokens());
    // Temperature is written as text via Double.toString, e.g. 0.7 gives "0.7".
    out.field("temperature", Double.toString(prompt.getTemperature()));

    // System
    out.field("system", prompt.getSystem().template(), OutputPrinter.FieldOption.XML_ELEMENT);

    // Placeholders
    out.startCollection("placeholders");
    prompt.listPlaceholders().forEach(p -> {
      out.startObject("placeholder");
      out.field("name", p);
      out.endObject();
    });
    out.endCollection();

    // User content: text and attachments
    out.startCollection("user");
    for (ContentSpec spec : prompt.getUser()) {
      // Any user spec that is not a text template is cast to Attachment.
      if (spec instanceof TextTemplate textTemplate) {
        out.field("text", textTemplate.template(), OutputPrinter.FieldOption.XML_ELEMENT);
      } else {
        out.startObject("attachment");
        out.field("ref", ((Attachment)spec).ref());
        out.endObject();
      }
    }
    out.endCollection();

    out.endObject();
  }


  public static void printPrompt(OutputPrinter out, Prompt prompt) {
    out.startObject("prompt");
    out.field("id", prompt.getId());
    out.field("type", prompt.getType());
    out.field("max-tokens", prompt.getMaxTokens());
    out.field("temperature", Double.toString(prompt.getTemperature()));
    out.optionalField("model", prompt.getModel());

    // System
    out.field("system", prompt.getSystem(), OutputPrinter.FieldOption.XML_ELEMENT);

    // Messages
    out.startCollection("contents");
    for (Content content : prompt.getUser()) {
      out.startObject("content");
      out.field("mediatype", content.mediaType());
      if (content.isText()) {
        out.field("text", content.getText(), OutputPrinter.FieldOption.XML_ELEMENT);
      } else {
        // Non-text content is written from getText under "bytes" rather than as an XML element.
        out.field("bytes", content.getText());
      }
      out.endObject();
    }
    out.endCollection();

    out.endObject();
  }

}
