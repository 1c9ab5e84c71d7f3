// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.model;

import org.obvavik.xmlwriter.XMLWritable;

/**
 * A node of a PSML tree: an element or text.
 */
public interface PSMLNode extends XMLWritable {
}
