package prefs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The "features" preferences file: which features are turned on or off for this install.
 */
public final class FeaturePreferencesFactory {
    private FeaturePreferencesFactory() {
    }

    public static SharedPreferences provideFeaturePreferences(Application application) {
        return application.getSharedPreferences("features", Context.MODE_PRIVATE);
    }
}
