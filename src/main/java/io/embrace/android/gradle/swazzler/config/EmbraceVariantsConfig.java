/*
 * Reads one variant at a time: it takes the app id and the optional API token from the variant's
 * JSON config and keeps them by variant name for getConfigForVariant. Configuration fails with a
 * GradleException when no file exists or the file has no app_id, so a missing config stops the
 * build before any upload. Reading a variant again replaces its entry, and a variant never read
 * gives null.
 */
package io.embrace.android.gradle.swazzler.config;

import com.android.build.gradle.api.ApplicationVariant;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.embrace.android.gradle.swazzler.Context;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.gradle.api.GradleException;

/**
 * Each variant's {@code embrace-config.json}, read from {@code src/<variant>/} or else {@code src/main/}.
 */
public final class EmbraceVariantsConfig {

  private static final String CONFIG_FILE = "embrace-config.json";

  private final Map<String, VariantConfig> configs = new ConcurrentHashMap<>();

  public record VariantConfig(String appId, String apiToken) {
  }

  public void buildConfigForVariant(Context context, ApplicationVariant variant) {
    File variantFile = context.getProject().file(String.format("src/%s/%s", variant.getName(), CONFIG_FILE));
    File mainFile = context.getProject().file("src/main/" + CONFIG_FILE);
    // For variant release this tries src/release/embrace-config.json first, then
    // src/main/embrace-config.json. Only an existing regular file counts.
    File file = variantFile.isFile() ? variantFile : mainFile;
    if (!file.isFile()) {
      throw new GradleException(String.format("No %s found for variant %s: looked for %s and %s.",
          CONFIG_FILE, variant.getName(), variantFile, mainFile));
    }
    JsonObject json = JsonParser.parseString(context.getProject().getResources().getText().fromFile(file).asString()).getAsJsonObject();
    if (!json.has("app_id")) {
      throw new GradleException(String.format("No app_id in %s.", file));
    }
    JsonElement apiToken = json.get("api_token");
    // api_token may be absent and is then kept as null. The file's root must be a JSON object, or
    // getAsJsonObject throws.
    configs.put(variant.getName(), new VariantConfig(json.get("app_id").getAsString(), apiToken == null ? null : apiToken.getAsString()));
  }

  public VariantConfig getConfigForVariant(ApplicationVariant variant) {
    return configs.get(variant.getName());
  }
}
