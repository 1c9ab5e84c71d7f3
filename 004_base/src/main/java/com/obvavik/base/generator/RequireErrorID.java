package com.obvavik.base.generator;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Error thrown by a generator if its requirements are not met.
 *
 */
public final class RequireErrorID implements ErrorID {

  /**
   * Require error IDs are BASE plus a bit field of the flags below, kept within BASE to MAX.
   */
  private static final int BASE            = 0x0200;
  private static final int MAX             = 0x02ff;

  private static final int PARAMETER_MISSING = 0x0001;
  private static final int GROUP_MISSING     = 0x0002;
  private static final int MEMBER_MISSING    = 0x0004;
  private static final int URI_MISSING        = 0x0008;
  private static final int DATABASE_MISSING = 0x0080;

  /**
   * The error ID.
   */
  private final int id;

  /**
   * The description.
   */
  private final String message;

  /**
   * Constructor.
   *
   * @param id The error ID, between 0x0200 and 0x02ff.
   * @param message The actual description.
   */
  public RequireErrorID(int id, String message) {
    // Rejects IDs outside the range with IndexOutOfBoundsException, not IllegalArgumentException.
    if (id < BASE) throw new IndexOutOfBoundsException("Require Error ID must be >= 0x0200");
    if (id > MAX) throw new IndexOutOfBoundsException("Require Error ID cannot be greater than 0x02ff");
    this.id = id;
    this.message = message;
  }

  @Override
  public int id() {
    return this.id;
  }

  @Override
  public String message() {
    return this.message;
  }

  /**
   * Check the specified generator requirements.
   *
   * @param generator The generator to check.
   * @param req       The request to use.
   *
   * @return the Error if the generator cannot be used with the specified request;
   *         <code>null</code> otherwise.
   */
  public static @Nullable RequireErrorID check(Generator generator, GeneratorRequest req) {
    Class<? extends Generator> c = generator.getClass();
    Requires requires = c.getAnnotation(Requires.class);

    if (requires != null) {
      int id = 0;
      @Nullable List<String> names = null;
      // Check parameters
      for (String name : requires.parameters()) {
        // Only null counts as missing; an empty value passes this check.
        if (req.getParameter(name) == null) {
          if (names == null) names = new ArrayList<>();
          // Assigned rather than added, so the parameter bit is set once however many parameters
          // are missing.
          id = PARAMETER_MISSING;
          names.add(name);
        }
      }
      if (requires.group() && req.getGroup() == null) {
        id += GROUP_MISSING;
      }
      if (requires.member() && req.getMember() == null) {
        id += MEMBER_MISSING;
      }
      if (requires.uri() && req.getURI() == null) {
        id += URI_MISSING;
      }
      // When getDatabase ignores null, the request's own assertion may fail before this comparison
      // runs.
      if (requires.database() && req.getDatabase() == null) {
        id += DATABASE_MISSING;
      }
      // For example, missing parameters plus group gives 0x0001 + 0x0002, ID 0x0203.
      if (id > 0) return new RequireErrorID(BASE + id, toMessage(id, names));
    }
    // No errors
    return null;
  }

  private static String toMessage(int id, @Nullable List<String> names) {
    // Only one cause is named, in this order; with group and member both missing the message says
    // only "Group not found".
    if ((id & GROUP_MISSING) > 0)  return "Group not found";
    if ((id & MEMBER_MISSING) > 0) return "Member not found";
    if ((id & URI_MISSING) > 0)   return "URI not found";
    if ((id & DATABASE_MISSING) > 0) return "No database connection available";
    StringBuilder message = new StringBuilder("Missing required");
    if ((id & PARAMETER_MISSING) > 0) {
      if (names == null || names.isEmpty()) {
        message.append(" parameter(s),");
      } else {
        for (String name : names) {
          message.append(" parameter '").append(name).append("',");
        }
      }
    }
    // Remove the trailing comma
    message.setLength(message.length() - 1);
    return message.toString();
  }

  /**
   * Returns <code>true</code> if the error is a "not found" error, for instance if the group is not found.
   *
   * @param id The error ID.
   *
   * @return <code>true</code> if the error is a "not found" error.
   */
  public static boolean isNotFoundError(int id) {
    // The parameter and database bits are not "not found" errors.
    return ((id & GROUP_MISSING) > 0 || (id & MEMBER_MISSING) > 0 || (id & URI_MISSING) > 0);
  }

}
