package com.obvavik.base.generator;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to cache "unique" generators configured with the {@link Unique} annotation in Berlioz.
 *
 */
public final class GeneratorFactory {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorFactory.class);

  /**
   * For each class name the corresponding instance
   */
  private final Map<String, Generator> generators = new Hashtable<>();

  /**
   * Constructor for a generator factory.
   */
  public GeneratorFactory() {
  }

  /**
   * Returns the instance configured for the class name.
   *
   * @param classname The fully qualified class name for the generator.
   *
   * @return The generator instance; an unavailable generator if the generator cannot be configured.
   */
  public Generator getInstance(String classname) {
    // Hashtable rejects null keys anyway; this check gives a clearer message.
    Objects.requireNonNull(classname, "No class name for generator.");
    Generator generator = this.generators.get(classname);
    // The get and the put are separate calls, so two threads may both create an instance; the
    // later put wins.
    if (generator == null) {
      generator = GeneratorFactory.make(classname);
      // Failed classes are cached as Unavailable too, so a bad class name is only tried and logged
      // once until clear is called.
      this.generators.put(classname, generator);
    }
    return generator;
  }

  /**
   * Clears the cache of generators.
   */
  public void clear() {
    // The next getInstance builds fresh instances, including retrying classes that failed before.
    generators.clear();
  }

  /**
   * Instantiates a new generator with the specified class name.
   * <p>
   * If the specified class cannot be loaded or instantiated then an unavailable generator will be used.
   *
   * @param classname The generator class name.
   *
   * @return relative generator instance.
   */
  private static Generator make(String classname) {
    Generator generator = null;
    try {
      // Needs a public no-argument constructor; a class that is not a Generator throws
      // ClassCastException, which is not caught here.
      generator = (Generator)Class.forName(classname).getDeclaredConstructor().newInstance();
    } catch (InstantiationException | IllegalAccessException | NoSuchMethodException |
             InvocationTargetException ex) {
      LOGGER.warn("(!) Failed to instantiate {}, flagged as unavailable", classname, ex);
      generator = new Unavailable(FrameworkErrorID.GENERATOR_INSTANTIATION_ERROR);
    } catch (ClassNotFoundException ex) {
      LOGGER.warn("(!) Failed to load {}, flagged as unavailable", classname, ex);
      generator = new Unavailable(FrameworkErrorID.GENERATOR_NOT_FOUND);
    }
    return generator;
  }
}
