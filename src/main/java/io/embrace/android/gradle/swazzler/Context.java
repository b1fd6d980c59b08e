/*
 * Holds one project's plugin state: the project, the swazzler extension, one EmbraceVariantsConfig
 * shared by all variants, and each variant's BuildInfo keyed by variant name. Registering a
 * BuildInfo under a name already present replaces the earlier one. getBuildInfo gives null for a
 * variant that was never registered, so a variant must be registered before any of its uploads
 * run.
 */
package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.config.SwazzlerConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.gradle.api.Project;

/**
 * What the plugin holds for one app project: its configuration and each variant's build info.
 */
public final class Context {

  private final Project project;
  private final SwazzlerConfiguration swazzlerConfiguration;
  private final EmbraceVariantsConfig embraceVariantsConfig = new EmbraceVariantsConfig();
  private final Map<String, BuildInfo> buildInfos = new ConcurrentHashMap<>();

  public Context(Project project, SwazzlerConfiguration swazzlerConfiguration) {
    this.project = project;
    this.swazzlerConfiguration = swazzlerConfiguration;
  }

  public Project getProject() {
    return project;
  }

  public SwazzlerConfiguration getSwazzlerConfiguration() {
    return swazzlerConfiguration;
  }

  public EmbraceVariantsConfig getEmbraceVariantsConfig() {
    return embraceVariantsConfig;
  }

  public void registerBuildInfo(BuildInfo buildInfo) {
    buildInfos.put(buildInfo.getVariantName(), buildInfo);
  }

  public BuildInfo getBuildInfo(ApplicationVariant variant) {
    return buildInfos.get(variant.getName());
  }
}
