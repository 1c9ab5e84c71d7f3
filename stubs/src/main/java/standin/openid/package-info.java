/**
 * Stand-in for an OpenID identity provider, which can't be had here: a small HTTPS server written
 * from the project's callers.
 */
@NullMarked
package standin.openid;

import org.jspecify.annotations.NullMarked;
