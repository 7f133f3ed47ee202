package network;

import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Converter;
import session.UserPreferences;

public final class ApiClientFactory {
    private ApiClientFactory() {
    }

    public static ApiClient provideApiClient(NetworkModule module, OkHttpClient httpClient,
            UserPreferences userPreferences, Interceptor requestLogInterceptor, Interceptor headersInterceptor,
            Interceptor authInterceptor, Set<Converter.Factory> converterFactories) {
        return module.provideApiClient(httpClient, userPreferences, requestLogInterceptor, headersInterceptor,
                authInterceptor, converterFactories);
    }
}
