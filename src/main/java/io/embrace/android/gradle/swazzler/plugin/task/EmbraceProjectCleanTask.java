/*
 * Deletes the whole .embrace/<variant>/ folder under the project, taking the rules file and
 * anything else in that folder with it.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import org.gradle.api.tasks.TaskAction;

/**
 * Deletes the variant's {@code .embrace/<variant>/} folder.
 */
public class EmbraceProjectCleanTask extends GradleTask {

  @TaskAction
  public void cleanProject() {
    getProject().delete(SwazzlingRulesGeneratorTask.getRulesFile(this).getParentFile());
  }
}
