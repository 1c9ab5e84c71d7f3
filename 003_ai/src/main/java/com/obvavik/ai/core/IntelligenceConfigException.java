/*
 * Signals missing or invalid AI configuration, carrying only a message.
 */
package com.obvavik.ai.core;

public class IntelligenceConfigException extends IntelligenceException {

  public IntelligenceConfigException(String message) {
    super(message);
  }
}
