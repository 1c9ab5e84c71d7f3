/**
 * Stand-in for the Twilio Verify service, which can't be had here: a small HTTP server written
 * from the project's callers.
 */
@NullMarked
package standin.twilio;

import org.jspecify.annotations.NullMarked;
