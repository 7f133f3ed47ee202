package prefs;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's default preferences file (the one the settings screens write).
 */
public final class DefaultPreferencesFactory {
    private DefaultPreferencesFactory() {
    }

    public static SharedPreferences provideDefaultPreferences(Application application) {
        return PreferenceManager.getDefaultSharedPreferences(application);
    }
}
