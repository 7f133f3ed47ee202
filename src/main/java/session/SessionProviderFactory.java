package session;

public final class SessionProviderFactory {
    private SessionProviderFactory() {
    }

    public static SessionProvider provideSessionProvider(SessionStore sessionStore) {
        return new SessionProvider(sessionStore);
    }
}
