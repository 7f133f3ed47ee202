/*
 * Exposes crash-reporting startup as a function value that takes the application and the App
 * Center secret.
 */
package ads

import android.app.Application
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes

class CrashesInitializer {
    private fun startCrashes(application: Application,appSecret:String) {
        // The listener is set before AppCenter.start, so it is in place when Crashes begins.
        Crashes.setListener(CrashReportAttachmentProvider())
        AppCenter.start(application, appSecret, Crashes::class.java)
    }
    val starter: (Application, String) -> Unit = ::startCrashes
}
