/*
 * Builds a new TokenStore over the preferences it is given, one per call.
 */
package session;

import android.content.SharedPreferences;

public final class TokenStoreFactory {
    private TokenStoreFactory() {
    }

    public static TokenStore provideTokenStore(SharedPreferences defaultPreferences) {
        return new TokenStore(defaultPreferences);
    }
}
