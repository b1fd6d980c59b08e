/*
 * For each Android application variant, builds the variant's Embrace config, records its
 * BuildInfo, then registers Embrace Gradle tasks and wires them into the Android task graph with
 * dependsOn, finalizedBy and mustRunAfter. Existing tasks are looked up by name through
 * tryGetTaskProvider, which returns null for unknown names; isTaskRegistered treats that null as
 * absent. The ndkType field is shared state: ndkIsEnabled sets it, and the NDK task's deferred
 * configure block reads it later. Any exception escaping execute is sent through SentryManager and
 * rethrown, so the build still fails.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.BuildInfo;
import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints;
import io.embrace.android.gradle.swazzler.plugin.task.DeobfuscationArtifactUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceProjectCleanTask;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceRNSourcemapGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesCleanerTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.TaskException;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;
import io.embrace.android.gradle.swazzler.util.AgpVersion;

import java.io.File;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.TaskProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An action that performs registering of Gradle tasks.
 */
final class TaskRegistrationAction<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    implements Action<Variant> {

  private static final String TOOL_R8 = "R8";
  private static final String TOOL_PROGUARD = "Proguard";
  private static final String OBFUSCATION_TASK_PRE_36 = "transformClassesAndResourcesWith%sFor%s";
  private static final String OBFUSCATION_TASK_36 = "minify%sWith%s";

  private static final Logger logger = Logger.newLogger(TaskRegistrationAction.class);

  private final Context context;
  private final AndroidExtension androidExtension;
  private final TaskContainer projectTasks;
  /**
   * Written by ndkIsEnabled and read inside the NDK upload task's configure block, which runs only
   * when that task is realized, so the block sees the value left by the latest ndkIsEnabled call.
   */
  private NdkUploadTask.NdkType ndkType = NdkUploadTask.NdkType.UNDEFINED;
  private final Project project;

  /**
   * Task lookups go through the context's project, while the project argument is used for the ASM
   * property and for building file collections.
   */
  TaskRegistrationAction(
      Context context,
      AndroidExtension androidExtension,
      Project project
  ) {
    this.project = project;
    // Validate.notNull throws NullPointerException with the given message, so a missing context or
    // extension fails at construction rather than at task registration.
    Validate.notNull(context, "Context is null.");
    Validate.notNull(androidExtension, "Android Extension is null.");

    this.context = context;
    this.androidExtension = androidExtension;
    this.projectTasks = context.getProject().getTasks();
  }

  @Override
  public void execute(@NotNull Variant variant) {
    // Config and BuildInfo must exist before any task is registered, because the resource
    // injection task reads context.getBuildInfo(variant) for its build id.
    try {
      Validate.notNull(variant, "Variant is null.");

      // build the variant specific Embrace config before registering the variant tasks
      logger.info("Attempting to build Embrace config for variants.");
      context.getEmbraceVariantsConfig().buildConfigForVariant(context, variant);

      // initialize swazzler for this variant
      context.registerBuildInfo(new BuildInfo(variant));

      logger.info(String.format("Swazzler tasks registration started for variant %s.", variant.getName()));

      // Each register method decides on its own whether to skip, so one skipped task does not
      // prevent the others from being registered.
      registerResourceInjectionTask(variant);
      registerDeobfuscationArtifactUploadTask(variant);
      registerSwazzlingRulesTask(variant);
      registerReactNativeBundleRetrieverTask(variant);
      registerNdkUploadTask(variant);

      logger.info(String.format("Swazzler tasks registration finished for variant %s.", variant.getName()));
    } catch (Exception e) {
      // Rethrowing after reporting keeps Gradle's normal failure, so the report is a side channel
      // only.
      SentryManager.getInstance(context).sendException(e);
      throw e;
    }
  }

  /**
   * Registers the Embrace project cleaner, the rules cleaner and the rules generator for the
   * variant. It skips all three when swazzling is disabled for the variant, or on AGP 4.2.2+ with
   * the ASM transform property set. An UnknownTaskException here is logged and recorded as a
   * checkpoint, not rethrown, so the build carries on without swazzling rules.
   */
  private void registerSwazzlingRulesTask(final Variant variant) {
    try {
      if (context.getSwazzlerConfiguration().isSwazzlingDisabledForVariant(variant.getName())) {
        logger.info("Skipping registering swazzling rules because swazzling is disabled for this variant=" + variant.getName());
        return;
      }

      // if AGP 4.2.2 or newer, and the Transform API is enabled, then we don't need to generate any swazzling rules.
      final boolean useAsmTransformApi = ProjectPropertiesKt.getUseAsmTransformApi(project);
      if (AgpVersion.isAtLeast(AgpVersion.AGP_4_2_2.INSTANCE) && useAsmTransformApi) {
        return;
      }

      //First make sure all the task exist
      TaskProvider<EmbraceProjectCleanTask> embraceProjectCleanTask = GradleTask
          .registerTaskForVariant(context, "cleanEmbraceProjectFor", EmbraceProjectCleanTask.class, androidExtension, variant);
      TaskProvider<SwazzlingRulesCleanerTask> rulesCleanerTask = GradleTask
          .registerTaskForVariant(context, "cleanEmbraceSwazzlingRulesFor", SwazzlingRulesCleanerTask.class, androidExtension, variant);
      TaskProvider<SwazzlingRulesGeneratorTask> rulesGenerator = GradleTask
          .registerTaskForVariant(context, "generateEmbraceSwazzlingRulesFor", SwazzlingRulesGeneratorTask.class, androidExtension, variant);

      // The clean task runs after "clean" and is followed by preBuild and the rules cleaner.
      embraceProjectCleanTask.configure(embraceCleanTask -> {
        embraceCleanTask.finalizedBy(tryGetTaskProvider("preBuild"));
        embraceCleanTask.dependsOn(tryGetTaskProvider("clean"));
        embraceCleanTask.finalizedBy(rulesCleanerTask);
        logger.debug("Successfully realized Gradle task: " + embraceProjectCleanTask.getName());
      });
      TestCheckpoints.registered(embraceProjectCleanTask.getName());

      rulesCleanerTask.configure(cleanerTask -> {
        // The cleaner is followed by the swazzle transform task for this variant, for example
        // "transformClassesWithSwazzleForRelease". Where there is none, as on AGP 8, it adds nothing.
        cleanerTask.finalizedBy(Objects.requireNonNullElse(tryGetTaskProvider(String.format("transformClassesWithSwazzleFor%s", StringUtils.capitalize(variant.getName()))), Collections.emptyList()));
        logger.debug("Successfully registered Gradle task: " + rulesCleanerTask.getName());
      });
      TestCheckpoints.registered(rulesCleanerTask.getName());

      // The generator depends on both cleaners and on assemble<Variant>, e.g. "assembleRelease"
      // for variant "release", so rules are generated only after the variant is assembled and old
      // rules are cleared.
      rulesGenerator.configure(rulesGeneratorTask -> {
        rulesGeneratorTask.dependsOn(embraceProjectCleanTask);
        rulesGeneratorTask.dependsOn(rulesCleanerTask);
        rulesGeneratorTask.dependsOn(tryGetTaskProvider(String.format("assemble%s", StringUtils.capitalize(variant.getName()))));
        logger.debug("Successfully registered Gradle task: " + rulesGenerator.getName());
      });
      TestCheckpoints.registered(rulesGenerator.getName());
    } catch (UnknownTaskException e) {
      logger.info(
          String.format(
              "Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
              "generateEmbraceSwazzlingRulesFor",
              variant.getName()
          )
      );
      TestCheckpoints.exception(e);
    }
  }

  /**
   * Registers injectEmbraceResources<Variant> unless a task of that name already exists. The build
   * id is set lazily, inside configure, so it is read only when the task is realized. Unlike
   * swazzling, an UnknownTaskException here is wrapped in a TaskException and rethrown, failing
   * the build.
   */
  private void registerResourceInjectionTask(final Variant variant) {
    if (isTaskRegistered("injectEmbraceResources", variant)) {
      logger.warn(String.format("Inject Embrace resources task found for variant %s in the task graph. Skipping task registration.", variant.getName()));
      return;
    }

    try {
      TaskProvider<ResourceInjectionTask> resourceInjectionTask = GradleTask
          .registerTaskForVariant(context, "injectEmbraceResources", ResourceInjectionTask.class, androidExtension, variant);

      resourceInjectionTask.configure(injectionTask -> injectionTask.initializeBuildId(context.getBuildInfo(variant).getBuildId()));
      // Merge resources depends on the injection task, so the injected resources are written
      // before Android merges them.
      variant.getMergeResourcesProvider().configure(mergeResourcesTask -> mergeResourcesTask.dependsOn(resourceInjectionTask));
      // builtBy ties the generated res folder to the injection task, so any consumer of that
      // folder also gets the task as a dependency.
      variant.registerGeneratedResFolders(project.files(resourceInjectionTask.map(ResourceInjectionTask::getResDir)).builtBy(resourceInjectionTask));

      TestCheckpoints.registered(resourceInjectionTask.getName());
    } catch (UnknownTaskException e) {
      TaskException taskException = new TaskException(
          String.format("Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.",
              "injectEmbraceResources", variant.getName()), e);
      TestCheckpoints.exception(taskException);
      throw taskException;
    }
  }

  private void registerDeobfuscationArtifactUploadTask(Variant variant) {
    if (isTaskRegistered("deobfuscationArtifactUploadTask", variant)) {
      logger.warn(String.format("Deobfuscation artifact upload task found for variant %s in the task graph. Skipping task registration.", variant.getName()));
      return;
    }

    boolean registeredTask = false;
    TaskProvider<DeobfuscationArtifactUploadTask> deobfuscationArtifactUploadTask = GradleTask
        .registerTaskForVariant(context, "deobfuscationArtifactUploadTask",
                                DeobfuscationArtifactUploadTask.class, androidExtension, variant);

    // For variant "release" the lookups are transformClassesAndResourcesWithProguardForRelease,
    // minifyReleaseWithProguard, transformClassesAndResourcesWithR8ForRelease and
    // minifyReleaseWithR8.
    String variantCapitalized = StringUtils.capitalize(variant.getName());
    TaskProvider<Task> proguardTaskPre36 = tryGetTaskProvider(String.format(OBFUSCATION_TASK_PRE_36, TOOL_PROGUARD, variantCapitalized));
    TaskProvider<Task> proguardTask36 = tryGetTaskProvider(String.format(OBFUSCATION_TASK_36, variantCapitalized, TOOL_PROGUARD));
    TaskProvider<Task> r8TaskPre36 = tryGetTaskProvider(String.format(OBFUSCATION_TASK_PRE_36, TOOL_R8, variantCapitalized));
    TaskProvider<Task> r8Task36 = tryGetTaskProvider(String.format(OBFUSCATION_TASK_36, variantCapitalized, TOOL_R8));

    if (isTaskRegistered(proguardTaskPre36)) {
      registeredTask = registerTask(proguardTaskPre36, deobfuscationArtifactUploadTask);
    } else if (isTaskRegistered(proguardTask36)) {
      registeredTask = registerTask(proguardTask36, deobfuscationArtifactUploadTask);
    } else if (isTaskRegistered(r8TaskPre36)) {
      registeredTask = registerTask(r8TaskPre36, deobfuscationArtifactUploadTask);
    } else if (isTaskRegistered(r8Task36)) {
      registeredTask = registerTask(r8Task36, deobfuscationArtifactUploadTask);
    }

    if (registeredTask) {
      logger.debug(
          String.format(
              "Successfully registered Gradle task: {name=%s, variant=%s}.",
              deobfuscationArtifactUploadTask.getName(),
              variant.getName()
          )
      );
      TestCheckpoints.registered(deobfuscationArtifactUploadTask.getName());
    } else {
      logger.info(
          String.format(
              "Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
              "deobfuscationArtifactUploadTask",
              variant.getName()
          )
      );
    }
  }

  private boolean registerTask(TaskProvider<? extends Task> nativeObfuscationTask,
                               TaskProvider<? extends Task> embraceArtifactUploadTask) {
    embraceArtifactUploadTask.configure(obfuscationUploadTask -> obfuscationUploadTask.dependsOn(nativeObfuscationTask));
    nativeObfuscationTask.configure(nativeTask -> nativeTask.finalizedBy(embraceArtifactUploadTask));
    return true;
  }

  /**
   * Hooks the sourcemap generator into the React Native bundle copy task for the variant, unless
   * the config disables it or the generator already exists.
   */
  private void registerReactNativeBundleRetrieverTask(Variant variant) {
    if (context.getSwazzlerConfiguration().isRNBundleRetrieverDisabled()) {
      logger.info(String.format("React Native bundle retriever task is disabled by Embrace config for variant %s.", variant.getName()));
      return;
    }

    logger.info(String.format("React Native bundle retriever task is enabled for variant %s.", variant.getName()));

    if (isTaskRegistered("embraceRNSourcemapGeneratorFor", variant)) {
      logger.warn(String.format("Embrace React Native sourcemap generator task found for variant %s in the task graph. Skipping task registration.", variant.getName()));
      return;
    }

    TaskProvider<EmbraceRNSourcemapGeneratorTask> embraceRNSourcemapGeneratorTask = GradleTask
        .registerTaskForVariant(context, "embraceRNSourcemapGeneratorFor", EmbraceRNSourcemapGeneratorTask.class, androidExtension, variant);
    try {
      // configureEach matches tasks registered before and after this call, so
      // copy<Variant>BundledJs, e.g. "copyReleaseBundledJs", is caught even if it is added later
      // in configuration.
      projectTasks.configureEach(theTask -> {
        if (theTask.getName().equals(String.format("copy%sBundledJs", StringUtils.capitalize(variant.getName())))) {
          // The Callable is evaluated only when Gradle resolves this task's dependencies. The
          // generator is added only if package<Variant> exists by then; the empty list adds no
          // dependency.
          theTask.dependsOn((Callable<Object>) () -> {
            TaskProvider<Task> packageTaskProvider = tryGetTaskProvider(String.format("package%s", StringUtils.capitalize(variant.getName())));
            if (packageTaskProvider != null) {
              return embraceRNSourcemapGeneratorTask;
            } else {
              return Collections.emptyList();
            }
          });
          logger.debug(String.format("Successfully registered Gradle task: %s", embraceRNSourcemapGeneratorTask.getName()));
          // Recorded inside the matcher, so the checkpoint exists only once the copy task has
          // actually been configured.
          TestCheckpoints.registered(embraceRNSourcemapGeneratorTask.getName());
        }
      });
    } catch (UnknownTaskException e) {
      // A missing task is fatal here and is rethrown as a TaskException, while any other exception
      // below is only logged and recorded.
      TaskException taskException = new TaskException(
          String.format(
              "Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.",
              "embraceRNSourcemapGeneratorFor",
              variant.getName()
          ),
          e);
      TestCheckpoints.exception(taskException);
      throw taskException;
    } catch(Exception e) {
      logger.error("Error when attempting to handle check for whether to add React Native task.", e);
      TestCheckpoints.exception(e);
    }
  }

  /**
   * Decides whether native symbols need uploading and sets ndkType as a side effect. Checks run in
   * order: a Unity symbols file gives UNITY; otherwise a CMake block with a path gives NATIVE;
   * otherwise an ndk-build block with a path gives NATIVE. Any other case gives UNDEFINED and
   * false, e.g. a CMake block whose path is null and no ndk-build block.
   */
  private boolean ndkIsEnabled(ApplicationVariant variant) {
    if (NdkUploadTask.isUnitySymbolsFilePresent(context, variant)) {
      logger.info("Unity symbols detected. Register symbols upload task for Unity process started.");
      ndkType = NdkUploadTask.NdkType.UNITY;
      return true;
    } else if (androidExtension.getExternalNativeBuild().getCmake() == null) {
      logger.debug("Cmake is null. NDK is not implemented.");
      ndkType = NdkUploadTask.NdkType.UNDEFINED;
      return false;
    } else {
      File cmakePath = androidExtension.getExternalNativeBuild().getCmake().getPath();
      if (cmakePath != null) {
        logger.debug(String.format("NDK detected. Cmake file exists in path %s.", cmakePath.getPath()));
        ndkType = NdkUploadTask.NdkType.NATIVE;
        return true;
      } else {
        logger.debug("Cmake configuration doesn't exist. Searching for Native Build is started");

        if (androidExtension.getExternalNativeBuild().getNdkBuild() == null) {
          logger.debug("NdkBuild is null. NDK is not implemented.");
          ndkType = NdkUploadTask.NdkType.UNDEFINED;
          return false;
        } else {
          File ndkBuildPath = androidExtension.getExternalNativeBuild().getNdkBuild().getPath();
          if (ndkBuildPath == null) {
            logger.debug("NdkBuild configuration exists but the file is null. NDK is not implemented.");
            ndkType = NdkUploadTask.NdkType.UNDEFINED;
            return false;
          } else {
            logger.info(String.format("NDK detected. NdkBuild file exists in path %s.", ndkBuildPath.getPath()));
            ndkType = NdkUploadTask.NdkType.NATIVE;
            return true;
          }
        }
      }
    }
  }

  /**
   * Registers ndkUploadTask<Variant> only when ndkIsEnabled returns true and no task of that name
   * exists. Its wiring to other tasks happens lazily in the configure block below.
   */
  private void registerNdkUploadTask(Variant variant) {
    if (!ndkIsEnabled(variant)) {
      return;
    }

    if (isTaskRegistered("ndkUploadTask", variant)) {
      logger.warn(String.format("NDK symbols upload task found for variant %s in the task graph. Skipping task registration.", variant.getName()));
      return;
    }

    try {
      TaskProvider<NdkUploadTask> ndkUploadTaskProvider = GradleTask
          .registerTaskForVariant(context, "ndkUploadTask", NdkUploadTask.class, androidExtension, variant);
      ndkUploadTaskProvider.configure(ndkUploadTask -> {
        // UNITY is set on the task even when the wiring below is skipped. The wiring needs
        // merge<Variant>JniLibFolders plus either the older transform task or
        // merge<Variant>NativeLibs.
        if (ndkType == NdkUploadTask.NdkType.UNITY) {
          ndkUploadTask.setNdkType(NdkUploadTask.NdkType.UNITY);
          TaskProvider<Task> mergeJniLibrariesTask = tryGetTaskProvider(String.format("merge%sJniLibFolders", StringUtils.capitalize(variant.getName())));
          TaskProvider<Task> transformJniLibrariesTask = tryGetTaskProvider(String.format("transformNativeLibsWithMergeJniLibsFor%s", StringUtils.capitalize(variant.getName())));
          TaskProvider<Task> mergeNativeLibsTask = tryGetTaskProvider(String.format("merge%sNativeLibs", StringUtils.capitalize(variant.getName())));

          if ((isTaskRegistered(transformJniLibrariesTask) || isTaskRegistered(mergeNativeLibsTask)) && isTaskRegistered(mergeJniLibrariesTask)) {
            // mustRunAfter orders the upload after the merge without forcing the merge to run. The
            // merge-resources dependency is what pulls the upload into the build.
            ndkUploadTask.mustRunAfter(mergeJniLibrariesTask);
            variant.getMergeResourcesProvider().get().dependsOn(ndkUploadTask);
          }
        } else if (ndkType == NdkUploadTask.NdkType.NATIVE) {
          // NATIVE type and wiring are applied only when externalNativeBuild<Variant> exists, e.g.
          // "externalNativeBuildRelease", so symbols are uploaded after the native build has
          // produced them.
          TaskProvider<Task> externalNativeBuildTask = tryGetTaskProvider(String.format("externalNativeBuild%s", StringUtils.capitalize(variant.getName())));
          if (isTaskRegistered(externalNativeBuildTask)) {
            ndkUploadTask.setNdkType(NdkUploadTask.NdkType.NATIVE);
            ndkUploadTask.mustRunAfter(externalNativeBuildTask);
            variant.getMergeResourcesProvider().get().dependsOn(ndkUploadTask);
          }

        } else {
          logger.debug("Failed to register NDK upload task. Unknown NDK type.");
        }
      });
      // The block above runs only when the upload task is realized: merge resources realizes it, so
      // that the wiring is in every build that merges resources, not only in those that name it.
      variant.getMergeResourcesProvider().configure(mergeResourcesTask -> ndkUploadTaskProvider.get());
    } catch (UnknownTaskException e) {
      TaskException taskException = new TaskException(String.format("Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.", "ndkUploadTask", variant.getName()), e);
      TestCheckpoints.exception(taskException);
      throw taskException;
    }
  }

  /**
   * Appends the capitalized variant to the base name, e.g. ("ndkUploadTask", "release") checks
   * "ndkUploadTaskRelease".
   */
  private boolean isTaskRegistered(String taskName, Variant variant) {
    return isTaskRegistered(tryGetTaskProvider(String.format("%s%s", taskName, StringUtils.capitalize(variant.getName()))));
  }

  /**
   * Treats a null provider from tryGetTaskProvider as not registered, so callers can pass lookup
   * results straight in.
   */
  private boolean isTaskRegistered(TaskProvider<Task> taskProvider) {
    if (taskProvider != null) {
      return taskProvider.isPresent();
    } else {
      return false;
    }
  }

  /**
   * TaskContainer.named throws UnknownTaskException for names not yet registered. Turning that
   * into null lets callers test for optional Android tasks. Only tasks registered at the moment of
   * the call are found.
   */
  @Nullable
  private TaskProvider<Task> tryGetTaskProvider(String taskName) {
    try {
      return this.projectTasks.named(taskName);
    } catch (UnknownTaskException ex) {
        return null;
    }
  }
}
