package http;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * The app's one HTTP client: 30-second timeouts and the app's network interceptors. API clients
 * are built on it (sharing its connections) with their own interceptors added.
 */
public final class HttpClientFactory {
    private HttpClientFactory() {
    }

    public static OkHttpClient provideHttpClient(List<Interceptor> networkInterceptors) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
        for (Interceptor interceptor : networkInterceptors) {
            builder.addNetworkInterceptor(interceptor);
        }
        return builder.build();
    }
}
