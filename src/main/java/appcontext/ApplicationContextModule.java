package appcontext;

import android.app.Application;
import android.content.Context;

/**
 * The app component's one required module: the application it is built for.
 */
public final class ApplicationContextModule {
    private final Context applicationContext;

    public ApplicationContextModule(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    Context provideContext() {
        return applicationContext;
    }

    /**
     * The application itself, found by unwrapping the context given at construction.
     */
    Application provideApplication() {
        Context context = applicationContext;
        if (context instanceof Application) {
            return (Application) context;
        }
        Context app = context.getApplicationContext();
        if (app instanceof Application) {
            return (Application) app;
        }
        throw new IllegalStateException("Could not find an Application in the given context: " + context);
    }
}
