package com.obvavik.base;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.UnforeseenException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Flags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The group properties are used to associate properties to a group.
 *
 * These are defined by the system admin via the root group.
 * And can then be overridden by each group.
 *
 * The group properties are stored within the group as an XLink / Content
 * with a content role of group-properties.
 */
public final class GroupProperties {

  /**
   * Logger for exceptions
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GroupProperties.class);

  private GroupProperties() {}

  /**
   * A simple cache to avoid going back all the way to DB if not really necessary.
   */
  private static final Map<String, Properties> CACHE = new ConcurrentHashMap<>();

  /**
   * Return the properties that should apply to the given group.
   *
   * It will first try reading the properties associated with the group,
   * and then it will  repeat the logic with the parent group.
   *
   * Note that we won't use the global template group as a parent group
   * as this is designed as a default for properties.
   *
   * This method should never return <code>null</code>;
   *
   * @param db    The database to use.
   * @param grp   The group we are interested in.
   *
   * @return the properties.
   * @throws QueryFailedException If thrown by the database while performing this request
   * @throws IOException If thrown while reading property files
   */
  public static Properties get(Database db, @Nullable Group grp) throws QueryFailedException, IOException {
    // Shortcut for null group (we deal with it separately)
    if (grp == null) return (Properties)getServerDefault(db).clone();

    // Get the group name
    String grpName = grp.getName();

    // Cached entries are shared across callers, so every return hands out a clone; a caller
    // mutating the result must never alter what later lookups see.
    Properties prop = tryCache(grpName);
    if (prop != null) return (Properties)prop.clone();
    // If not found, we'll create a new properties object to work with.
    prop = getInheritance(db, grp);
    // Update with the overwritten properties
    prop.putAll(getOverwritten(db, grp));

    // Update the cache
    CACHE.put(grpName, prop);
    return (Properties)prop.clone();
  }

  /**
   * Return the inherited properties for the given group.
   *
   * <p>It wl return the properties from the parent group (if any)
   * or the default server properties.
   *
   * <p>This method should never return null;
   *
   * @param db    The database to use.
   * @param grp   The group we are interested in.
   *
   * @return the inherited properties.
   * @throws QueryFailedException If thrown by the database while performing this request
   * @throws IOException If thrown while reading property files
   */
  public static Properties getInheritance(Database db, @Nullable Group grp) throws QueryFailedException, IOException {
    // The global template group and a null group inherit straight from the GROUP settings file,
    // which stops the global template from recursing into itself through getServerDefault.
    if (grp == null || grp.getName().equals(GlobalSettings.getGlobalTemplate())) {
      return (Properties) Settings.getProperties(SettingsFile.GROUP).clone();
    }
    String grpName = grp.getName();
    // A hyphen marks a subgroup: "acme-docs-draft" inherits from "acme-docs", which in turn
    // inherits from "acme". A missing parent lookup yields null and falls back to the server
    // default through get.
    if (grpName.indexOf('-') != -1) {
      // Find the parent group that is expected to have the same name without
      // the last name component.
      String dadName = grpName.substring(0, grpName.lastIndexOf('-'));
      Group dad = DatabaseQuery.getGroupByName(db, dadName);
      return get(db, dad);
    }

    Properties prop = new Properties();
    // Get server properties as default
    prop.putAll(getServerDefault(db));
    // See if there's a properties file for this group
    File propFile = getProjectPropertiesFile(grp.getOwnerDirectory());
    // The project file is loaded after the server defaults, so its keys replace the defaults.
    if (propFile != null) {
      try (InputStream in = new FileInputStream(propFile)){
        prop.load(in);
      }
    }
    return prop;
  }

  /**
   * Return the project properties.
   *
   * @param db The database to use.
   * @param grp The group we are interested in.
   *
   * @return the inherited properties.
   * @throws QueryFailedException If thrown by the database while performing this request
   * @throws IOException If thrown while reading property files
   */
  public static Properties getProject(Database db, @Nullable Group grp) throws QueryFailedException, IOException {
    Properties prop = new Properties();

    // Get server properties as default
    prop.putAll(Settings.getProperties(SettingsFile.PROJECT_DEFAULT));
    if (grp == null) return prop;

    Group project =  grp;
    String projectName = grp.getName();
    // The project is the name before the first hyphen, so "acme-docs-draft" reads the project file
    // of "acme" rather than that of its direct parent.
    int i = projectName.indexOf('-');
    if (i != -1) {
      projectName = projectName.substring(0, i);
      project = DatabaseQuery.getGroupByName(db, projectName);
    }

    if (project != null) {
      File propFile = getProjectPropertiesFile(project.getOwnerDirectory());
      if (propFile != null) {
        try (InputStream in = new FileInputStream(propFile)) {
          prop.load(in);
        }
      }
    }
    return prop;
  }

  /**
   * Return the properties from the local group only.
   *
   * <p>This method will not return inherited properties but the properties that
   * are specific to this group and not inherited from parent groups.
   *
   * <p>This method resurn value should never be <code>null</code>;
   *
   * @param db   The database to query
   * @param grp  The group we are interested in.
   *
   * @return The properties set locally or an empty properties object.
   * @throws IOException If thrown while reading properties
   * @throws QueryFailedException If thrown by the database while performing this request
   */
  public static Properties getOverwritten(Database db, @Nullable Group grp) throws IOException, QueryFailedException {
    Properties props = new Properties();
    // No flags? no overwritten properties.
    if (grp == null || grp.getFlags() == null || grp.getFlags().indexOf('v') == -1 || grp.getDefaultLocator() == null) return props;
    Iterator<LocatorForXLink> xlfls = grp.getDefaultLocator().getXLinksForLocator(Predicates.predicateXLinkForLocatorContentRoleLike(db, new String[]{"group-properties"}));
    while(xlfls.hasNext()) {
      LocatorForXLink xlfl = xlfls.next();
      Iterator<Content> contents = xlfl.getXLink().getContents();
      while (contents.hasNext()) {
        Content content = contents.next();
        if (content.getData() != null) {
          // Content is a string and not stream
          props.load(new ByteArrayInputStream(content.getData().getBytes(StandardCharsets.UTF_8)));
        }
      }
    }

    // Now at this point we need to make sure we don't override any system properties
    Properties finalProps = new Properties();
    Properties confProps = Settings.getProperties(SettingsFile.GROUP);
    Properties projProps = getProject(db, grp);
    // Local keys that are unknown to the GROUP settings file, or that the project file already
    // fixes, are dropped, so stored values cannot add new keys or override project choices.
    for (Map.Entry<Object, Object> prop : props.entrySet()) {
      // Only accept properties that are part of the default config
      // and not defined by the project
      if (confProps.containsKey(prop.getKey()) && !projProps.containsKey(prop.getKey())) {
        finalProps.put(prop.getKey(), prop.getValue());
      }
    }

    // OK return this set of properties
    return finalProps;
  }

  /**
   * Return the default server properties.
   *
   * This method should never return null.
   *
   * @param db The database to query
   * @return  The default (and shared) properties.
   * @throws QueryFailedException If thrown by the database while performing this request
   * @throws IOException If thrown while reading property files
   */
  public static Properties getServerDefault(Database db) throws QueryFailedException, IOException {
    Properties prop = (Properties)Settings.getProperties(SettingsFile.GROUP).clone();
    String global = GlobalSettings.getGlobalTemplate();
    if (!Strings.isEmpty(global)) {
      // Work out the global group
      Properties globalProp = tryCache(global);
      // On a cache hit the cached global properties are returned as a clone, skipping the freshly
      // cloned GROUP settings.
      if (globalProp != null) return (Properties)globalProp.clone();
      // If not found, we'll try the global settings.
      Group project = DatabaseQuery.getGroupByName(db, global);
      if (project != null) {
        prop.putAll(getOverwritten(db, project));
      }
      // The global template's properties are cached under the template's own name, which is why
      // clearing that group clears the whole cache.
      CACHE.put(global, prop);
    }
    return prop;
  }

  /**
   * Set the relevant group properties
   *
   * @param db   The database to query
   * @param grp  The group we are interested in.
   * @param props The properties to save
   */
  public static void set(Database db, Group grp, Properties props) throws IOException, DatabaseException {
    // The cache is cleared before writing, so no stale entry survives even if the write fails part
    // way.
    clearCache(grp);
    XLink xl = null;
    Locator loc = grp.getDefaultLocator();
    if (loc == null) {
      loc = Locator.create(db);
      loc = loc.insert(db);
      grp.setDefaultLocator(loc);
    }
    // Add to default locator
    Iterator<LocatorForXLink> xlfls = loc.getXLinksForLocator(Predicates.predicateXLinkForLocatorContentRoleLike(db, new String[]{"group-properties"}));
    // Only the first matching XLink is used; any others are left untouched.
    while (xl == null && xlfls.hasNext()) {
      LocatorForXLink xlfl = xlfls.next();
      xl = xlfl.getXLink();
    }
    // Do we have an existing Xlink?
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      props.store(bos, null);
    } catch (IOException ex) {
      // This should never happen
      throw new UnforeseenException(ex);
    }
    if (xl == null) {
      xl = XLink.create(db);
      // These flags are set only on a newly created XLink; an existing one keeps its current
      // values.
      xl.setModeratorOnly(Boolean.FALSE);
      xl.setAccepted(Boolean.FALSE);
      xl.setAuthorOnly(Boolean.FALSE);
      xl.setContentRole("group-properties");
      Content content = Content.create(db);
      content.setData(bos.toString(StandardCharsets.UTF_8));
      xl.addContents(content);
      xl = xl.insert(db);
      LocatorRule.addXLinkToLocator(db, xl, loc);
      GroupForXLink gfx = GroupForXLink.create(db);
      gfx.setGroup(grp);
      xl.addGroupsForXLink(gfx);
      gfx = gfx.insert(db);

    } else {
      // XLink already exists
      Iterator<Content> contents = xl.getContents();
      if (contents.hasNext()) {
        Content content = contents.next();
        content.setData(bos.toString(StandardCharsets.UTF_8));
      } else {
        // This case should actually never happen
        Content content = Content.create(db);
        content.setData(bos.toString(StandardCharsets.UTF_8));
        xl.addContents(content);
      }
      // Check the group
      boolean alreadythere = xl.getGroupsForXLink(Predicates.predicateGroupsForXLinkByGroups(db, Collections.singleton(grp.getName()))).hasNext();
      if (!alreadythere) {
        // Add the group
        GroupForXLink gfx = GroupForXLink.create(db);
        gfx.setGroup(grp);
        xl.addGroupsForXLink(gfx);
        gfx = gfx.insert(db);
      }

    }
  }

  /**
   * Remove the group properties stored for the group.
   *
   * @param db   The database to query
   * @param grp  The group we are interested in.
   */
  public static void remove(Database db, Group grp) {
    LocatorForXLink lxl = null;

    if (grp.getDefaultLocator() == null) return;

    Iterator<LocatorForXLink> xlfls = grp.getDefaultLocator().getXLinksForLocator(Predicates.predicateXLinkForLocatorContentRoleLike(db, new String[]{"group-properties"}));
    // Only the first group-properties link is removed.
    while (lxl == null && xlfls.hasNext()) {
      lxl = xlfls.next();
    }
    if (lxl == null) return; // nothing to do
    XLink xl = lxl.getXLink();
    if (xl != null) xl.removeReplies(xl);
    grp.getDefaultLocator().removeXLinksForLocator(lxl);
    // Clearing 'v' makes getOverwritten skip the lookup for this group afterwards.
    grp.setFlags(Flags.remove(grp.getFlags(), 'v'));
    clearCache(grp);
  }

  /**
   * Clear the local cache.
   */
  public static void clearCache() {
    CACHE.clear();
  }

  /**
   * Return the cached properties for the given group name.
   * @param name  The group name to look up
   * @return the cached properties or <code>null</code>
   */
  private static @Nullable Properties tryCache(@Nullable String name) {
    if (name == null) return null;
    return CACHE.get(name);
  }

  /**
   * Clear the relevant cache.
   *
   * @param db The database to use.
   * @param name  The group name to clear
   *
   * @throws QueryFailedException If thrown by the database while performing this request
   */
  public static void clearCache(Database db, String name) throws QueryFailedException {
    // Work out the global group
    Group project = DatabaseQuery.getGroupByName(db, name);
    if (project != null) clearCache(project);
  }

  /**
   * Clear the relevant cache.
   *
   * @param group  The group name to clear
   */
  public static void clearCache(Group group) {
    String name = group.getName();
    // Every cached entry derives from the global template, so a change to it invalidates
    // everything.
    if (name.equals(GlobalSettings.getGlobalTemplate())) {
      CACHE.clear();
      return;
    }
    CACHE.remove(name);
    // Remove any template properties that includes that project name in the hierarchy
    if (GroupRule.isProject(group)) {
      String projectStart = name+"-";
      List<String> toremove = new ArrayList<>();
      // Matches are collected first and removed in a second pass rather than inside the same loop.
      for (String grpname : CACHE.keySet()) {
        if (grpname.startsWith(projectStart)) {
          toremove.add(grpname);
        }
      }
      for (String grpname : toremove) {
        CACHE.remove(grpname);
      }
    }
  }

  /**
   * Return the location of the file containing the properties for this group.
   * @param owner The owner of the group for which to retrun the properties.
   *
   * @return the file - may return null.
   * @throws IOException If the path attempted to find a group for is an ancestor folder
   */
  public static @Nullable File getProjectPropertiesFile(@Nullable String owner) throws IOException {
    // By default the ownerDir is the global template directory
    String ownerDir = owner == null ? GlobalSettings.getGlobalTemplate() : owner;
    File f = null;
    if (ownerDir != null) {
      String path = "WEB-INF"+File.separator+"config"+File.separator+"template"+File.separator+ownerDir+File.separator+"config"+File.separator+"project.properties";
      f = descendantFile(new File(Settings.getContextPath()), path);
      // A path that stays inside the base but is absent, or is a directory, yields null instead of
      // an error.
      if (!f.exists() || !f.isFile()) {
        f = null;
      }
    }
    return f;
  }

  /**
   * Resolve the given relative path against this base, ensuring the result is a
   * descendant of the base.  So long as a path could be expected to resolve to
   * a descendant of the base when given correct values, but resolve to an
   * ancestor folder when given adversarial values, resolving via this method
   * instead of via File#File(File,String) maintains the invariant that the base
   * will not be ascended.
   *
   * @param base  The base for the resolved path to be a descendant of
   * @param path  The relative path to resolve against the base
   *
   * @throws IOException  if canonical paths for the base or resolved files
   *                      cannot be accessed, or if the resolved file is not a
   *                      descendant of the base.
   */
  private static File descendantFile(File base, String path) throws IOException {
    File descendant = new File(base, path);
    // Canonical paths resolve ".." and links, so an owner such as "../.." that escapes the context
    // path is rejected before any file is read.
    if (!descendant.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath())) {
      LOGGER.error("Path results in a file outside base folder: {}", path);
      throw new IOException("Path results in a file outside base folder");
    }
    return descendant;
  }

  /**
   * Print the relevant properties, inherited, project and inherited
   * including their sources.
   *
   * @param group The group for which we want to print the properties.
   * @param db The database to use.
   * @param out The printer to use.
   *
   * @throws IOException If thrown while reading property files
   * @throws QueryFailedException If thrown while reading group's properties
   */
  public static void print(@Nullable Group group, Database db, OutputPrinter out) throws IOException, QueryFailedException {
    Properties local = GroupProperties.getOverwritten(db, group);
    Properties project = GroupProperties.getProject(db, group);
    Properties allProps = GroupProperties.get(db, group);
    // The "inherit" field shows the value the group would receive without its local overrides.
    Properties inherited = GroupProperties.getInheritance(db, group);
    out.startCollection("properties");
    for (String name : allProps.stringPropertyNames()) {
      out.startObject("property");
      out.field("name", name);
      out.field("value", allProps.getProperty(name));
      out.field("source", toSource(local, project, name));
      String inherit = inherited.getProperty(name);
      if (inherit != null) {
        out.field("inherit", inherit);
      }
      out.endObject();
    }
    out.endCollection();
  }

  /**
   * @return the source of the property.
   * @param local    local properties
   * @param project  project properties
   * @param name     the name of the property to check
   */
  private static String toSource(Properties local, Properties project, String name) {
    // Local takes precedence over project in the reported source, matching the order in which
    // values are applied.
    if (local.containsKey(name)) return "local";
    return project.containsKey(name) ? "project" : "inherit";
  }

}
