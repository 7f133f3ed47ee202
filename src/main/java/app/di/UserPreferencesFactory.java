/*
 * Builds a new UserPreferences over the given shared preferences on each call; no instance is
 * cached here.
 */
package app.di;

import android.content.SharedPreferences;

import session.UserPreferences;

public final class UserPreferencesFactory {
    private UserPreferencesFactory() {
    }

    public static UserPreferences provideUserPreferences(SharedPreferences defaultPreferences) {
        return new UserPreferences(defaultPreferences);
    }
}
