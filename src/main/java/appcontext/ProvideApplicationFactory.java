/*
 * Hands out the module's application through a static call, and throws a NullPointerException on a
 * null result, as a non-nullable provider requires.
 */
package appcontext;

import android.app.Application;

/**
 * Reads the application out of the app component's context module.
 */
public final class ProvideApplicationFactory {
    private ProvideApplicationFactory() {
    }

    public static Application provideApplication(ApplicationContextModule module) {
        Application application = module.provideApplication();
        if (application == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return application;
    }
}
