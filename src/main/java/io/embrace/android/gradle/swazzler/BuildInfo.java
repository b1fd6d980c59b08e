/*
 * Pairs a variant's name with a random UUID drawn when the object is created, so every new
 * BuildInfo, even one for the same variant, carries a different build id.
 */
package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.ApplicationVariant;

import java.util.UUID;

/**
 * A variant's build id, new and random for every build.
 */
public final class BuildInfo {

  private final String variantName;
  private final String buildId = UUID.randomUUID().toString();

  public BuildInfo(ApplicationVariant variant) {
    this.variantName = variant.getName();
  }

  public String getVariantName() {
    return variantName;
  }

  public String getBuildId() {
    return buildId;
  }
}
