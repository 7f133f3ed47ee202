package http;

import java.util.Collections;
import java.util.List;

import okhttp3.Interceptor;

/**
 * The interceptors every request of the app passes at the network level, beyond the request log's
 * own (which the API clients add): none.
 */
public final class NetworkInterceptorsFactory {
    private NetworkInterceptorsFactory() {
    }

    public static List<Interceptor> provideNetworkInterceptors() {
        return Collections.emptyList();
    }
}
