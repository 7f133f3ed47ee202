package features;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.Map;

import app.di.AppModule;

/**
 * The app's one feature manager, which is also its user repository: the user's account is
 * synced by AppModule's sync action.
 */
public final class FeatureManagerFactory {
    private FeatureManagerFactory() {
    }

    public static FeatureManager provideFeatureManager(Application application,
            SharedPreferences featurePreferences, Map<String, Boolean> featureDefaults) {
        return new FeatureManager(featurePreferences, featureDefaults, AppModule.INSTANCE.provideSyncUserAction());
    }
}
