/**
 * Stand-in for the Qdrant server, which can't be had here: a small in-memory gRPC server written
 * from the project's callers.
 */
@NullMarked
package standin.qdrant;

import org.jspecify.annotations.NullMarked;
