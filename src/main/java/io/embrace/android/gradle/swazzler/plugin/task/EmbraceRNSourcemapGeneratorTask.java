/*
 * Uploads the bundle first and then its source map, both as kind rn. A missing bundle fails before
 * anything is sent, while a missing map fails only after the bundle has already been uploaded.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import org.gradle.api.tasks.TaskAction;

/**
 * Uploads the React Native JS bundle and its source map, where React Native's Gradle script leaves them.
 */
public class EmbraceRNSourcemapGeneratorTask extends GradleTask {

  @TaskAction
  public void uploadBundle() {
    upload("rn", buildFile(String.format("generated/assets/react/%s/index.android.bundle", variant.getName())));
    upload("rn", buildFile(String.format("generated/sourcemaps/react/%s/index.android.bundle.map", variant.getName())));
  }
}
