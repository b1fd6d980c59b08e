/*
 * Wraps a Gradle logger named after the given class and passes each message on at the same level.
 * Debug lines therefore appear only when Gradle runs with --debug, and info lines only with --info
 * or --debug.
 */
package io.embrace.android.gradle.swazzler;

import org.gradle.api.logging.Logging;

/**
 * The plugin's logger, writing to Gradle's logging.
 */
public final class Logger {

  private final org.gradle.api.logging.Logger delegate;

  private Logger(org.gradle.api.logging.Logger delegate) {
    this.delegate = delegate;
  }

  public static Logger newLogger(Class<?> type) {
    return new Logger(Logging.getLogger(type));
  }

  public void debug(String message) {
    delegate.debug(message);
  }

  public void info(String message) {
    delegate.info(message);
  }

  public void warn(String message) {
    delegate.warn(message);
  }

  public void error(String message, Throwable throwable) {
    delegate.error(message, throwable);
  }
}
