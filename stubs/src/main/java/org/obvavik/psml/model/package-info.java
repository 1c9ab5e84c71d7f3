// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
@NullMarked
package org.obvavik.psml.model;

import org.jspecify.annotations.NullMarked;
