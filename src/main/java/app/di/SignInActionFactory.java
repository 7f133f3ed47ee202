package app.di;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

/**
 * Starts the login to a service, reporting whether it succeeded.
 */
public final class SignInActionFactory {
    private SignInActionFactory() {
    }

    public static Function4<Context, String, String, Function1<? super Boolean, Unit>, Unit> provideSignInAction() {
        return AppModule.INSTANCE.provideSignInAction();
    }
}
