/*
 * Uploads build/outputs/mapping/<variant>/mapping.txt as kind mapping. The task fails when that
 * file is missing, as it is for a variant that is not minified.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import org.gradle.api.tasks.TaskAction;

/**
 * Uploads the mapping file that the variant's Proguard or R8 task wrote.
 */
public class DeobfuscationArtifactUploadTask extends GradleTask {

  @TaskAction
  public void uploadMapping() {
    upload("mapping", buildFile(String.format("outputs/mapping/%s/mapping.txt", variant.getName())));
  }
}
