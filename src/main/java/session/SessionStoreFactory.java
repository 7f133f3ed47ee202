package session;

import android.app.Application;
import android.content.SharedPreferences;

public final class SessionStoreFactory {
    private SessionStoreFactory() {
    }

    public static SessionStore provideSessionStore(Application application, RequestConfig requestConfig,
            SharedPreferences defaultPreferences, SharedPreferences sessionPreferences) {
        return new SessionStore(application, requestConfig, defaultPreferences, sessionPreferences);
    }
}
