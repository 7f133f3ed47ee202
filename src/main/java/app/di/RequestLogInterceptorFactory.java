package app.di;

import flipboard.io.RequestLog;
import okhttp3.Interceptor;

/**
 * The interceptor that records each API request in the app's request log.
 */
public final class RequestLogInterceptorFactory {
    private RequestLogInterceptorFactory() {
    }

    public static Interceptor provideRequestLogInterceptor(RequestLog requestLog) {
        return AppModule.INSTANCE.provideNetworkInterceptor(requestLog);
    }
}
