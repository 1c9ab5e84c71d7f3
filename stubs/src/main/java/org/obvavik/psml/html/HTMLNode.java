// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.html;

import org.obvavik.xmlwriter.XMLWritable;

/**
 * A node of an XHTML tree (no namespace): an element or text.
 */
public interface HTMLNode extends XMLWritable {
}
