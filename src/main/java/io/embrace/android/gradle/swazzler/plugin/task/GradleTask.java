/*
 * Gives every plugin task its Context and variant, and provides the helpers the tasks share:
 * buildFile resolves paths under the build folder, and upload posts a file to the upload server.
 * Registration is lazy, so context and variant are filled in only when Gradle creates the task.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.plugin.ProjectPropertiesKt;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskProvider;

/**
 * The base of the plugin's tasks: each is registered for one variant, under the given name followed by the
 * capitalised variant name. Gradle subclasses the tasks, so they are not final.
 */
public abstract class GradleTask extends DefaultTask {

  protected Context context;
  protected ApplicationVariant variant;

  public static <T extends GradleTask> TaskProvider<T> registerTaskForVariant(
      Context context,
      String name,
      Class<T> type,
      AppExtension androidExtension,
      ApplicationVariant variant
  ) {
    // The base name is joined with the capitalised variant name, so ndkUploadTask with variant
    // release becomes ndkUploadTaskRelease. Registering the same name twice in one project fails.
    return context.getProject().getTasks().register(name + StringUtils.capitalize(variant.getName()), type, task -> {
      task.context = context;
      task.variant = variant;
    });
  }

  protected File buildFile(String path) {
    return getProject().getLayout().getBuildDirectory().file(path).get().getAsFile();
  }

  /** Posts the file to {@code <swazzler.baseUrl>/<app id>/<build id>/<kind>/<file name>}. */
  protected void upload(String kind, File file) {
    String baseUrl = ProjectPropertiesKt.getBaseUrl(getProject());
    // The base URL is checked before the file, so an unset property is reported even when nothing
    // has been built. The variant's config and BuildInfo must both already exist, because neither
    // is checked for null here.
    if (baseUrl == null) {
      throw new TaskException("The Gradle property swazzler.baseUrl is not set.");
    }
    if (!file.isFile()) {
      throw new TaskException(String.format("Nothing to upload: %s not found.", file));
    }
    EmbraceVariantsConfig.VariantConfig config = context.getEmbraceVariantsConfig().getConfigForVariant(variant);
    // With app id app01 and kind ndk/arm64-v8a, libnative.so goes to <base>/app01/<build
    // id>/ndk/arm64-v8a/libnative.so. The kind may therefore contain slashes.
    URI uri = URI.create(String.format("%s/%s/%s/%s/%s",
        baseUrl, config.appId(), context.getBuildInfo(variant).getBuildId(), kind, file.getName()));
    try {
      // Each upload creates its own HttpClient and streams the file as the POST body. A null token
      // is sent as an empty X-Api-Token header.
      HttpResponse<String> response = HttpClient.newHttpClient().send(
          HttpRequest.newBuilder(uri)
              .header("X-Api-Token", StringUtils.defaultString(config.apiToken()))
              .POST(HttpRequest.BodyPublishers.ofFile(file.toPath()))
              .build(),
          HttpResponse.BodyHandlers.ofString());
      // Any 2xx status passes, since 204 / 100 is 2. A 302 or 404 fails, and the message carries
      // the status and the response body.
      if (response.statusCode() / 100 != 2) {
        throw new TaskException(String.format("Upload of %s to %s failed: HTTP %d %s", file, uri, response.statusCode(), response.body()));
      }
    } catch (IOException | InterruptedException e) {
      throw new TaskException(String.format("Upload of %s to %s failed.", file, uri), e);
    }
  }
}
