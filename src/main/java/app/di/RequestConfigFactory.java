package app.di;

import session.RequestConfig;

/**
 * The request config of this run of the app (a new job id each run).
 */
public final class RequestConfigFactory {
    private RequestConfigFactory() {
    }

    public static RequestConfig provideRequestConfig() {
        return new RequestConfig(RequestConfig.VERSION_NAME, RequestConfig.deviceHeader());
    }
}
