package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.util.Flags;
import com.obvavik.db.util.GroupURIs;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

/**
 * Mediator class to create projects in the database.
 *
 */
public class GroupMediator {

  /**
   * Access values accepted by setAccess; PUBLIC is also accepted as a visibility and MEMBER as a
   * visibility or template prefix.
   */
  public static final String PUBLIC = "public";
  public static final String MEMBER = "member";

  /**
   * Role and moderation values; REVIEWER and CONTRIBUTOR serve both commenting and defaultrole,
   * EMAIL and ALL only moderation.
   */
  public static final String REVIEWER    = "reviewer";
  public static final String CONTRIBUTOR = "contributor";
  public static final String EMAIL       = "email";
  public static final String ALL         = "all";

  /**
   * Registration values; updateFlags maps them onto the 'r' and 'c' flags.
   */
  public static final String NORMAL    = "normal";
  public static final String MODERATED = "moderated";
  public static final String CONFIRMED = "confirmed";

  /**
   * Default notification values, turned into a flag through Notification.forType in updateFlags.
   */
  public static final String IMMEDIATE = "immediate";
  public static final String DAILY     = "daily";
  public static final String WEEKLY    = "weekly";
  public static final String ESSENTIAL = "essential";
  public static final String NONE      = "none";

  /**
   * Variables relating to a project definition
   */
  private Database db;

  /**
   * Every option starts null, which edit and updateFlags read as "leave unchanged", so only fields
   * that were set reach the group.
   */
  private @Nullable String projectname;
  private @Nullable Group projectgroup;
  private @Nullable Host host;

  private @Nullable String shortname;
  private @Nullable String groupname;
  private @Nullable String title;
  private @Nullable String description;
  private boolean project;
  private @Nullable String owner;
  private @Nullable String visibility;
  private @Nullable String template;
  private @Nullable String detailstype;
  private @Nullable String relatedurl;
  private @Nullable String message;
  private @Nullable String access;
  private @Nullable String commenting;
  private @Nullable String moderation;
  private @Nullable String registration;
  private @Nullable String defaultrole;
  private @Nullable String defaultnotify;
  private @Nullable Boolean common;
  private @Nullable Boolean editurls;

  /**
   * Extra properties; whether this is empty also decides the 'v' flag and whether properties are
   * stored.
   */
  private Properties properties = new Properties();
  private @Nullable Member manager;

  /**
   * Creates a new Project Mediator.
   *
   * @param db the database to use
   */
  public GroupMediator(Database db) {
    // The default values
    this.projectname = null;
    this.projectgroup = null;
    this.host = null;

    this.shortname = null;
    this.groupname = null;
    this.title = null;
    this.description = null;
    this.project = false;
    this.manager = null;

    this.owner = null;
    this.visibility = null;
    this.template = null;

    this.detailstype = null;
    this.relatedurl = null;
    this.message = null;
    this.access = null;
    this.commenting = null;
    this.moderation = null;
    this.registration = null;
    this.defaultrole = null;
    this.defaultnotify = null;
    this.common = null;
    this.editurls = null;

    this.properties = new Properties();

    this.db = db;
  }

  /**
   * Creates a new Project Mediator for the given projectfullname (if applicable), shortname and
   * description.
   *
   * <p>These are mandatory and are checked against the database.
   *
   * <p>All other values can be set afterward.
   *
   * @param db           the database to use
   * @param projectname  if null, then it means it's creating a top level project
   * @param shortname    the short name of the new project/group
   * @param description  the description of the new project/group
   * @param hostname     the host name of the host (without scheme and port)
   * @param manager      the member to add as manager of the new project/group, may be null
   *
   * @throws DatabaseException If thrown by the database
   * @throws FoundationException If thrown on a validation error
   */
  public GroupMediator(Database db,
      @Nullable String projectname, String shortname, String description, @Nullable String hostname,
      @Nullable Member manager) throws FoundationException, DatabaseException {
    // Only this constructor validates names and resolves the parent project and host that create
    // depends on.
    this.db = db;

    // get the project if applicable
    if (projectname != null) {
      // A named parent must exist and be a project, because groups can only be nested under
      // projects.
      this.projectgroup = DatabaseQuery.getGroupByName(this.db, projectname);
      if (this.projectgroup == null)
        throw new FoundationException("Project named " + projectname + " does not exist.");
      if (!GroupRule.isProject(this.projectgroup))
        throw new FoundationException("Project named " + projectname + " is not a project.");

    } else if (hostname == null) {
      // Without a parent project the host is the only source of scheme, host and port for the
      // default folder.
      throw new FoundationException("The hosturl must be specified if projectname is not.");
    }

    // The host may be given together with a project name; it then takes priority over the
    // project's default folder in create.
    if (hostname != null) {
      // get the host
      this.host = HostRule.resolveHost(db, hostname);
      if (this.host == null)
        throw new FoundationException("The host does not exist.");
    }

    this.projectname = projectname;

    // get if a project or a group and verify group name
    String fullname = (this.projectname != null ? this.projectname + "-" : "") + shortname;
    if (!GroupRule.isValidGroupName(fullname))
      throw new FoundationException("The shortname is not a valid project/group name.");

    // Checked after building the full name, so the parent prefix and separator count toward the
    // limit of 60.
    if (fullname.length() > 60)
      throw new FoundationException("The projectname + shortname must be less than 60 characters.");

    // verify that the project-shortname group does not exist already
    if (DatabaseQuery.getGroupByName(this.db, fullname) != null)
      throw new FoundationException("Group or project named " + fullname + " already exists.");

    // Not top-level
    if (fullname.indexOf('-') != -1) {
      // Verify that the parent project exists already.
      String name = fullname.substring(0, fullname.lastIndexOf('-'));
      Group project = DatabaseQuery.getGroupByName(db, name);
      if (project == null)
        throw new FoundationException("Parent project " + name + " is missing.");
      if (!GroupRule.isProject(project))
        throw new FoundationException("Parent project " + name + " is a group.");
    }
    // The group name is only stored once every check has passed, so create never sees a name that
    // failed validation.
    this.groupname = fullname;

    this.shortname = shortname;
    // Goes through the setter so the 250-character limit also applies here.
    setDescription(description);
    this.manager = manager;
  }

  /**
   * Optional.
   *
   * @param title The new title String.
   *
   * @throws FoundationException If thrown on a validation error
   */
  public void setTitle(@Nullable String title) throws FoundationException {
    if (title != null && title.length() > 100)
      throw new FoundationException(
          "The title can not be more than 100 characters.");
    this.title = title;
  }

  /**
   * Mandatory.
   *
   * @param description The new description String.
   *
   * @throws FoundationException If thrown on a validation error
   */
  public void setDescription(@Nullable String description) throws FoundationException {
    if (description != null && description.length() > 250)
      throw new FoundationException(
          "The description can not be more than 250 characters.");
    this.description = description;
  }

  /**
   * Optional.
   *
   * @param project  If project, true
   */
  public void setProject(boolean project) {
    this.project = project;
  }

  /**
   * Mandatory unless projectname specified.
   *
   * @param owner The new owner String.
   *
   * @throws FoundationException If thrown on a validation error
   */
  public void setOwner(@Nullable String owner) throws FoundationException {
    if (owner != null && owner.length() > 100) {
      throw new FoundationException("The owner can not be more than 100 characters.");
    }
    this.owner = owner;
  }

  /**
   * Optional. For ADMIN only.
   *
   * @param visibility the visibility group/role
   *
   * @throws FoundationException If thrown on a validation error
   */
  public void setVisibility(@Nullable String visibility) throws FoundationException {
    // Any value starting with "member" is accepted even if it is not a valid group name.
    if (visibility != null && !GroupRule.isValidGroupName(visibility)
         && !visibility.startsWith(MEMBER) && !PUBLIC.equals(visibility))
      throw new FoundationException("The visibility must be a valid group name or 'public'.");

    this.visibility = visibility;
  }

  /**
   * Optional. For ADMIN only.
   *
   * @param template The new template String.
   *
   * @throws FoundationException If thrown on a validation error.
   */
  public void setTemplate(@Nullable String template) throws FoundationException {
    if (template != null) {
      // Since && binds tighter than ||, the length limit applies even to valid names and to
      // "member"-prefixed values.
      if (!GroupRule.isValidGroupName(template) && !template.startsWith(MEMBER) || template.length() > 60)
        throw new FoundationException("The template must be a valid project name and not more than 60 characters.");
    }
    this.template = template;
  }

  /**
   * Optional.
   *
   * @param detailstype The new form String.
   *
   * @throws FoundationException If thrown on a validation error
   */
  public void setDetailstype(@Nullable String detailstype) throws FoundationException {
    if (detailstype != null && detailstype.length() > 150)
      throw new FoundationException(
          "The detailstype can not be more than 150 characters.");
    this.detailstype = detailstype;
  }

  /**
   * Optional.
   *
   * @param relatedurl The new related url String.
   *
   * @throws FoundationException If thrown on a validation error
   */
  public void setRelatedurl(@Nullable String relatedurl) throws FoundationException {
    if (relatedurl != null && relatedurl.length() > 250)
      throw new FoundationException(
          "The relatedurl can not be more than 250 characters.");
    this.relatedurl = relatedurl;
  }

  /**
   * Optional.
   *
   * @param message The new message String.
   */
  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Optional.
   *
   * @param access The new access String.
   *
   * @throws FoundationException If thrown on a validation error
   */
  public void setAccess(String access) throws FoundationException {
    // A null value fails this check, so these enumerated setters cannot reset a field to
    // "unchanged".
    if (!PUBLIC.equals(access) && !MEMBER.equals(access))
      throw new FoundationException("The access must be 'public' or 'member'.");
    this.access = access;
  }

  /**
   * Optional.
   *
   * @param commenting The new commenting String.
   *
   * @throws FoundationException If thrown on a validation error
   */
  public void setCommenting(String commenting) throws FoundationException {
    if (!PUBLIC.equals(commenting) && !REVIEWER.equals(commenting) && !CONTRIBUTOR.equals(commenting))
      throw new FoundationException("The commenting must be 'public','reviewer' or 'contributor'.");
    this.commenting = commenting;
  }

  /**
   * Optional.
   *
   * @param moderation The new moderation String.
   *
   * @throws FoundationException If thrown on a validation error
   */
  public void setModeration(String moderation) throws FoundationException {
    if (!REVIEWER.equals(moderation) && !EMAIL.equals(moderation) && !ALL.equals(moderation))
      throw new FoundationException("The moderation must be 'reviewer','email' or 'all'.");
    this.moderation = moderation;
  }

  /**
   * Optional.
   *
   * @param registration The new registration String.
   *
   * @throws FoundationException If thrown on a validation error.
   */
  public void setRegistration(String registration) throws FoundationException {
    if (!NORMAL.equals(registration) && !MODERATED.equals(registration) && !CONFIRMED.equals(registration))
      throw new FoundationException("The registration must be 'normal','moderated' or 'confirmed'.");
    this.registration = registration;
  }

  /**
   * Optional.
   *
   * @param defaultrole The new defaultrole String.
   *
   * @throws FoundationException If thrown on a validation error
   */
  public void setDefaultrole(String defaultrole) throws FoundationException {
    if (!REVIEWER.equals(defaultrole) && !CONTRIBUTOR.equals(defaultrole))
      throw new FoundationException("The defaultrole must be 'reviewer' or 'contributor'.");
    this.defaultrole = defaultrole;
  }

  /**
   * Optional.
   *
   * @param defaultnotify The new defaultnotify String.
   *
   * @throws FoundationException If thrown on a validation error
   */
  public void setDefaultnotify(String defaultnotify) throws FoundationException {
    if (!IMMEDIATE.equals(defaultnotify) && !DAILY.equals(defaultnotify) && !WEEKLY.equals(defaultnotify)
         && !ESSENTIAL.equals(defaultnotify) && !NONE.equals(defaultnotify)) {
      throw new FoundationException(
              "The defaultnotify must be 'immediate','daily','weekly','essential' or 'none'.");
    }
    this.defaultnotify = defaultnotify;
  }

  /**
   * Optional.
   *
   * @param common If common, true
   */
  public void setCommon(Boolean common) {
    this.common = common;
  }

  /**
   * Optional.
   *
   * @param editurls If edit URLs, true
   */
  public void setEditURLs(Boolean editurls) {
    this.editurls = editurls;
  }

  /**
   * Optional. For ADMIN only.
   *
   * @param name  the name of the property
   * @param value the value of the property
   */
  public void setProperty(String name, String value) {
    this.properties.put(name, value);
  }

  /**
   * Creates this group as a project/group in the database. The <code>GroupMediator</code> instance
   * shouldn't be used after this method has been called.
   *
   * @param admin          true if admin fields need to be set
   * @param projectManager true if project manager fields need to be set
   *
   * @return the created <code>Group</code>
   *
   * @throws FoundationException if thrown on error
   * @throws DatabaseException   if thrown on error
   */
  public Group create(boolean admin, boolean projectManager) throws FoundationException, DatabaseException {
    // Verify the mandatory fields
    if (this.shortname == null || this.description == null)
      throw new FoundationException(
              "The shortname and description must be specified to create a group/project.");
    // Only top-level projects need an explicit owner; otherwise the owner is copied from the
    // parent project.
    if (this.projectname == null && this.owner == null) {
      throw new FoundationException("The owner must be specified if projectname is not.");
    }
    if (!project && this.projectname == null) {
      throw new FoundationException("The projectname must be specified to create a group.");
    }

    // validate the folder
    String pathNew = GlobalSettings.getSitePrefix() + "/" + this.groupname.replace('-', '/') + (project ? "/%" : "/*");

    // check that the folder isn't already in use
    String uriPath = GroupURIs.truncatePath(pathNew);
    assert uriPath != null;
    String directory = URIRule.getRealPath(Settings.getContextPath(), uriPath);
    File groupDirectory = new File(directory);

    // Checked before any insert, so an existing folder stops creation without leaving a database
    // row behind.
    if (groupDirectory.exists())
      throw new FoundationException("The default folder " + uriPath + " is already in use.");

    // do a check before adding the group/project to make sure there
    // aren't too many of them
    String pr = GlobalSettings.getString("projects", "unlimited");
    // The count excludes the new project, so one is added before comparing it with the licensed
    // limit.
    if (!"unlimited".equals(pr) && this.project) {
      Long n = DatabaseQuery.getNumberNonArchivedProjects(this.db);
      if (n + 1 > Integer.parseInt(pr))
        throw new FoundationException("Maximum number of projects reached for ObvaVik license.");
    }

    String tp = GlobalSettings.get("groups");
    if (!"unlimited".equals(tp)) {
      // The limit is compared against count+1 minus two, which leaves room for the 'public' group
      // and for the one being created.
      Long n = DatabaseQuery.getNumberNonMemberGroups(this.db);
      // add one - one to take into consideration 'public', and one for the group just created
      if (n + 1 > Integer.parseInt(tp) + 2)
        throw new FoundationException("Maximum number of groups reached for ObvaVik license.");
    }

    // Create the group
    Group grp = Group.create(this.db);
    grp.setName(this.groupname);
    grp.setTitle(this.title);
    grp.setDescription(this.description);
    // Visibility, owner and template overrides take effect only for admins, except that a
    // top-level owner is always used; otherwise the values come from the group or its parent.
    grp.setControlGroupName(this.visibility != null && admin ? this.visibility : this.groupname);
    if (admin || projectManager) {
      grp.setDetailsForm(this.detailstype);
    }
    grp.setOwner(this.owner != null && (admin || this.projectgroup == null) ? this.owner : this.projectgroup.getOwner());
    grp.setMessage(this.message);
    grp.setHomeURL(this.relatedurl);

    // A project becomes its own owner directory, while a group inherits its parent project's
    // directory.
    grp.setOwnerDirectory(this.template != null && admin ? this.template
        : project ? this.groupname : this.projectgroup.getOwnerDirectory());
    // The flags start from an empty string, and properties count as edited only when some were
    // given.
    grp.setFlags(updateFlags("", admin, !this.properties.isEmpty()));
    grp = grp.insert(this.db);

    if (!this.properties.isEmpty()) {
      try {
        GroupProperties.set(this.db, grp, this.properties);
      } catch (IOException ex) {
        throw new FoundationException("Unable to create properties: " + ex.getMessage(), ex);
      }
    }

    Group pub = GroupRule.getPublicGroup(this.db);
    Collection<GroupURI> pub_guri = pub.getGroupURIsCol();
    Collection<GroupURI> grp_uric = grp.getGroupURIsCol();

    String host_protocol;
    String host_name;
    int    host_port;

    // A document port of -1 falls back to the scheme's default port, for example 443 for https.
    if (this.host != null) {
      host_protocol = Settings.getDocumentScheme();
      host_name = this.host.getName();
      host_port = Settings.getDocumentPort();
      if (host_port == -1) {
        host_port = Rules.getDefaultPort(host_protocol);
      }

    } else {
      // Without a host, a group reuses the scheme, host and port of its parent project's default
      // folder.
      GroupURI project_guri = GroupURIRule.getDefaultGroupURI(this.projectgroup);
      if (project_guri == null) {
        throw new FoundationException(
            "The project " + this.projectgroup.getName() + " does not have a default folder.");
      }
      host_protocol = project_guri.getScheme();
      host_name = project_guri.getHost().getName();
      host_port = project_guri.getPort();
    }

    // add the new folder to the public group
    GroupURIRule.addGroupURIForSchemeHostPortPath(this.db,
        pub, pub_guri, grp, grp_uric,
        host_protocol, host_name, host_port, pathNew,
        PUBLIC.equals(this.access) ? true : false,
        project ? false : true); // is this group specific

    // Groups get an extra resource URI keyed on the new id, so this must run after insert has
    // assigned it.
    if (!project) {
      // add a resource URI as well
      String path = GlobalSettings.getServletPrefix() + "/com.obvavik.general/" + grp.getId() + "/*";
      GroupURIRule.addGroupURIForSchemeHostPortPath(this.db,
          pub, pub_guri, grp, grp_uric,
          host_protocol, host_name, host_port, path,
          PUBLIC.equals(this.access) ? true : false,
          false); // is this group specific
    }

    if (this.manager != null) {
      // Add the manager to the group that has been created
      MemberForGroup mfg = MemberForGroup.create(this.db);
      // The manager joins as a listed editor with immediate notification.
      mfg.setListed(Boolean.TRUE);
      mfg.setNotification("Immediate");
      mfg.setMember(this.manager);
      mfg.setEditor(Boolean.TRUE);
      mfg.setEditorFlags("e");
      grp.addMembersForGroup(mfg);
      mfg.insert(this.db);
    }

    // The folder is created last, so if mkdirs fails the group and its URIs are already stored.
    if (!groupDirectory.mkdirs())
      throw new FoundationException(
          "Default folder " + groupDirectory.getAbsolutePath() + " could not be created.");
    return grp;
  }

  /**
   * Edits this group when updating a project/group in the database.
   *
   * @param grp            the group to edit
   * @param admin          true if the user has admin access
   * @param projectManager true if the user has project manager access
   * @param editProperties true if editing properties
   *
   * @return <code>true</code> if anything changed
   *
   * @throws FoundationException if thrown on error
   * @throws DatabaseException   if thrown on error
   */
  public boolean edit(Group grp, boolean admin, boolean projectManager, boolean editProperties)
      throws FoundationException, DatabaseException {
    // do a check before adding the group/project to make sure there
    // aren't too many of them
    String pr = GlobalSettings.getString("projects", "unlimited");
    // A group that already carries the 'f' flag is counted among existing projects and skips the
    // limit check.
    if (!"unlimited".equals(pr) && this.project) {
      if (grp.getFlags() == null || !grp.getFlags().contains("f")) {
        Long n = DatabaseQuery.getNumberNonArchivedProjects(this.db);
        // A limit that is not a plain number counts as zero, which blocks any new project.
        int maxProjectsAllowed = pr.matches("\\d+") ? Integer.parseInt(pr) : 0;
        if (n + 1 > maxProjectsAllowed)
          throw new FoundationException("Maximum number of projects reached for ObvaVik license.");
      }
    }

    boolean modified = false;

    // Load & update the group, only updating non-null values
    if (this.title != null) {
      if (!this.title.equals(grp.getTitle())) {
        modified = true;
      }
      grp.setTitle(this.title);
    }
    if (this.description != null) {
      if (!this.description.equals(grp.getDescription())) {
        modified = true;
      }
      grp.setDescription(this.description);
    }
    if (this.message != null) {
      if (!this.message.equals(grp.getMessage())) {
        modified = true;
      }
      grp.setMessage(this.message);
    }
    if (this.relatedurl != null) {
      if (!this.relatedurl.equals(grp.getHomeURL())) {
        modified = true;
      }
      grp.setHomeURL(this.relatedurl);
    }
    if (admin || projectManager) {
      if (this.detailstype != null) {
        if (!this.detailstype.equals(grp.getDetailsForm())) {
          modified = true;
        }
        grp.setDetailsForm(this.detailstype);
      }
    }

    if (admin) {
      if (this.visibility != null) {
        // Visibility is lowercased before it is compared and stored, so a change that differs only
        // in case is not counted.
        if (!this.visibility.toLowerCase().equals(grp.getControlGroupName())) {
          modified = true;
        }
        grp.setControlGroupName(this.visibility.toLowerCase());
      }
      if (this.owner != null) {
        if (!this.owner.equals(grp.getOwner())) {
          modified = true;
        }
        grp.setOwner(this.owner);
      }
      if (this.template != null) {
        if (!this.template.equals(grp.getOwnerDirectory())) {
          modified = true;
        }
        grp.setOwnerDirectory(this.template);
      }
    }

    // Reads the project status from the group, so updateFlags keeps 'f' as stored rather than
    // using setProject.
    this.project = GroupRule.isProject(grp);
    String before = grp.getFlags();
    grp.setFlags(updateFlags(grp.getFlags(), admin, editProperties));
    // Flag changes are detected by a null-safe string comparison of the values before and after.
    if ((before == null && grp.getFlags() != null)
        || (before != null && grp.getFlags() == null)
        || (before != null && !before.equals(grp.getFlags()))) {
      modified = true;
    }
    if (editProperties) {
      // With property editing on, an empty set removes all stored properties instead of leaving
      // them as they were.
      if (this.properties.isEmpty()) {
        GroupProperties.remove(this.db, grp);
      } else {
        try {
          GroupProperties.set(this.db, grp, this.properties);
        } catch (IOException ex) {
          throw new FoundationException("Unable to create properties: " + ex.getMessage(), ex);
        }
      }
    }

    return modified;
  }

  /**
   * Update some of the boolean fields.
   *
   * @param flags what is to be modified
   * @param admin flag only used if editing fields for project
   * @param editProperties true if editing properties
   *
   * @return the new flags field value
   */
  private String updateFlags(String flags, boolean admin, boolean editProperties) {
    // Each option switches its own flags and is skipped when null, so flags the caller did not set
    // are kept.
    if (this.registration != null) {
      if (MODERATED.equals(this.registration)) {
        flags = Flags.add(flags, 'r');
        flags = Flags.remove(flags, 'c');
      } else if (CONFIRMED.equals(this.registration)) {
        flags = Flags.add(flags, 'c');
        flags = Flags.remove(flags, 'r');
      } else {
        flags = Flags.remove(flags, 'c');
        flags = Flags.remove(flags, 'r');
      }
    }
    if (this.defaultrole != null) {
      if (CONTRIBUTOR.equals(this.defaultrole)) {
        flags = Flags.add(flags, 't');
      } else {
        flags = Flags.remove(flags, 't');
      }
    }
    if (this.defaultnotify != null) {
      // Exactly one notification flag stays set; flags of all other notification types are
      // removed.
      Notification notify = Notification.forType(this.defaultnotify);
      if (notify != null && notify.flag() != null) {
        flags = Flags.add(flags, notify.flag());
      }
      for (Notification other : Notification.values()) {
        if (other != notify && other.flag() != null) {
          flags = Flags.remove(flags, other.flag());
        }
      }
    }
    if (this.commenting != null) {
      if (PUBLIC.equals(this.commenting)) {
        flags = Flags.add(flags, 'a');
        flags = Flags.remove(flags, 'o');
      } else if (CONTRIBUTOR.equals(this.commenting)) {
        flags = Flags.add(flags, 'o');
        flags = Flags.remove(flags, 'a');
      } else {
        flags = Flags.remove(flags, 'a');
        flags = Flags.remove(flags, 'o');
      }
    }
    if (this.moderation != null) {
      // 'e' is set for every moderation except "email", and 'g' only for "all".
      if (EMAIL.equals(this.moderation)) {
        flags = Flags.remove(flags, 'e');
      } else {
        flags = Flags.add(flags, 'e');
      }
      if (ALL.equals(this.moderation)) {
        flags = Flags.add(flags, 'g');
      } else {
        flags = Flags.remove(flags, 'g');
      }
    }
    if (this.common != null) {
      if (this.common.booleanValue()) {
        flags = Flags.add(flags, 'm');
      } else {
        flags = Flags.remove(flags, 'm');
      }
    }
    if (editProperties) {
      if (this.properties.isEmpty()) {
        flags = Flags.remove(flags, 'v');
      } else {
        flags = Flags.add(flags, 'v');
      }
    }
    if (admin) {
      if (this.access != null) {
        if (PUBLIC.equals(this.access)) {
          flags = Flags.add(flags, 'p');
        } else {
          flags = Flags.remove(flags, 'p');
        }
      }
      if (this.editurls != null) {
        // Toggling 'u' clears all cached user details, but only when the flag value actually
        // changes.
        String before = flags;
        if (this.editurls.booleanValue()) {
          flags = Flags.add(flags, 'u');
        } else {
          flags = Flags.remove(flags, 'u');
        }
        if ((before == null && flags != null)
            || (before != null && !before.equals(flags))) {
          new UserDetailsManager().removeAll();
        }
      }
      // 'f' follows the project status, but only on admin calls; other calls leave it as it is.
      if (this.project) {
        flags = Flags.add(flags, 'f');
      } else {
        flags = Flags.remove(flags, 'f');
      }
    }

    return flags;
  }
}
