// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
@NullMarked
package org.obvavik.diffx.xml;

import org.jspecify.annotations.NullMarked;
