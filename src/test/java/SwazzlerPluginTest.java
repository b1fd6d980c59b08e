/*
 * Each test writes a throwaway app into a fresh folder and evaluates it with Example.evaluate
 * beside the real Android plugin. It then checks the plugin's task wiring with Example.wiring and
 * the task actions with Example.run, which runs no dependencies. One UploadServer process, started
 * once for the class, stores every upload, and each upload is compared byte for byte with its
 * local file.
 */
import static org.junit.jupiter.api.Assertions.*;

import io.embrace.android.gradle.swazzler.plugin.task.TaskException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.compile.JavaCompile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin's jobs, applied by an app's build.gradle beside the real Android Gradle plugin, uploading to the stub
 * server. On AGP 8.5 a variant's merge-resources task is package<Variant>Resources.
 */
class SwazzlerPluginTest {

  /**
   * The text given to project() lands inside the android block. Text starting with } closes that
   * block so it can add top-level code, and BUILD's final brace then ends whatever that text
   * opened. Only release is minified, so only release has an R8 task.
   */
  private static final String BUILD = "apply plugin: 'com.android.application'\napply plugin: 'io.embrace.swazzler'\n"
      + "android { namespace 'io.embrace.test'; compileSdk 34; buildTypes { release { minifyEnabled true } }\n%s }\n";
  private static final String CONFIG = "{\"app_id\": \"app01\", \"api_token\": \"token\"}";

  /**
   * Static, so one folder holds every upload of the class, while app below is new for each test.
   */
  @TempDir
  static Path uploads;
  private static Process server;
  private static String baseUrl;

  @TempDir
  Path app;

  @BeforeAll
  static void startServer() throws Exception {
    // Port 0 lets the system pick a free port. The stub runs in source-file mode, so the working
    // folder must contain stubs/.
    server = new ProcessBuilder("java", "stubs/UploadServer.java", "0", uploads.toString()).start();
    String listening = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    // The stub's first output line is its listening line, and the regex keeps the URL between
    // "listening on " and the comma.
    baseUrl = listening.replaceAll(".*(http://[^,]+),.*", "$1");
  }

  @AfterAll
  static void stopServer() {
    server.destroy();
  }

  /**
   * Writes the build script and, unless config is null, the main embrace-config.json, then
   * evaluates. Extra properties come as name, value pairs. Calls within one test reuse the same
   * folder, so files written earlier stay.
   */
  private Project project(String android, String config, String... properties) throws Exception {
    write("build.gradle", String.format(BUILD, android));
    if (config != null) {
      write("src/main/embrace-config.json", config);
    }
    Map<String, String> props = new HashMap<>(Map.of("swazzler.baseUrl", baseUrl));
    for (int i = 0; i < properties.length; i += 2) {
      props.put(properties[i], properties[i + 1]);
    }
    return Example.evaluate(app.toFile(), props);
  }

  private Path write(String path, String text) throws Exception {
    Files.createDirectories(app.resolve(path).getParent());
    return Files.writeString(app.resolve(path), text);
  }

  /**
   * A substring check, so the trailing comma in "depends on: []," pins down an empty list.
   */
  private static void assertWiring(Project project, String name, String wiring) {
    String actual = Example.wiring(project.getTasks().getByName(name));
    assertTrue(actual.contains(wiring), actual);
  }

  private static void assertFails(Task task, String message) {
    assertTrue(assertThrows(TaskException.class, () -> Example.run(task)).getMessage().contains(message));
  }

  /**
   * Release reads build/generated/res/embrace/release. (?s) lets .* span lines, and the group
   * keeps the text between the build id element's > and <.
   */
  private String buildId(Project project, String variant) throws Exception {
    Example.run(project.getTasks().getByName("injectEmbraceResources" + variant));
    String xml = Files.readString(app.resolve("build/generated/res/embrace/" + variant.toLowerCase() + "/values/embrace.xml"));
    assertTrue(xml.contains("embrace_app_id\">app01<"), xml);
    return xml.replaceAll("(?s).*embrace_build_id[^>]*>([^<]+)<.*", "$1");
  }

  private void assertUploads(Project project, String name, String... pathsAndFiles) throws Exception {
    // The build id always comes from the release resources, so this helper suits release tasks
    // only. It assumes uploads use the same BuildInfo as the injection.
    String buildId = buildId(project, "Release");
    Example.run(project.getTasks().getByName(name));
    for (int i = 0; i < pathsAndFiles.length; i += 2) {
      assertArrayEquals(Files.readAllBytes(app.resolve(pathsAndFiles[i + 1])),
          Files.readAllBytes(uploads.resolve("app01/" + buildId + "/" + pathsAndFiles[i])));
    }
  }

  @Test
  void registersTheTasksAndInjectsResourcesForEachVariant() throws Exception {
    Project project = project("", CONFIG);
    for (String variant : List.of("Debug", "Release")) {
      for (String name : List.of("injectEmbraceResources", "deobfuscationArtifactUploadTask", "cleanEmbraceProjectFor",
          "cleanEmbraceSwazzlingRulesFor", "generateEmbraceSwazzlingRulesFor", "embraceRNSourcemapGeneratorFor")) {
        assertNotNull(project.getTasks().findByName(name + variant));
      }
      // Without a native build or Unity symbols, no NDK upload task is registered.
      assertNull(project.getTasks().findByName("ndkUploadTask" + variant));
    }
    assertWiring(project, "mergeReleaseResources", "injectEmbraceResourcesRelease");
    // Each variant's BuildInfo draws its own UUID, so the two injected ids differ.
    assertNotEquals(buildId(project, "Release"), buildId(project, "Debug"));
  }

  @Test
  void aMissingConfigFailsTheBuildAndGoesToSentry() throws Exception {
    Exception noFile = assertThrows(Exception.class, () -> project("", null, "swazzler.sentryDsn", baseUrl.replace("//", "//key@") + "/1"));
    assertTrue(ExceptionUtils.getStackTrace(noFile).contains(app.resolve("src/main/embrace-config.json").toString()));
    // SentryManager flushes before evaluation fails, so the envelope is already stored. The stub
    // unpacks gzip bodies, so the message reads as text.
    try (var envelopes = Files.list(uploads.resolve("api/1/envelope"))) {
      assertTrue(Files.readString(envelopes.findFirst().get()).contains("No embrace-config.json found for variant"));
    }
    // The same folder now gets a config with a token but no app_id, and no DSN is set.
    Exception noAppId = assertThrows(Exception.class, () -> project("", "{\"api_token\": \"token\"}"));
    assertTrue(ExceptionUtils.getStackTrace(noAppId).contains("No app_id in"));
  }

  @Test
  void uploadsTheMappingAfterR8() throws Exception {
    Project project = project("", CONFIG);
    assertWiring(project, "deobfuscationArtifactUploadTaskRelease", "depends on: [minifyReleaseWithR8]");
    assertWiring(project, "minifyReleaseWithR8", "finalized by: [deobfuscationArtifactUploadTaskRelease]");
    assertWiring(project, "deobfuscationArtifactUploadTaskDebug", "depends on: [],");
    assertFails(project.getTasks().getByName("deobfuscationArtifactUploadTaskRelease"), "mapping.txt not found");
    write("build/outputs/mapping/release/mapping.txt", "a.B -> c:\n");
    assertUploads(project, "deobfuscationArtifactUploadTaskRelease", "mapping/mapping.txt", "build/outputs/mapping/release/mapping.txt");
    // An extra property set to null makes findProperty return null, as if it had never been set.
    project.getExtensions().getExtraProperties().set("swazzler.baseUrl", null);
    assertFails(project.getTasks().getByName("deobfuscationArtifactUploadTaskRelease"), "swazzler.baseUrl is not set");
  }

  @Test
  void generatesAndCleansTheSwazzlingRules() throws Exception {
    Project project = project("", CONFIG);
    assertWiring(project, "generateEmbraceSwazzlingRulesForRelease",
        "depends on: [assembleRelease, cleanEmbraceProjectForRelease, cleanEmbraceSwazzlingRulesForRelease]");
    assertWiring(project, "cleanEmbraceProjectForRelease",
        "depends on: [clean], finalized by: [cleanEmbraceSwazzlingRulesForRelease, preBuild]");
    Path classes = ((JavaCompile) project.getTasks().getByName("compileReleaseJavaWithJavac")).getDestinationDirectory().get().getAsFile().toPath();
    Files.createDirectories(classes.resolve("a/b"));
    Files.write(classes.resolve("a/b/C.class"), new byte[0]);
    Files.write(classes.resolve("a/b/C$D.class"), new byte[0]);
    Example.run(project.getTasks().getByName("generateEmbraceSwazzlingRulesForRelease"));
    Path rules = app.resolve(".embrace/release/swazzling-rules.txt");
    assertEquals(List.of("a.b.C", "a.b.C$D"), Files.readAllLines(rules));
    Example.run(project.getTasks().getByName("cleanEmbraceSwazzlingRulesForRelease"));
    // The rules cleaner removed only the file; the folder goes only when the project cleaner runs.
    assertFalse(Files.exists(rules));
    Example.run(project.getTasks().getByName("cleanEmbraceProjectForRelease"));
    assertFalse(Files.exists(rules.getParent()));
  }

  @Test
  void theSwitchesLeaveTasksOut() throws Exception {
    Project disabled = project("}\nswazzler { swazzlingDisabledVariants = ['release']; disableRNBundleRetriever = true", CONFIG);
    assertNull(disabled.getTasks().findByName("generateEmbraceSwazzlingRulesForRelease"));
    assertNotNull(disabled.getTasks().findByName("generateEmbraceSwazzlingRulesForDebug"));
    assertNull(disabled.getTasks().findByName("embraceRNSourcemapGeneratorForRelease"));
    // Kotlin's toBoolean reads the string true in any letter case as true.
    Project asm = project("", CONFIG, "swazzler.useAsmTransformApi", "true");
    assertNull(asm.getTasks().findByName("cleanEmbraceProjectForDebug"));
  }

  @Test
  void uploadsTheReactNativeBundleBeforeItIsCopied() throws Exception {
    // Closes the android block and registers an empty copyReleaseBundledJs task at top level,
    // which the plugin then wires to the RN upload.
    Project project = project("}\ntasks.register('copyReleaseBundledJs')\n{", CONFIG);
    assertWiring(project, "copyReleaseBundledJs", "depends on: [embraceRNSourcemapGeneratorForRelease]");
    String bundle = "build/generated/assets/react/release/index.android.bundle";
    String map = "build/generated/sourcemaps/react/release/index.android.bundle.map";
    write(bundle, "bundle");
    write(map, "{}");
    assertUploads(project, "embraceRNSourcemapGeneratorForRelease", "rn/index.android.bundle", bundle, "rn/index.android.bundle.map", map);
  }

  @Test
  void uploadsTheNativeBuildsLibraries() throws Exception {
    // A folder holding only source.properties with the requested revision serves as that NDK under
    // sdk.dir, and cmake.dir names the CMake to use, so AGP can set up the external native build.
    write("sdk/ndk/26.1.10909125/source.properties", "Pkg.Revision = 26.1.10909125\n");
    write("local.properties", String.format("sdk.dir=%s\ncmake.dir=/usr\n", app.resolve("sdk")));
    write("CMakeLists.txt", "");
    Project project = project("ndkVersion '26.1.10909125'; externalNativeBuild { cmake { path 'CMakeLists.txt' } }", CONFIG);
    assertWiring(project, "packageReleaseResources", "ndkUploadTaskRelease");
    assertWiring(project, "ndkUploadTaskRelease", "must run after: [externalNativeBuildRelease]");
    // Before any .so file exists, the task fails with the cxx folder in its message.
    assertFails(project.getTasks().getByName("ndkUploadTaskRelease"), "intermediates/cxx");
    String library = "build/intermediates/cxx/RelWithDebInfo/x/obj/arm64-v8a/libnative.so";
    write(library, "elf");
    assertUploads(project, "ndkUploadTaskRelease", "ndk/arm64-v8a/libnative.so", library);
  }

  @Test
  void uploadsUnitysSymbols() throws Exception {
    // Written before evaluation, because without this file no NDK task is registered, as the first
    // test shows.
    write("unityLibrary/symbols.zip", "zip");
    Project project = project("", CONFIG);
    assertWiring(project, "packageReleaseResources", "ndkUploadTaskRelease");
    assertWiring(project, "ndkUploadTaskRelease", "must run after: [mergeReleaseJniLibFolders]");
    assertUploads(project, "ndkUploadTaskRelease", "ndk/symbols.zip", "unityLibrary/symbols.zip");
  }
}
