/*
 * Deletes only the rules file and leaves its .embrace/<variant>/ folder in place. A file that is
 * already gone causes no error.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import org.gradle.api.tasks.TaskAction;

/**
 * Deletes the variant's swazzling rules file.
 */
public class SwazzlingRulesCleanerTask extends GradleTask {

  @TaskAction
  public void cleanRules() {
    getProject().delete(SwazzlingRulesGeneratorTask.getRulesFile(this));
  }
}
