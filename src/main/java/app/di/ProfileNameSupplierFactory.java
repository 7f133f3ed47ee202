package app.di;

import android.app.Application;

import kotlin.jvm.functions.Function0;

/**
 * The current user's display name, read on each call.
 */
public final class ProfileNameSupplierFactory {
    private ProfileNameSupplierFactory() {
    }

    public static Function0<String> provideProfileNameSupplier(Application application) {
        return AppModule.INSTANCE.provideProfileNameSupplier(application);
    }
}
