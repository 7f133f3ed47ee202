package prefs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The "session" preferences file: the signed-in session.
 */
public final class SessionPreferencesFactory {
    private SessionPreferencesFactory() {
    }

    public static SharedPreferences provideSessionPreferences(Application application) {
        return application.getSharedPreferences("session", Context.MODE_PRIVATE);
    }
}
