/*
 * Builds a new TokenProvider around the given TokenStore on every call.
 */
package session;

public final class TokenProviderFactory {
    private TokenProviderFactory() {
    }

    public static TokenProvider provideTokenProvider(TokenStore tokenStore) {
        return new TokenProvider(tokenStore);
    }
}
