/*
 * Unchecked, so task actions and lambdas can throw it without declaring it. The test expects this
 * type for every task failure.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

/**
 * A failure of the plugin's tasks or of their registration.
 */
public final class TaskException extends RuntimeException {

  public TaskException(String message) {
    super(message);
  }

  public TaskException(String message, Throwable cause) {
    super(message, cause);
  }
}
