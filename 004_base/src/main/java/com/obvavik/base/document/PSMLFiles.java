package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelInfo;
import com.obvavik.base.label.LabelType;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.Locations;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Role;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.template.TemplateException;
import org.obvavik.psml.template.TemplateFactory;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Utility class to find properties, definitions for various PSMLDocument items
 */

public final class PSMLFiles {

  /**
   * The PSML base folder
   */
  public static final String PSML_FOLDER = "psml";

  /**
   * The document definition sub folder
   */
  public static final String DOCUMENT_FOLDER = "document";

  /**
   * The publication definition sub folder
   */
  public static final String PUBLICATION_FOLDER = "publication";

  /**
   * The member property sub folder
   */
  public static final String MEMBER_FOLDER = "member";

  /**
   * Value of the default document type
   */
  public static final String DEFAULT_DOCTYPE = "default";

  /**
   * The media template file (within the document folder inside files are searched from right to left)
   */
  public static final String MEDIA_TEMPLATE = "media-template.psml";

  /**
   * The document template - these files define editing restraints (within the PSML folder). 
   */
  public static final String DOCUMENT_TEMPLATE = "document-template.psml";

  /**
   * The filename of the config files listing document properties. These files should all be in the
   * document definition folder. Inside of theses files are searched from right to left.
   */
  public static final String DOCUMENT_CONFIG = "document-config.xml";

  /**
   * The filename of the config files listing publication properties. These files should all be in the
   * publication definition folder. Inside of theses files are searched from right to left.
   */
  public static final String PUBLICATION_CONFIG = "publication-config.xml";

  /**
   * The filename of the config files listing document publishing actions. These files should
   * all be in the publishing folder.  Inside of theses files are searched from right to left.
   */
  public static final String PUBLISH_CONFIG = "publish-config.xml";

  /**
   * The filename of the config files listing scheduled document publishing actions. These files
   * should all be in the publishing folder.  Inside of theses files are searched from right to
   * left.
   */
  public static final String SCHEDULE_CONFIG = "schedule-config.xml";

  /**
   * The folder collecting publish and publication configs
   */
  public static final String PUBLISH_FOLDER = "publish";

  /**
   * The filename of the config files listing remote xref collections, resolvers etc.
   */
  public static final String XREF_CONFIG = "xref-config.xml";

  /**
   * The filename of the config files to configre editors
   */
  public static final String EDITOR_CONFIG = "editor-config.xml";

  /**
   * The name of the Word export template file stored in the /psml/publication folder or under each
   * publication type fodler
   */
  public static final String WORD_EXPORT_TEMPLATE = "word-export-template.docx";

  /**
   * The name of the Word export configuration file that defines additional export settings (e.g.
   * markup mapping).
   * Can be global to all exports (/psml/publication) or publication type spesific 
   * (/psml/publication/{publication-type}) but not member spesific.
   */
  public static final String WORD_IMPORT_CONFIG = "word-import-config.xml";

  /**
   * The name of the PSMl split configuration file that defines different split strategies for PSML
   * documents in a zip file or folder.
   */
  public static final String PSML_SPLIT_CONFIG = "psml-split-config.xml";

  /**
   * The name of the Word export configuration file that defines additional export settings (e.g.
   * markup mapping).
   * Can be global to all exports (/psml/publication) or publication type spesific 
   * (/psml/publication/{publication-type}).
   * Can also be member spesific configurations in /psml/member/{memberid} to adjust settings.
   */
  public static final String WORD_EXPORT_CONFIG = "word-export-config.xml";

  /**
   * The name of the PDF export configuration file that defines additional export settings 
   * (e.g. config).
   * Can be global to all exports (/psml/publication) or publication type spesific 
   * (/psml/publication/{publication-type}).
   * Can also be member spesific configurations in /psml/member/{memberid} to adjust settings.
   */
  public static final String PDF_EXPORT_CONFIG = "pdf-export-config.xml";

  /**
   * Returns a set of all folder names located inside the template of the specified type
   * 
   * @param template   The project base directory for the template (/projects/PROJECT/presentation/
   *                   TEMPLATE/types/TYPE)
   * @param type       The resource type to query (e.g. psml for document types)
   * 
   * @return The set of all folder names
   */
  public static Set<String> listAvailableTypes(@Nullable String template, String type){
    Set<String> types = new HashSet<String>();
    File webapp = new File(Settings.getContextPath());
    TypeCollector collector = new TypeCollector(types);

    // Folders are gathered from the project template, then the global template, then the default
    // one. Since the result is a set, a type defined in several places appears once.
    if(!Strings.isEmpty(template)){
      Template kit = new Template(template); 
      File folder = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, type); 
      // listFiles is called only for its side effect: the collector records names into the shared
      // set as it filters.
      if(folder.exists())folder.listFiles(collector);
    }

    String globalTemplate = GlobalSettings.getGlobalTemplate();
    if(!Strings.isEmpty(globalTemplate)){
      Template kit = new Template(globalTemplate); 
      File folder = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, type); 
      if(folder.exists())folder.listFiles(collector);
    }

    Template kit = Template.DEFAULT; 
    File folder = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, type); 
    if(folder.exists())folder.listFiles(collector);

    return types;
  }

  /**
   * Returns a set of all names for templates defining this type. Considers the 
   * local template, global template and the default templates.
   * 
   * @param template   The project base directory for the template (/projects/PROJECT/presentation/
   *                   TEMPLATE/types/TYPE)
   * @param type       The resource type to query (e.g. psml for document types)
   * 
   * @return The set of all names
   */
  public static Set<String> listDefinedBy(String template, String type){
    Set<String> templates = new HashSet<String>();
    File webapp = new File(Settings.getContextPath());

    if(!Strings.isEmpty(template)){
      Template kit = new Template(template); 
      File folder = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, type); 
      if(folder.exists())templates.add(template);
    }

    String globalTemplate = GlobalSettings.getGlobalTemplate();
    if(!Strings.isEmpty(globalTemplate)){
      Template kit = new Template(globalTemplate); 
      File folder = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, type); 
      if(folder.exists())templates.add(globalTemplate);;
    }

    Template kit = Template.DEFAULT; 
    File folder = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, type); 
    // The default template is reported under the name "default", not under Template.DEFAULT's own
    // name.
    if(folder.exists())templates.add(DEFAULT_DOCTYPE);

    return templates;
  }
  
  /**
   * Get the location of the CSS to use for editing the document. Search for css
   * with the document type, else get the default css and look if the global 
   * template have a response, else get the DEFAULT template css.
   * 
   * @param template   The project base directory for the template (/projects/PROJECT/
   *                   presentation/TEMPLATE/types/TYPE)
   * @param doctype    The document type
   * 
   * @return The location of the css. Either in the form of a file path or a URL
   *         (e.g. file:/path/to/css.css or http://host/document/css/document.css)
   */
  public static String findCSS(String template, @Nullable String doctype){
    // Setup
    File webapp = new File(Settings.getContextPath());
    // Only null becomes the default type here. An empty doctype yields a path with an empty
    // segment, unlike findDocumentTemplate, which also maps empty to default.
    doctype = doctype == null ? DEFAULT_DOCTYPE : doctype;
    String file = PSML_FOLDER + File.separator + doctype + File.separator + "style"
        + File.separator + "document.css";
    String filepath = PSML_FOLDER + File.separator + doctype + File.separator
        + "document.css";

    // Get the css
    Template kit = new Template(template);
    File cssfile = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, file);
    File css = TemplateFiles.get(kit, TemplateFiles.Zone.WEB, webapp, filepath);

    // Get the default css if we don't have the specified one
    if(!cssfile.exists()){
      String globalTemplate = GlobalSettings.getGlobalTemplate();
      if(!Strings.isEmpty(globalTemplate)){
        kit = new Template(globalTemplate);
        cssfile = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, file);
        css = TemplateFiles.get(kit, TemplateFiles.Zone.WEB, webapp, filepath);
      }
      if(!cssfile.exists()){
        css = TemplateFiles.get(Template.DEFAULT, TemplateFiles.Zone.WEB, webapp, 
            DOCUMENT_FOLDER + "/css/psml-content.css"); 
      }

    }

    return Locations.toLocation(webapp, css);
  }
  
  /**
   * Get the media teplate file for a media extension
   * 
   * @param template   The relative path to the template project
   * @param extension  The extension
   * 
   * @return The location of the template file
   */
  public static @Nullable File findExtensionMediaTemplate(String template, String extension) {
    TemplateFiles resources = new TemplateFiles(template);
    String path = DOCUMENT_FOLDER + File.separator + extension + File.separator  + MEDIA_TEMPLATE;
    return resources.findFile(path);
  }

  /**
   * Get the document template file for a given doctype.
   */
  public static @Nullable File findDocumentTemplate(String template, String doctype) {
    // A null or empty doctype falls back to the default document type folder.
    String type = Strings.isEmpty(doctype) ? DEFAULT_DOCTYPE : doctype;
    TemplateFiles resources = new TemplateFiles(template);
    String path = PSML_FOLDER + File.separator + type + File.separator + DOCUMENT_TEMPLATE;
    return resources.findFile(path);
  }
  
  /**
   * Get the template for a given fragment type
   * 
   * @param template The ObvaVik project
   * @param doctype the document type
   * @param type the fragment type
   * 
   * @return the template or <code>null</code>
   * @throws IOException when unable to read document
   * @throws TemplateException should not happen, ie. if document template exists 
   */
  public static org.obvavik.psml.template.@Nullable Template findFragmentTemplate(String template, String doctype, String type) throws IOException, TemplateException {
    // A null or empty fragment type returns null without looking up the document template.
    if (Strings.isEmpty(type)) return null;
    File config = findDocumentTemplate(template, doctype);
    if (config != null && config.exists()) {
      TemplateFactory factory = new TemplateFactory(StandardCharsets.UTF_8);
      factory.setFragment(type);
      // The parsed template is restricted to the requested fragment type. The file is read as
      // UTF-8.
      return factory.parse(config);
    }
    return null;
  }

  /**
   * Returns the name of all properties defined in the definition files for this document
   * type (searches for document config from right to left, excludes default).
   * 
   * @param template      The project base directory for the template (/projects/PROJECT/
   *                      presentation/TEMPLATE/types/TYPE)
   * @param doctype       The document type
   * @param projectLabels the labels defined in label.properties files and not overwritten 
   *                      by property-defined labels.
   * @param role          The user role/privelege (controls editing and viewing of properties and
   *                      targets)
   *  
   * @return The names of the properties
   * @throws FoundationException If thrown from org.xml.sax.ContentHandler or org.xml.sax.ErrorHandler.
   */
  public static String findDocumentConfig(String template, String doctype, 
      LabelConfig projectLabels, Role role) throws FoundationException{
    String documentType = Strings.isEmpty(doctype) ? DEFAULT_DOCTYPE : doctype;

    // Config definition files
    TemplateFiles resources = new TemplateFiles(Template.DEFAULT);
    String path = PSML_FOLDER + File.separator + DEFAULT_DOCTYPE + File.separator + DOCUMENT_CONFIG;
    // Template.DEFAULT is assumed to always provide default/document-config.xml. If findFile
    // returned null here, defaultConfig.equals below would throw.
    File defaultConfig = resources.findFile(path); // default is the oldest overwritten
    DocumentConfigHandler handler = new DocumentConfigHandler(projectLabels, documentType);
    parseDocumentConfig(defaultConfig, handler);
    
    // look for other locations (/psml/..)
    resources = new TemplateFiles(template);
    path = PSML_FOLDER + File.separator + documentType + File.separator + DOCUMENT_CONFIG;
    File cfg = resources.findFile(path); // default is the oldest overwritten
    
    // only look for other properties if not the default dir
    if (!defaultConfig.equals(cfg)) {
      // Calling startDocument resets the handler's per-document state before the second file is
      // parsed. Properties from the type-specific config then layer over the default ones instead
      // of being appended as a fresh document.
      handler.startDocument(); // reset handler
      parseDocumentConfig(cfg, handler);
    }
    
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      handler.toXML(xml, role);
    } catch (IOException ex) {
      throw new FoundationException("Failed to create XML document config: "+ex.getMessage(), ex);
    }
    return xml.toString();
  }
  
  /**
   * Returns the XML for creation of document of the specified type. Returns null if not available.
   * 
   * @param template    The project base directory for the template (/projects/PROJECT/
   *                    presentation/TEMPLATE/types/TYPE)
   * @param doctype     The document type
   * 
   * @return The XML defining how the document can be created
   * @throws FoundationException If thrown from org.xml.sax.ContentHandler or org.xml.sax.ErrorHandler.
   */
  public static @Nullable String findCreationConfig(String template, String doctype) throws FoundationException{
    String creation = null;
    
    DocumentConfigHandler handler = new DocumentConfigHandler();

    TemplateFiles resources = new TemplateFiles(template);
    String path = PSML_FOLDER + File.separator + doctype + File.separator + DOCUMENT_CONFIG;
    File cfg = resources.findFile(path); 
    if(parseDocumentConfig(cfg, handler) && handler.creationWasFound()){
      creation = handler.getCreation();
    }
    
    // Lookup order is the project template first, falling back to Template.DEFAULT, and the first
    // creation element found wins.
    if (creation == null) {
      resources = new TemplateFiles(Template.DEFAULT);
      path = PSML_FOLDER + File.separator + doctype + File.separator + DOCUMENT_CONFIG;
      cfg = resources.findFile(path);
      
      // The creation == null test is always true here, since this block only runs when creation is
      // null. The same handler is reused, so the second parse adds to the state already collected
      // from the project file.
      if(parseDocumentConfig(cfg, handler) && creation == null && handler.creationWasFound()){
        creation = handler.getCreation();
      }
    }
    
    if (creation == null) return null;
    
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      xml.openElement("document-config");
      xml.attribute("type", doctype);
      xml.writeXML(creation);
      xml.closeElement();
    } catch (IOException ex) {
      throw new FoundationException("Failed to create XML ouptut: "+ex.getMessage(), ex);
    }
    return xml.toString();
    
  }

  /**
   * Returns the labeling config for labeling spesifications (some can be overwritten by the 
   * projectLabels). Looks for document spesific settings and project settings.
   * 
   * @param template      The project base directory for the template (/projects/PROJECT/
   *                      presentation/TEMPLATE/types/TYPE)
   * @param doctype       The document type
   * @param projectLabels the labels defined in label.properties files and not overwritten 
   *                      by property-defined labels.
   * @return The labeling for the document template type
   * @throws FoundationException If thrown from org.xml.sax.ContentHandler or org.xml.sax.ErrorHandler.
   */
  public static LabelConfig findLabelingConfig(String template, String doctype, 
      LabelConfig projectLabels) throws FoundationException{
    LabelConfig labeling = null;
    
    // Overwrite labeling
    boolean overrideLabels = false;
    
    DocumentConfigHandler handler = new DocumentConfigHandler();

    // Look for project settings
    TemplateFiles resources = new TemplateFiles(new Template(template));
    File config = resources.findFile(PSML_FOLDER + File.separator + doctype + File.separator + DOCUMENT_CONFIG);
    // parseDocumentConfig returns false when the file is missing, so a missing project config
    // falls through to the defaults.
    if(parseDocumentConfig(config, handler) && handler.getLabelConfig() != null){
      labeling     = handler.getLabelConfig();
      // Only the project config can set the override flag. A label config taken from the defaults
      // is always merged with the project labels.
      overrideLabels = handler.overrideLabeling();
    }

    // Get defaults
    if (labeling == null) {
      resources = new TemplateFiles(Template.DEFAULT);
      config = resources.findFile(PSML_FOLDER + File.separator + doctype + File.separator + DOCUMENT_CONFIG);

      if(parseDocumentConfig(config, handler) && handler.getLabelConfig() != null){
        // We already have the document labeling
        labeling = handler.getLabelConfig();
      }

    }

    // Get labeling and merge with projectLabels (labels.properties)
    if(labeling != null && !overrideLabels && projectLabels != null){
      LabelConfig cfg = projectLabels; 
      for(LabelType type : labeling.getTypes()){
        List<LabelInfo> labels = labeling.getLabelInfos(type);
        if(labels != null){
          for(LabelInfo label : labels){
            cfg.add(type, label);
          }
        }
      }
      // Assign the new labels setup 
      labeling = cfg;
    }
    return labeling;
  }

  /**
   * Returns the configs for document publishing. Looks for template, global and default project settings.
   * 
   * @param documentTemplate  The project base directory for the template (/projects/PROJECT/
   *                          presentation/TEMPLATE/types/TYPE)
   * @param doctype           The type of document to configure publishing for
   * @param actiontypes       The type of publishing action(s) to include
   * @param sourcetypes       The publication type(s) to include
   * @param global            Include global settings
   * @param role              The user role/privelege (controls editing and viewing of targets)
   * @param handler           Collects all publish actions for this document of multiple scenarios
   * 
   * @return The publishing config
   * @throws FoundationException If thrown from org.xml.sax.ContentHandler or org.xml.sax.ErrorHandler.
   */
  public static String findDocumentPublishConfig(String documentTemplate, String doctype, String actiontypes,
      String sourcetypes, boolean global, Role role, DocumentConfigHandler handler) throws 
    FoundationException {

    String documentType = Strings.isEmpty(doctype) ? "default" : doctype;
    File webapp = new File(Settings.getContextPath());

    // Look for project document config
    String project = null;
    String path = PSML_FOLDER + File.separator + documentType + File.separator + DOCUMENT_CONFIG;
    Template kit = new Template(documentTemplate);
    File config = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, path);
    parseDocumentConfig(config, handler); // Collect publishing action for this project
    // Three getParentFile calls climb from psml/TYPE/document-config.xml up to the template
    // folder. The name of that folder is reported as the project attribute. The path is resolved
    // even when the file does not exist, so the name is available either way.
    project = config.getParentFile().getParentFile().getParentFile().getName();

    // Look for global document config
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    
    // The global handler inherits the override targets collected by the project handler. The
    // default handler then inherits from the global one, so targets marked as overridden at a
    // higher level are not inherited again from below.
    DocumentConfigHandler customHandler = new DocumentConfigHandler(null, doctype, handler.overrideTargets());
    String customProject = null;
    // The global template is skipped when it is the same template as the project one. Otherwise
    // the same config would be parsed twice and its actions listed twice.
    if (!Strings.isEmpty(globalTemplate) && 
        !handler.overridePublishing() && !globalTemplate.equals(documentTemplate)) {
      kit = new Template(globalTemplate);
      config = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, path);
      parseDocumentConfig(config, customHandler); // Collect publishing action for this project
      customProject = config.getParentFile().getParentFile().getParentFile().getName();
    }

    // Look for default document config
    DocumentConfigHandler defaultHandler = new DocumentConfigHandler(null, "default", customHandler.overrideTargets());
    // Default actions are only collected when global settings are requested or the document is
    // itself of the default type, and never when the project overrides publishing.
    if (!handler.overridePublishing() && (global || DEFAULT_DOCTYPE.equals(doctype))) {
      kit = Template.DEFAULT;
      config = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, path);
      parseDocumentConfig(config, defaultHandler); // Collect publishing action for this project
    }
    
    // Override targets gathered through the whole chain are copied back into the caller's handler,
    // which the caller owns and may read after this returns.
    handler.setOverrideTargets(defaultHandler.overrideTargets());

    return outputPublishActions(handler, project, customHandler, customProject, defaultHandler, 
        actiontypes, sourcetypes, null, null, role);
  }

  /**
   * Returns the configs for publishing documents of a specified type. Looks for global and default 
   * project settings (XML of all actions and targets defined for this context).
   * 
   * @param documentTemplate  The project base directory for the template (/projects/PROJECT/
   *                          presentation/TEMPLATE/types/TYPE)
   * @param actiontypes       The type(s) of Publishing actions to include (comma separated).
   * @param sourcetypes       The publication type(s) to include (comma separated).
   * @param extension         The document extension to filter actions (optional).
   * @param doctype           The document type to filter actions (optional).
   * @param role              The user role/privelege (controls editing and viewing of targets)
   * @param overrideTargets   The list of targets that should not be inherited from parent contexts.
   * 
   * @return The publishing config for all document types that <code>documentTemplate</code> 
   *           could publish including dafaults.
   * @throws FoundationException If thrown from org.xml.sax.ContentHandler or org.xml.sax.ErrorHandler.
   */
  public static String findGroupPublishConfig(String documentTemplate, String actiontypes,
      String sourcetypes,  @Nullable String extension, @Nullable String doctype, Role role, 
      @Nullable List<String> overrideTargets) throws FoundationException {
    File webapp = new File(Settings.getContextPath());

    // Look for project publishing config
    DocumentConfigHandler handler = new DocumentConfigHandler(overrideTargets);
    String project = null;
    String path = PUBLISH_FOLDER + File.separator + PUBLISH_CONFIG;
    Template kit = new Template(documentTemplate);
    File config = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, path);
    parseDocumentConfig(config, handler); // Collect publishing action for this project
    // The publish config sits one level shallower, at publish/publish-config.xml, so two
    // getParentFile calls reach the template folder.
    project = config.getParentFile().getParentFile().getName();

    // Look for global document config
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    
    DocumentConfigHandler customHandler = new DocumentConfigHandler(handler.overrideTargets());
    String customProject = null;
    if (!Strings.isEmpty(globalTemplate) && 
        !handler.overridePublishing() && !globalTemplate.equals(documentTemplate)) {
      kit = new Template(globalTemplate);
      config = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, path);
      parseDocumentConfig(config, customHandler); // Collect publishing action for this project
      customProject = config.getParentFile().getParentFile().getName();
    }

    // Look for default document config
    DocumentConfigHandler defaultHandler = new DocumentConfigHandler(customHandler.overrideTargets());
    if (!handler.overridePublishing()) {
      kit = Template.DEFAULT;
      config = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, path);
      parseDocumentConfig(config, defaultHandler); // Collect publishing action for this project
    }
    
    return outputPublishActions(handler, project, customHandler, customProject, defaultHandler, 
        actiontypes, sourcetypes, extension, doctype, role);
  }
  
  /**
   * Find the file containing the publication config for a spesific publication type. (publication-config.xml).
   * 
   * @param template  The project base directory for the template (/projects/PROJECT/
   *                  presentation/TEMPLATE/types/TYPE)
   * @param type      The publication type (should correspond to a folder in projects/[projectXXX]/psml/)
   * 
   * @return The publication config definition file
   */
  public static @Nullable File findPublicationConfigFile(String template, String type) {
    File webapp = new File(Settings.getContextPath());
    Template kit = new Template(template);
    String path = PUBLICATION_FOLDER + File.separator + type +File.separator + PUBLICATION_CONFIG;
    File config = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, path);
    
    // Only the given template is searched, with no global or default fallback. A missing file
    // returns null.
    return config != null && config.exists() ? config : null;
  }

  /**
   * Find the file containing the Word export config (word-export-config.xml).
   * 
   * @param template  The project base directory for the template (/projects/PROJECT/
   *                  presentation/TEMPLATE/types/TYPE)
   * @param type      The publication type (should correspond to a folder in projects/[projectXXX]/psml/)
   * @param memberid  The member id, not null for member specific Word export configurations
   * 
   * @return The word export configuration file
   */
  public static @Nullable File findWordExportConfigFile(String template, @Nullable String type, 
      @Nullable String memberid) {
    File webapp = new File(Settings.getContextPath());
    Template kit = new Template(template);
    // When memberid is non-null it replaces the publication type entirely, giving
    // member/MEMBERID/word-export-config.xml. Otherwise the path is
    // publication/TYPE/word-export-config.xml, and a null type becomes the literal segment "null".
    String path = (memberid == null ? PUBLICATION_FOLDER : MEMBER_FOLDER) + 
        File.separator + (memberid == null ? type : memberid) +
        File.separator + WORD_EXPORT_CONFIG;
    File config = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, path);
    
    return config != null && config.exists() ? config : null;
  }
  
  /**
   * Find the Word export template file (word-export-template.docx).
   * 
   * @param template  The project base directory for the template (/projects/PROJECT/
   *                  presentation/TEMPLATE/types/TYPE)
   * @param type      The publication type (should correspond to a folder in projects/[projectXXX]/psml/)
   * @param memberid  The member id, not null for member specific Word export configurations
   * 
   * @return The word export template file
   */
  public static @Nullable File findWordExportTemplateFile(String template, @Nullable String type, 
      @Nullable String memberid) {
    File webapp = new File(Settings.getContextPath());
    Template kit = new Template(template);
    // The path is built the same way as for the export config, with the member folder taking
    // precedence over the publication type folder.
    String path = (memberid == null ? PUBLICATION_FOLDER : MEMBER_FOLDER) + 
        File.separator + (memberid == null ? type : memberid) +
        File.separator + WORD_EXPORT_TEMPLATE;
    File config = TemplateFiles.get(kit, TemplateFiles.Zone.TEMPLATE, webapp, path);
    
    return config != null && config.exists() ? config : null;
  }
 
  /**
   * Parse a document config file
   * 
   * @param config   The document config file to parse
   * @param handler  Document config handler collecting one or more document configurations.
   * 
   * @return True if the document config was succesfully parsed..
   * @throws FoundationException If thrown from org.xml.sax.ContentHandler or org.xml.sax.ErrorHandler.
   */
  private static boolean parseDocumentConfig(@Nullable File config, DocumentConfigHandler handler) throws FoundationException{
    // A null, missing or non-regular file is treated as "nothing to parse" and returns false
    // instead of throwing. Callers rely on this to probe optional configs.
    if(config == null || !config.exists() || !config.isFile()) return false;
    List<String> errors = new ArrayList<String>();
    try (FileInputStream in = new FileInputStream(config)) {
      XMLHelpers.parse(in, handler, errors, null);
    } catch (FileNotFoundException ex) {
      throw new FoundationException("Failed to load document config: "+ex.getMessage());
    } catch (IOException ex) {
      throw new FoundationException("Failed to open/close document config stream: "+ex.getMessage());
    }
    // Parse errors are collected rather than thrown during parsing. Only the first one is
    // reported, and the handler may already hold partial state from the file.
    if(!errors.isEmpty()) {
      throw new FoundationException("Failed to parse document config: "+errors.get(0));
    }
    return true;
  }
  
  /**
   * Creates the XML with all publish actions to be returned. 
   * 
   * @param handler           Collects document configurations collected in the publishing folder.
   * @param project           The name of the project our handler found the document config definition in.
   * @param customHandler     Collect document configuration in a parent project.
   * @param customProject     The project for our custom handler.
   * @param defaultHandler    Collect document configuration in the default project.
   * @param actionTypes       The type(s) of Publishing actions to include (comma separated).
   * @param sourceTypes       The publication type(s) to include (comma separated).
   * @param extension         The document extension to filter actions (optional).
   * @param doctype           The document type to filter actions (optional).
   * @param role              The user role/privelege (controls editing and viewing of targets)
   * 
   * @return The publication xml
   * @throws FoundationException If thrown from org.xml.sax.ContentHandler or org.xml.sax.ErrorHandler.
   */
  private static String outputPublishActions(
      @Nullable DocumentConfigHandler handler, @Nullable String project, 
      DocumentConfigHandler customHandler, @Nullable String customProject,
      DocumentConfigHandler defaultHandler, 
      String actiontypes, String sourcetypes, @Nullable String extension, @Nullable String doctype,
      Role role) throws FoundationException {
    // Includ selected types only?
    List<String> actionTypes = Strings.isEmpty(actiontypes) ? null : Arrays.asList(actiontypes.split(","));
    
    // Make it not case sensitive
    if(extension != null)extension = extension.toLowerCase();

    boolean hasValidAction = false;
    // Print out project actions
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    if (handler != null) {
      xml.openElement("publishing");
      if (handler.overridePublishing()) {
        xml.attribute("override", "true");
        hasValidAction = true;
      }
      // Project names come from the folder layout, and the project is null when no handler folder
      // was resolved. The default block always uses the name "default".
      xml.attribute("project", project);
      for(DocumentConfigHandler.PublishAction action : handler.getPublishActions()){
        // Only print selected action types
        if(actionTypes != null && !actionTypes.contains(action.getType())) continue;
        // An action matching several of the comma separated source types is written once per
        // match. With sourcetypes "a,b" and an action matching both, it appears twice in the
        // output.
        for (String sourcetype : sourcetypes.split(",")) {
          if(action.matchesSource(sourcetype, extension, doctype)) {
            try {
              action.toXML(xml, role);
              hasValidAction = true;
            } catch (IOException ex) {
              throw new FoundationException("Failed to write output: "+ex.getMessage(), ex);
            }
          }
        }
      }
      xml.closeElement();
    }
    boolean hasValidCustomAction = false;
    XMLStringWriter customXml = new XMLStringWriter(XML.NamespaceAware.No);
    // This dereferences handler even though the parameter is marked nullable, so a null handler
    // reaches here and throws. Both callers always pass a non-null handler.
    if (!handler.overridePublishing()) {
      customXml.openElement("publishing");
      if (customHandler.overridePublishing()) {
        customXml.attribute("override", "true");
        hasValidCustomAction = true;
      }
      customXml.attribute("project", customProject);
      for(DocumentConfigHandler.PublishAction action : customHandler.getPublishActions()){
        // Only print selected action types
        if(actionTypes != null && !actionTypes.contains(action.getType())) continue;

        for (String sourcetype : sourcetypes.split(",")) {
          if(action.matchesSource(sourcetype, extension, doctype)){
            try {
              action.toXML(customXml, role);
              hasValidCustomAction = true;
            } catch (IOException ex) {
              throw new FoundationException("Failed to write output: "+ex.getMessage(), ex);
            }
          }
        }
      }
      customXml.closeElement();
    }

    boolean hasValidDefaultAction = false;
    XMLStringWriter defaultXml = new XMLStringWriter(XML.NamespaceAware.No);
    // Default actions are suppressed when either the project or the global handler overrides
    // publishing, so an override at any level hides every level below it.
    if (!handler.overridePublishing() && !customHandler.overridePublishing()) {
      defaultXml.openElement("publishing");
      if (defaultHandler.overridePublishing()) {
        defaultXml.attribute("override", "true");
        hasValidDefaultAction = true;
      }
      defaultXml.attribute("project", DEFAULT_DOCTYPE);
      for(DocumentConfigHandler.PublishAction action : defaultHandler.getPublishActions()){
        // Only print selected action types
        if(actionTypes != null && !actionTypes.contains(action.getType())) continue;

        for (String sourcetype : sourcetypes.split(",")) {
          if(action.matchesSource(sourcetype, extension, doctype)){
            try {
              action.toXML(defaultXml, role);
              hasValidDefaultAction = true;
            } catch (IOException ex) {
              throw new FoundationException("Failed to write output: "+ex.getMessage(), ex);
            }
          }
        }
      }
      defaultXml.closeElement();
    }
    // Each block is emitted only if it matched at least one action or carries override="true"; an
    // opened but empty publishing element is dropped. Output is the concatenation of up to three
    // sibling elements, project first, then global, then default, so it has no single root.
    return (hasValidAction ? xml.toString() : "") + (hasValidCustomAction ? customXml.toString() : "") +(hasValidDefaultAction ? defaultXml.toString() : "");
  }

  /**
   * FileFilter used to collect the names of visible subfolders into a shared set. Hidden entries,
   * meaning names starting with a dot, and regular files are ignored.
   */
  private static class TypeCollector implements FileFilter {

    private final Set<String> _types;

    public TypeCollector(Set<String> types){
      this._types = types;
    }

    @Override
    public boolean accept(File file) {
      if(file.isDirectory() && !file.getName().startsWith(".")){
        // The collector writes into the caller's set, so several folders can be gathered into one
        // result.
        this._types.add(file.getName());
        return true;
      }
      return false;
    }
  }
}
