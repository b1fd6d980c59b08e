/*
 * Writes values/embrace.xml into the variant's generated res folder, using the app id from the
 * variant's config and the build id passed to initializeBuildId. initializeBuildId must be called
 * first; otherwise the text null is written as the build id. The file is rewritten on every run.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;

/**
 * Writes the app id and the build id as string resources into a res folder that the variant's resource merge
 * reads.
 */
public class ResourceInjectionTask extends GradleTask {

  private static final String RESOURCES = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
      + "  <string name=\"embrace_app_id\">%s</string>\n"
      + "  <string name=\"embrace_build_id\">%s</string>\n</resources>\n";

  private String buildId;

  public void initializeBuildId(String buildId) {
    this.buildId = buildId;
  }

  /** The generated res folder, registered on the variant. */
  @Internal
  public File getResDir() {
    // Because the getter carries @Internal, Gradle treats this folder as neither an input nor an
    // output of the task.
    return buildFile("generated/res/embrace/" + variant.getName());
  }

  @TaskAction
  public void injectResources() throws IOException {
    File values = new File(getResDir(), "values/embrace.xml");
    Files.createDirectories(values.getParentFile().toPath());
    String appId = context.getEmbraceVariantsConfig().getConfigForVariant(variant).appId();
    Files.writeString(values.toPath(), String.format(RESOURCES, appId, buildId));
  }
}
