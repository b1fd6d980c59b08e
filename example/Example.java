/*
 * Takes a project folder as its first argument, every -Pname=value argument as an extra property,
 * and every other argument as a task name. evaluate configures the project once. wiring prints
 * each named task's relations, and run executes the task's actions only for the plugin's own
 * tasks. The test class calls these three methods directly. Any exception ends the JVM with status
 * 1.
 */
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.project.ProjectStateInternal;
import org.gradle.api.tasks.TaskDependency;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Does gradlew's part: evaluates the build.gradle of the folder given first with Gradle's ProjectBuilder, then prints
 * the wiring of each task named and runs it if it is one of the plugin's (Android's own need an SDK).
 */
public final class Example {

  public static void main(String[] args) {
    try {
      Map<String, String> properties = new HashMap<>();
      for (String arg : args) {
        if (arg.startsWith("-P")) {
          // The name runs up to the first '=' and the value is everything after it, so -Pa=b=c
          // gives a and b=c. Every -P argument must therefore contain '='.
          properties.put(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
      }
      Project project = evaluate(new File(args[0]), properties);
      for (int i = 1; i < args.length; i++) {
        if (!args[i].startsWith("-P")) {
          Task task = project.getTasks().getByName(args[i]);
          System.out.printf("%s%n  %s%n", args[i], wiring(task));
          if (task instanceof GradleTask) {
            run(task);
            System.out.printf("  ran %s%n", args[i]);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
    // Gradle's worker threads would keep the JVM alive.
    System.exit(0);
  }

  static Project evaluate(File projectDir, Map<String, String> properties) throws Exception {
    ProjectInternal project = (ProjectInternal) ProjectBuilder.builder()
        .withProjectDir(projectDir.getAbsoluteFile())
        .withGradleUserHomeDir(Files.createTempDirectory("gradle-home").toFile())
        .build();
    // The extra properties are set before build.gradle is applied, so findProperty calls in the
    // script and in the plugin already see them.
    properties.forEach(project.getExtensions().getExtraProperties()::set);
    project.apply(Map.of("from", "build.gradle"));
    ProjectStateInternal state = project.getState();
    // Steps the project state through the phases of a real evaluation and then fires the
    // afterEvaluate callbacks, which is where the Android plugin creates its variants. Without
    // this, no variant tasks would exist.
    state.toBeforeEvaluate();
    state.toEvaluate();
    state.toAfterEvaluate();
    project.getProjectEvaluationBroadcaster().afterEvaluate(project, state);
    state.configured();
    return project;
  }

  static void run(Task task) {
    // Runs only the task's own actions, in order: no task it depends on runs first, and no
    // up-to-date check is made.
    task.getActions().forEach(action -> action.execute(task));
  }

  static String wiring(Task task) {
    return String.format("depends on: %s, finalized by: %s, must run after: %s",
        names(task, task.getTaskDependencies()), names(task, task.getFinalizedBy()), names(task, task.getMustRunAfter()));
  }

  private static String names(Task task, TaskDependency dependency) {
    try {
      TreeSet<String> names = new TreeSet<>();
      // The TreeSet sorts the names alphabetically, and the test's expected lists rely on that
      // order. Resolving Android's own relations can throw, and then the placeholder text is
      // returned instead.
      dependency.getDependencies(task).forEach(other -> names.add(other.getName()));
      return names.toString();
    } catch (RuntimeException e) {
      return "(not known without an Android SDK)";
    }
  }
}
