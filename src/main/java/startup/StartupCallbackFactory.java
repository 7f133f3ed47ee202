/*
 * Returns the start-up callback from the given StartupModule: a function of the application and a
 * string.
 */
package startup;

import android.app.Application;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class StartupCallbackFactory {
    private StartupCallbackFactory() {
    }

    public static Function2<Application, String, Unit> provideStartupCallback(StartupModule module) {
        return module.provideStartupCallback();
    }
}
