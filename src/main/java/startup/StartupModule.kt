package startup

import ads.CrashesInitializer
import android.app.Application

/**
 * What the application runs at start-up: the crash reporter's starter, called with the
 * application and the crash reporting service's app secret.
 */
class StartupModule {
    fun provideStartupCallback(): (Application, String) -> Unit = CrashesInitializer().starter
}
