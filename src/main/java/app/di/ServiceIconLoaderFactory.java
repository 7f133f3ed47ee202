package app.di;

import android.app.Application;
import android.graphics.drawable.Drawable;

import kotlin.jvm.functions.Function2;

/**
 * Loads a service's icon by service name, at a size given as a dimension resource.
 */
public final class ServiceIconLoaderFactory {
    private ServiceIconLoaderFactory() {
    }

    public static Function2<String, Integer, Drawable> provideServiceIconLoader(Application application) {
        return AppModule.INSTANCE.provideServiceIconLoader(application);
    }
}
