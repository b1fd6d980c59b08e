/*
 * Writes fixed-form debug lines such as "Checkpoint: registered ndkUploadTaskRelease.", which
 * appear only with Gradle's --debug. exception logs only the throwable's toString, with no stack
 * trace.
 */
package io.embrace.android.gradle.swazzler.constant;

import io.embrace.android.gradle.swazzler.Logger;

/**
 * Marks points of the task registration in the debug log, where a build's test can look for them.
 */
public final class TestCheckpoints {

  private static final Logger logger = Logger.newLogger(TestCheckpoints.class);

  private TestCheckpoints() {
  }

  public static void registered(String taskName) {
    logger.debug(String.format("Checkpoint: registered %s.", taskName));
  }

  public static void exception(Throwable throwable) {
    logger.debug(String.format("Checkpoint: exception %s.", throwable));
  }
}
