/*
 * Creates the swazzler extension and one Context as soon as the plugin is applied. withPlugin runs
 * its callback at once if the Android application plugin is already applied, or later when it is,
 * so the order of the two apply lines does not matter. applicationVariants.all then hands every
 * variant, present or added later, to TaskRegistrationAction.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.config.SwazzlerConfiguration;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * The plugin {@code io.embrace.swazzler}: registers its tasks for every variant of an Android app project.
 */
public final class SwazzlerPlugin implements Plugin<Project> {

  @Override
  public void apply(Project project) {
    SwazzlerConfiguration configuration = project.getExtensions().create("swazzler", SwazzlerConfiguration.class);
    Context context = new Context(project, configuration);
    project.getPluginManager().withPlugin("com.android.application", androidPlugin -> {
      AppExtension android = project.getExtensions().getByType(AppExtension.class);
      android.getApplicationVariants().all(new TaskRegistrationAction<>(context, android, project));
    });
  }
}
