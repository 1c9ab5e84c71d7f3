// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.token;

/**
 * An attribute token.
 */
public interface AttributeToken extends XMLToken {
}
