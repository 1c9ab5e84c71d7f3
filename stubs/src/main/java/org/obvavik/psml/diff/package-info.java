// Small replacement for the outside library org.obvavik.psml (package psml.diff), written from the project's callers.
@NullMarked
package org.obvavik.psml.diff;

import org.jspecify.annotations.NullMarked;
