package app.di;

import kotlin.jvm.functions.Function1;

/**
 * Whether the current user is logged in to a service.
 */
public final class IsServiceLoggedInFactory {
    private IsServiceLoggedInFactory() {
    }

    public static Function1<String, Boolean> provideIsServiceLoggedIn() {
        return AppModule.INSTANCE.provideIsServiceLoggedIn();
    }
}
