/*
 * The static injectRequestLog assigns ReportIssueActivity's requestLog field directly. The private
 * constructor prevents instances.
 */
package flipboard.jira;

import flipboard.io.RequestLog;

/**
 * Sets the injected fields of ReportIssueActivity.
 */
public final class ReportIssueActivityInjector {
    private ReportIssueActivityInjector() {
    }

    public static void injectRequestLog(ReportIssueActivity instance, RequestLog requestLog) {
        instance.requestLog = requestLog;
    }
}
