// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.template;

/**
 * The template of one fragment type, found by {@link TemplateFactory} in a document template.
 */
public final class Template {

  Template() {
  }
}
