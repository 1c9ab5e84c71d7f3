package com.obvavik.base.generator;

/**
 * Stands in for a generator that could not be loaded or instantiated, and reports the error.
 */
public final class Unavailable implements Generator {

  private final ErrorID error;

  /**
   * @param error the reason why the generator is unavailable
   */
  public Unavailable(ErrorID error) {
    this.error = error;
  }

  /**
   * Reports the error as a server error, so the host answers 500 with the error element.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) {
    // The request is not read: every call reports the same stored error.
    res.setError(GeneratorStatus.SERVER_ERROR, this.error);
  }

}
