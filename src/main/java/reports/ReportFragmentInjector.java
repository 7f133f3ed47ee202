package reports;

import flipboard.io.RequestLog;

/**
 * Sets the injected fields of ReportFragment.
 */
public final class ReportFragmentInjector {
    private ReportFragmentInjector() {
    }

    public static void injectRequestLog(ReportFragment instance, RequestLog requestLog) {
        instance.requestLog = requestLog;
    }
}
