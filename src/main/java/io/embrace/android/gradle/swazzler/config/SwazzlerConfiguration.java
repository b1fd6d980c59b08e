/*
 * Gradle generates the property implementations when the extension is created, and both helpers
 * read the current values at call time. Variant names must match exactly, and an unset RN switch
 * reads as false.
 */
package io.embrace.android.gradle.swazzler.config;

import org.gradle.api.provider.Property;
import org.gradle.api.provider.SetProperty;

/**
 * The {@code swazzler { }} extension. Gradle implements its properties.
 */
public abstract class SwazzlerConfiguration {

  /** Names of the variants whose classes are not swazzled. */
  public abstract SetProperty<String> getSwazzlingDisabledVariants();

  public abstract Property<Boolean> getDisableRNBundleRetriever();

  public boolean isSwazzlingDisabledForVariant(String variantName) {
    return getSwazzlingDisabledVariants().get().contains(variantName);
  }

  public boolean isRNBundleRetrieverDisabled() {
    return getDisableRNBundleRetriever().getOrElse(false);
  }
}
