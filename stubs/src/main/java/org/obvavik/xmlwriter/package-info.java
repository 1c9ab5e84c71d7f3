// Small replacement for the outside library org.obvavik.xmlwriter, written from the project's callers.
@NullMarked
package org.obvavik.xmlwriter;

import org.jspecify.annotations.NullMarked;
