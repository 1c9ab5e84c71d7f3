/*
 * Hashes and verifies passwords with Argon2id from Bouncy Castle, taking cost settings from an
 * algorithm code. getInstance reads an explicit code such as "a3:64:2", and getPreset picks a
 * PRESETS row from a code such as "p5". Both build an instance whose generateHash uses its
 * iterations, memory and lanes, with the configured pepper as the Argon2 secret. format writes
 * "a<t>:<m>:<p>$salt$hash", and check splits such a stored string on "$" to rehash the entered
 * password.
 */
package com.obvavik.base.security;

import com.obvavik.common.properties.GlobalSettings;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

/**
 * Uses Argon2id
 *
 */
public final class ArgonPassword extends PasswordFormat {

  //   t   m
  private static final int[][] PRESETS = { { 1, 3 },
                                           { 1, 6 },
                                           { 1, 11 },
                                           { 2, 10 },
                                           { 2, 13 },
                                           { 2, 19 },
                                           { 3, 19 },
                                           { 4, 22 },
                                           { 5, 26 },
                                           { 5, 37 } };

  private final static int SALT_LENGTH_BYTES = 16;

  private final static int HASH_LENGTH_BYTES = 16;

  /**
   * Defaults apply to a bare "a" or to missing trailing values; memory is in megabytes.
   */
  private final static int DEFAULT_ITERATIONS = 2;

  private final static int DEFAULT_MEMORY_MB = 19;

  private final static int DEFAULT_LANES = 1;

  /**
   * The pepper is passed to Argon2 as its secret, so changing it makes every stored hash fail to
   * verify. It is the "passwordPepper" setting, which a server sets to its own secret; this is the
   * default when it is not set.
   */
  private final static String DEFAULT_PEPPER = "PEPPER_PLACEHOLDER";

  private final int iterations;

  private final int memLimitMb;

  private final int parallelism;

  private final byte[] pepper;

  /**
   * The pepper setting is read on each construction, so instances built before and after it
   * changes hash differently.
   */
  ArgonPassword(int iterations, int memLimitMb, int parallelism) {
    super(SALT_LENGTH_BYTES, true);
    this.iterations = iterations;
    this.memLimitMb = memLimitMb;
    this.parallelism = parallelism;
    this.pepper = GlobalSettings.getString("passwordPepper", DEFAULT_PEPPER).getBytes(StandardCharsets.UTF_8);
  }

  public int getIterations () {
    return this.iterations;
  }

  public int getMemLimitMb () {
    return this.memLimitMb;
  }

  public int getParallelism () {
    return this.parallelism;
  }

  public static ArgonPassword getInstance(String algorithm) throws PasswordFormatException {
    if (algorithm.isEmpty() || algorithm.charAt(0) != 'a')
      throw new PasswordFormatException("Algorithm code not start with 'a'");

    try {
      String raw = algorithm.substring(1);
      // A bare "a" gives t=2, m=19 MB, p=1.
      if (raw.isEmpty()) return new ArgonPassword(DEFAULT_ITERATIONS, DEFAULT_MEMORY_MB, DEFAULT_LANES);
      // Colon-separated values fill iterations, memory and lanes in order, and values after the
      // third are ignored. "a3:64" gives t=3, m=64, p=1. An empty or non-numeric value, as in
      // "a:64", ends in PasswordFormatException.
      int[] parameters = asParameters(raw.split(":"));
      int iterations = parameters.length > 0? parameters[0] : DEFAULT_ITERATIONS;
      int memLimitMb = parameters.length > 1? parameters[1] : DEFAULT_MEMORY_MB;
      int parallelism = parameters.length > 2? parameters[2] : DEFAULT_LANES;
      return new ArgonPassword(iterations, memLimitMb, parallelism);

    } catch (NumberFormatException ex) {
      throw new PasswordFormatException("Invalid algorithm parameter");
    }
  }

  public static ArgonPassword getPreset(String algorithm) throws PasswordFormatException {
    if (algorithm.length() < 2 || algorithm.charAt(0) != 'p')
      throw new PasswordFormatException("Algorithm code does not start with 'p'");

    try {
      // Only the second character is read, as one digit indexing the ten PRESETS rows, and
      // anything after it is ignored. "p5" gives t=2, m=19 MB, p=1.
      int preset = Integer.parseInt(Character.toString(algorithm.charAt(1)));
      int iterations = PRESETS[preset][0];
      int memLimitMb = PRESETS[preset][1];
      return new ArgonPassword(iterations, memLimitMb, DEFAULT_LANES);
    } catch (NumberFormatException ex) {
      throw new PasswordFormatException("Algorithm code does not specify power");
    }
  }

  private static int[] asParameters(String[] values) {
    int[] parameters = new int[values.length];
    for (int i = 0; i < values.length; i++) {
      parameters[i] = Integer.parseInt(values[i]);
    }
    return parameters;
  }

  /**
   * The stored string must split into exactly three tokens, or IllegalArgumentException is thrown.
   * The algorithm token is not reread, so this instance's own parameters decide the hash.
   */
  @Override
  public boolean check(String enteredPassword, String storedPassword) {
    String[] tokens = storedPassword.split("\\$");
    if (tokens.length != 3) {
      throw new IllegalArgumentException();
    }
    String salt = tokens[1];
    String hash = tokens[2];
    // The comparison is between strings, so it succeeds only if the salt-string overload of
    // generateHash yields exactly the stored hash token.
    return generateHash(enteredPassword, salt).equals(hash);
  }

  @Override
  public byte[] generateHash(String password, byte[] salt) {
    // Memory is given in kilobytes, so m=19 becomes 19 * 1024 = 19456 KB. The output is always
    // HASH_LENGTH_BYTES long, hashed from the UTF-8 bytes of the password.
    Argon2Parameters.Builder builder = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
      .withVersion(Argon2Parameters.ARGON2_VERSION_13)
      .withIterations(this.iterations)
      .withMemoryAsKB(this.memLimitMb * 1024)
      .withParallelism(this.parallelism)
      .withSecret(this.pepper)
      .withSalt(salt);

    Argon2BytesGenerator generate = new Argon2BytesGenerator();
    generate.init(builder.build());
    byte[] hash = new byte[HASH_LENGTH_BYTES];
    generate.generateBytes(password.getBytes(StandardCharsets.UTF_8), hash, 0, hash.length);

    return hash;
  }

  /**
   * Writes the code that getInstance parses, so t=2, m=19, p=1 gives "a2:19:1$" + salt + "$" +
   * hash. Instances from getPreset are therefore stored in the explicit "a" form.
   */
  @Override String format(byte[] salt, byte[] hash) {
    return "a"
          + this.iterations
          + ":"
          + this.memLimitMb
          + ":"
          + this.parallelism
          + "$"
          + asString(salt)
          + "$"
          + asString(hash);
  }

  /**
   * @return a readable string for the algorithm
   *
   * @see com.obvavik.base.security.PasswordFormat#toString()
   */
  @Override
  public String toString() {
    return "Argon(t=" + this.iterations + ",m=" + this.memLimitMb + ",p=" + this.parallelism + ")";
  }

  /**
   * Pepper bytes count too, so equal costs with a different pepper are unequal; hashCode mixes the
   * same four values.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null || this.getClass() != o.getClass()) return false;
    ArgonPassword that = (ArgonPassword) o;
    return this.iterations == that.iterations
      && this.memLimitMb == that.memLimitMb
      && this.parallelism == that.parallelism
      && Arrays.equals(this.pepper, that.pepper);
  }

  @Override
  public int hashCode() {
    int result = this.iterations;
    result = 31 * result + this.memLimitMb;
    result = 31 * result + this.parallelism;
    result = 31 * result + Arrays.hashCode(this.pepper);
    return result;
  }

}
