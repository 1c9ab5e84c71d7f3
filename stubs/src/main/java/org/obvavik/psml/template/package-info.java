// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
@NullMarked
package org.obvavik.psml.template;

import org.jspecify.annotations.NullMarked;
