/*
 * Lists the classes in the variant's javac output folder as dotted names, sorted, into
 * .embrace/<variant>/swazzling-rules.txt under the project folder. The two clean tasks find the
 * same file through getRulesFile.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.tasks.TaskAction;

/**
 * Writes the variant's swazzling rules: one line for each class that the variant's Java compile wrote. The file
 * lies outside {@code build/}, which {@code clean} wipes.
 */
public class SwazzlingRulesGeneratorTask extends GradleTask {

  static File getRulesFile(GradleTask task) {
    // Reads task.variant, so the task passed in must already be configured.
    return task.getProject().file(String.format(".embrace/%s/swazzling-rules.txt", task.variant.getName()));
  }

  @TaskAction
  public void generateRules() throws IOException {
    // The javac output folder must exist, or Files.walk throws NoSuchFileException.
    Path classes = variant.getJavaCompileProvider().get().getDestinationDirectory().get().getAsFile().toPath();
    List<String> classNames;
    try (Stream<Path> files = Files.walk(classes)) {
      // a/b/C$D.class becomes a.b.C$D. The walked root relativizes to an empty name and is
      // filtered out, and the string sort puts a.b.C before a.b.C$D.
      classNames = files
          .map(file -> classes.relativize(file).toString())
          .filter(name -> name.endsWith(".class"))
          .map(name -> StringUtils.removeEnd(name, ".class").replace(File.separatorChar, '.'))
          .sorted()
          .toList();
    }
    File rulesFile = getRulesFile(this);
    Files.createDirectories(rulesFile.getParentFile().toPath());
    Files.write(rulesFile.toPath(), classNames);
  }
}
