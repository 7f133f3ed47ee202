/*
 * Static setters that assign each dependency directly to a field of the given application, so
 * those fields cannot be private; each setter only assigns and does no checking.
 */
package app.di;

import android.app.Application;

import flipboard.app.FlipboardApplication;
import flipboard.service.FlipboardManager;
import http.ApplicationHook;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Sets the injected fields of the application.
 */
public final class FlipboardApplicationInjector {
    private FlipboardApplicationInjector() {
    }

    public static void injectFlipboardManager(FlipboardApplication instance, FlipboardManager flipboardManager) {
        instance.flipboardManager = flipboardManager;
    }

    /**
     * The callback takes the application and a string; it is only stored here, not run.
     */
    public static void injectStartupCallback(FlipboardApplication instance,
            Function2<Application, String, Unit> startupCallback) {
        instance.startupCallback = startupCallback;
    }

    public static void injectApplicationHook(FlipboardApplication instance, ApplicationHook applicationHook) {
        instance.applicationHook = applicationHook;
    }
}
