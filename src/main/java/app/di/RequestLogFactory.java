/*
 * Static entry point that returns the request logger AppModule provides.
 */
package app.di;

import flipboard.io.RequestLog;

public final class RequestLogFactory {
    private RequestLogFactory() {
    }

    public static RequestLog provideRequestLog() {
        return AppModule.INSTANCE.provideRequestLogger();
    }
}
