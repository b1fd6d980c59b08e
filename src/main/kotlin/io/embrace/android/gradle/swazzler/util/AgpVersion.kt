/*
 * Compares the running Android Gradle plugin's version with a fixed version by their first three
 * numeric parts.
 */
package io.embrace.android.gradle.swazzler.util

import com.android.Version

/** Versions of the Android Gradle plugin that the plugin's behaviour depends on. */
sealed class AgpVersion(private val version: String) {

    object AGP_4_2_2 : AgpVersion("4.2.2")

    companion object {

        /** Whether the running Android Gradle plugin is at [version] or newer. */
        @JvmStatic
        fun isAtLeast(version: AgpVersion): Boolean {
            // Versions are split at '.' and '-', and non-numeric parts read as 0; the first
            // differing pair decides. 8.5.0 against 4.2.2 differs at 8 and 4, giving true.
            // 4.2.2-rc01 reads as 4, 2, 2, equal to 4.2.2, which also gives true.
            val difference = numbers(Version.ANDROID_GRADLE_PLUGIN_VERSION).zip(numbers(version.version))
                .firstOrNull { it.first != it.second }
            return difference == null || difference.first > difference.second
        }

        private fun numbers(version: String) = version.split('.', '-').take(3).map { it.toIntOrNull() ?: 0 }
    }
}
