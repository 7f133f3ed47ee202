/*
 * Forwards to AppModule's shared instance, adding no logic; the private constructor stops anyone
 * instantiating this holder.
 */
package app.di;

import logging.CrashLogger;

/**
 * Reports errors as non-fatal crashes.
 */
public final class ErrorLoggerFactory {
    private ErrorLoggerFactory() {
    }

    public static CrashLogger provideErrorLogger() {
        return AppModule.INSTANCE.provideErrorLogger();
    }
}
