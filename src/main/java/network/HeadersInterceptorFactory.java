package network;

import features.FeatureFlags;
import okhttp3.Interceptor;
import session.RequestConfig;
import session.SessionProvider;
import session.TokenProvider;
import session.UserPreferences;

public final class HeadersInterceptorFactory {
    private HeadersInterceptorFactory() {
    }

    public static Interceptor provideHeadersInterceptor(NetworkModule module, RequestConfig requestConfig,
            SessionProvider sessionProvider, TokenProvider tokenProvider, UserPreferences userPreferences,
            FeatureFlags featureFlags) {
        return module.provideHeadersInterceptor(requestConfig, sessionProvider, tokenProvider, userPreferences,
                featureFlags);
    }
}
