package app.di;

import kotlin.jvm.functions.Function0;

/**
 * Whether the current user has confirmed their email.
 */
public final class EmailConfirmedFactory {
    private EmailConfirmedFactory() {
    }

    public static Function0<Boolean> provideEmailConfirmed() {
        return AppModule.INSTANCE.provideEmailConfirmed();
    }
}
