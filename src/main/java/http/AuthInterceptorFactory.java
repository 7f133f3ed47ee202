/*
 * Builds the AuthInterceptor that adds the user, device and job ids and the access token to
 * requests, passing its five dependencies straight through.
 */
package http;

import features.FeatureFlags;
import okhttp3.Interceptor;
import session.DeviceStore;
import session.RequestConfig;
import session.SessionProvider;
import session.TokenProvider;

public final class AuthInterceptorFactory {
    private AuthInterceptorFactory() {
    }

    public static Interceptor provideAuthInterceptor(RequestConfig requestConfig, TokenProvider tokenProvider,
            SessionProvider sessionProvider, DeviceStore deviceStore, FeatureFlags featureFlags) {
        // A new interceptor on each call; nothing here caches it.
        return new AuthInterceptor(requestConfig, tokenProvider, sessionProvider, deviceStore, featureFlags);
    }
}
