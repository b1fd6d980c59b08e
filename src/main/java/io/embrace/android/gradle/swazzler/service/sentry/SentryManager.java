/*
 * Each getInstance reads the DSN anew and, when one is set, initialises Sentry's global client
 * again. sendException captures the throwable and waits up to 5000 ms for it to be sent, so the
 * event leaves before the build ends. Without a DSN, both steps are skipped.
 */
package io.embrace.android.gradle.swazzler.service.sentry;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.plugin.ProjectPropertiesKt;
import io.sentry.Sentry;

/**
 * Sends the plugin's failures to Sentry, at the DSN in the Gradle property {@code swazzler.sentryDsn}.
 * With no DSN nothing is sent.
 */
public final class SentryManager {

  private static final long FLUSH_TIMEOUT_MILLIS = 5000;

  private final String dsn;

  private SentryManager(String dsn) {
    this.dsn = dsn;
    if (dsn != null) {
      Sentry.init(options -> options.setDsn(dsn));
    }
  }

  public static SentryManager getInstance(Context context) {
    return new SentryManager(ProjectPropertiesKt.getSentryDsn(context.getProject()));
  }

  public void sendException(Throwable throwable) {
    if (dsn != null) {
      Sentry.captureException(throwable);
      Sentry.flush(FLUSH_TIMEOUT_MILLIS);
    }
  }
}
