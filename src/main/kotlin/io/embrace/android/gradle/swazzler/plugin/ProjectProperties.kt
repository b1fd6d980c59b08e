package io.embrace.android.gradle.swazzler.plugin

import org.gradle.api.Project

/** With AGP 4.2.2 or newer, swazzling runs through the ASM transform API and needs no rules. */
val Project.useAsmTransformApi: Boolean
    get() = findProperty("swazzler.useAsmTransformApi")?.toString().toBoolean()

/** The upload server's base URL; it has no default. */
val Project.baseUrl: String?
    get() = findProperty("swazzler.baseUrl")?.toString()

/** Sentry's DSN; unset, nothing is sent. */
val Project.sentryDsn: String?
    get() = findProperty("swazzler.sentryDsn")?.toString()
