/*
 * Lists the request parameter names as enum constants, each with the name used in URLs and an
 * optional value validator. Constants declared without an argument use their Java name as the URL
 * name. Constants with a string argument map a Java-legal name to a hyphenated or reserved-word
 * URL name. getName exposes the URL name, and isValid defers to the validator when one is present.
 */
package com.obvavik.base.web;

import com.obvavik.base.generator.Parameter;
import com.obvavik.base.generator.ParameterValidator;

import org.jspecify.annotations.Nullable;

/**
 * The list of parameter names.
 *
 * <p>Note: All parameters names should be lowercase.
 */
public enum StandardParameters implements Parameter {

  /**
   * No argument, so the URL name equals the constant name, here "accept".
   */
  accept,
  access,
  /**
   * Underscores cannot appear in the URL name, so the hyphenated form is passed: getName() returns
   * "access-token-max-age" while name() returns "access_token_max_age".
   */
  access_token_max_age("access-token-max-age"),
  action,

  addmember,
  admin,
  after,
  afterfragment,
  aliasname,

  allfragments,
  allgroups,
  allprojects,
  allurls,

  app,
  archived,
  assignedafter,
  assignedbefore,
  assignedto,
  astask,

  attachedto,
  attachmentgroup,
  attachments,

  authenticator,
  author,
  authoremail,
  authorname,
  auto_activate("auto-activate"),
  process_publication("process-publication"),

  before,
  beforefragment,
  binary_metadata_only("binary-metadata-only"),
  body,

  clear,
  clear_cache("clear-cache"),
  clear_cache_warning("clear-cache-warning"),

  /**
   * The argument equals the constant name, so this behaves the same as a plain constant.
   */
  client("client"),
  client_identifier("client-identifier"),
  client_secret("client-secret"),
  client_uri("client-uri"),
  code,
  comment_groups("comment-groups"),
  commenting,
  comments,
  common,
  compare,
  compareid,

  content,
  contents,
  contentrole,
  contenttype,

  context,

  countonly,
  created,
  createdafter,
  createdbefore,

  createdocuments,
  createpersonal,
  createxrefs,
  current_password("current-password"),


  date,
  datetime,
  days,
  /**
   * "default" is a Java keyword, so the constant carries a trailing underscore and the argument
   * restores the URL name "default".
   */
  default_("default"),
  defaultfield,
  defaultnotify,
  defaultrole,
  deleted,
  deleteoriginal,
  deregister,

  description,

  destination_guri("destination-guri"),
  destination_uri("destination-uri"),
  detailstype,
  diffx,
  disabled,
  discussionsize,

  displayarchived,
  docid,
  document_extension("document-extension"),
  document_type("document-type"),
  documentid,
  documenttoc,
  documenttype,
  download_working("download-working"),
  
  data,
  draft,
  due,
  dueafter,
  duebefore,
  duplicates,

  editgroups,
  editid,
  editurls,

  email,
  emaildomain,
  email_attachments("email-attachments"),

  emails,

  end_editid("end-editid"),
  events,

  exclude,
  excludes,
  extendedmember,
  extension,
  external,
  facets,
  facetsize,
  fail_on_error("fail-on-error"),
  failed,
  failuresonly,
  flexiblefacets,
  field,
  fields,
  fieldsize,
  filename,
  filters,
  firstname,
  folder,
  followtypes,
  /**
   * Same pattern as default_: "for" is reserved in Java, so the URL name is given explicitly.
   */
  for_("for"),

  force_email_change("force-email-change"),
  force_register("force-register"),

  format,
  forward,
  /**
   * forward_depth and forwarddepth are distinct parameters with the URL names "forward-depth" and
   * "forwarddepth". The same applies to reverse_depth and reversedepth, and to include_types and
   * includetypes.
   */
  forward_depth("forward-depth"),
  forwarddepth,

  fragment,
  fragmentprefix,
  from,

  grant_type("grant-type"),
  group,
  groupid,
  groups,
  guri,

  help,
  host,
  hostname,
  hosturl,
  html,

  id,
  identifier,
  ids,
  ignore_group("ignore-group"),
  image_metadata_only("image-metadata-only"),

  include,
  include_descendants("include-descendants"),
  include_info("include-info"),
  include_types("include-types"),
  includedraft,
  includes,
  includetypes,
  index,
  independent,
  inherited,
  insecuressl,
  interpublication_xrefs("interpublication-xrefs"),
  intermediates,
  internal,
  interval,
  invitation,
  jobid,
  key,
  label,
  labels,
  lastmodified,
  listed,
  load_alternates("load-alternates"),
  load_images("load-images"),
  loadall,
  loadconfigs,
  loadparas,
  location,
  log_level("log-level"),
  markdown,
  max,
  max_terms("max-terms"),
  media,
  mediatype,
  member,
  member_id("member-id"),
  member_password("member-password"),
  member_role("member-role"),
  member_username("member-username"),
  members,
  message,
  metadata_only("metadata-only"),
  metadata_properties("metadata-properties"),
  method,
  methods,
  mfgid,
  mode,
  moderated,
  moderation,
  modifiedafter,
  movereplies,

  name,
  nameprefix,
  new_name("new-name"),
  newcontent,
  newclient("newclient"),
  newproperties,
  newvalue,
  note,
  note_labels("note-labels"),
  note_title("note-title"),
  notification,
  notification_content("notification-content"),
  notification_groups("notification-groups"),
  notification_labels("notification-labels"),
  notification_subject("notification-subject"),
  notify,
  notify_async("notify-async"),
  object,
  oldcontent,
  oldvalue,
  on_vacation("on-vacation"),
  original,
  original_docid("original-docid"),
  output,
  overwrite,
  overwrite_properties("overwrite-properties"),
  owned,
  owner,

  pack,
  page,
  pageid,
  pagesize,
  parentfolder,
  parenturl,

  password_email("password-email"),
  path,
  paths,
  permissions,
  personal_group("personal-group"),
  port,
  position,
  predicate,
  prefix,
  prefix_only("prefix-only"),
  preview,
  priorities,
  priority,
  project,
  projectname,
  projects,
  prompt,
  properties,
  publication,
  publicationid,
  publicationtype,
  /**
   * "public" is a Java keyword, hence public_ with the URL name "public".
   */
  public_("public"),

  question,
  questionoperator,
  questionfields,
  ranges,
  recipients,
  redirect_uri("redirect-uri"),
  refresh_publisher("refresh-publisher"),
  refresh_token_max_age("refresh-token-max-age"),

  register,
  registration,
  relatedurl,
  relationship,
  release,
  reload,

  removexrefs,
  reply,
  reset,
  resolve_images("resolve-images"),
  resolve,
  restart_email("restart-email"),

  results,
  resultsize,
  returngroups,
  reverse,
  reverse_depth("reverse-depth"),
  reversedepth,
  role,
  rootonly,

  schema,
  scheme,
  scope,
  searchgroups,
  section,
  self,
  send_email("send-email"),
  server,
  shared,
  sharing,
  shortname,
  since,
  single_day("single-day"),
  size,
  sortfields,
  source,
  stacktraces,
  start_editid("start-editid"),
  start_thread("start-thread"),
  status,
  statuses,
  subgroup,
  subgroups,
  subject,
  suggestsize,
  summary,
  surname,
  sync,
  synonyms,

  target,
  task,
  tasksize,
  template,
  term,
  text,
  thread,
  threadid,
  threadtime,
  ticket,
  time,
  timezone,
  title,
  titleprefix,
  to,
  token,
  tokenid,
  token_type("token-type"),
  transclude,
  transformation,
  translate,
  type,
  types,

  updatetype,
  uploadid,
  uri,
  uriid,
  uris,
  url,
  urls,
  urls_only("urls-only"),
  urltype,
  use_default("use-default"),
  username,
  usernames,

  validate,
  variation,
  version,
  versionid,
  virtual,
  visibility,

  webhook,
  webhook_secret("webhook-secret"),
  welcome_email("welcome-email"),
  with,
  workflow_contenttype("workflow-contenttype"),
  workflow_labels("workflow-labels"),
  workflow_notify("workflow-notify"),

  xl,
  xlink,
  xlinkid,
  xmlspec,
  xref_types("xref-types"),
  xrefsize,

  zones;


  /**
   * Holds the name returned by getName and is fixed when the constant is created.
   */
  private final String urlName;
  /**
   * Null means any value is accepted by isValid.
   */
  private final @Nullable ParameterValidator validator;

  /**
   * Used by every constant declared without arguments. The URL name comes from name(), which is
   * available here because the enum's name is already assigned when the constructor body runs.
   */
  StandardParameters() {
    this.urlName = this.name();
    this.validator = null;
  }

  /**
   * Used by constants whose URL name differs from the Java name, such as client_secret with
   * "client-secret".
   */
  StandardParameters(String name) {
    this.urlName = name;
    this.validator = null;
  }

  /**
   * Keeps the Java name as the URL name but attaches a validator.
   */
  StandardParameters(ParameterValidator validator) {
    this.urlName = this.name();
    this.validator = validator;
  }

  /**
   * Sets both an explicit URL name and a validator.
   */
  StandardParameters(String name, ParameterValidator validator) {
    this.urlName = name;
    this.validator = validator;
  }

  /**
   * Returns the URL form, not name(). Code that matches request parameters must call this method.
   */
  @Override
  public String getName() {
    return this.urlName;
  }

  /**
   * Every constant above is declared without a validator, so for each of them this returns true
   * for any value, empty strings included.
   */
  @Override
  public boolean isValid(String value) {
    if (this.validator == null) return true;
    return this.validator.isValid(value);
  }

}
