/*
 * Uploads native symbols in one of two ways, chosen by setNdkType before the task runs. UNITY
 * posts the root project's unityLibrary/symbols.zip as ndk/symbols.zip. Any other type, including
 * the default UNDEFINED, collects every .so file under build/intermediates/cxx.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;

import java.io.File;
import java.util.Set;

import org.gradle.api.tasks.TaskAction;

/**
 * Uploads Unity's symbols file, or each {@code .so} file that the variant's external native build wrote.
 */
public class NdkUploadTask extends GradleTask {

  private static final String UNITY_SYMBOLS_FILE = "unityLibrary/symbols.zip";

  public enum NdkType {
    UNDEFINED,
    UNITY,
    NATIVE
  }

  private NdkType ndkType = NdkType.UNDEFINED;

  public static boolean isUnitySymbolsFilePresent(Context context, ApplicationVariant variant) {
    // Looks in the root project's folder, not the app project's, which matches the path the Unity
    // upload reads.
    return new File(context.getProject().getRootDir(), UNITY_SYMBOLS_FILE).isFile();
  }

  public void setNdkType(NdkType ndkType) {
    this.ndkType = ndkType;
  }

  @TaskAction
  public void uploadSymbols() {
    if (ndkType == NdkType.UNITY) {
      upload("ndk", new File(getProject().getRootDir(), UNITY_SYMBOLS_FILE));
      return;
    }
    File cxx = buildFile("intermediates/cxx");
    // Searches build/intermediates/cxx recursively, whatever configuration or variant folder a
    // library sits in.
    Set<File> libraries = getProject().fileTree(cxx, tree -> tree.include("**/*.so")).getFiles();
    // An empty tree fails here, before any upload. Otherwise
    // build/intermediates/cxx/RelWithDebInfo/x/obj/arm64-v8a/libnative.so, for example, is posted
    // as ndk/arm64-v8a/libnative.so.
    if (libraries.isEmpty()) {
      throw new TaskException(String.format("No NDK symbols to upload: no .so files under %s.", cxx));
    }
    // A library's folder is named after its ABI.
    libraries.forEach(library -> upload("ndk/" + library.getParentFile().getName(), library));
  }
}
