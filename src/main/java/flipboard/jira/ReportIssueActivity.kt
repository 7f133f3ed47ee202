/*
 * Shows the bug-report screen. onCreate first injects requestLog, then sets a bare FrameLayout as
 * the content view and adds a ReportFragment to it.
 */
package flipboard.jira

import android.os.Bundle
import android.widget.FrameLayout
import app.di.ActivityComponent
import flipboard.activities.FlipboardActivity
import flipboard.io.RequestLog
import reports.ReportFragment

/**
 * The bug-report screen: it shows [ReportFragment], which lists the app's recent network
 * requests from the injected [requestLog].
 */
class ReportIssueActivity : FlipboardActivity() {

    lateinit var requestLog: RequestLog

    override fun getPageName(): String = "report_issue"

    override fun onCreate(savedInstanceState: Bundle?) {
        (generatedComponent() as ActivityComponent).injectReportIssueActivity(this)
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = android.R.id.content + 1 }
        setContentView(container)
        // On recreation, the fragment manager restores the earlier ReportFragment itself. Adding
        // one here on every call would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(container.id, ReportFragment()).commit()
        }
    }
}
