/*
 * Adds context to App Center crash reports. For each report it reads app, system, screen, crash
 * and current-user details from FlipboardManager and returns them as one text attachment.
 */
package ads

import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport
import flipboard.service.FlipboardManager

class CrashReportAttachmentProvider : AbstractCrashesListener() {

    override fun getErrorAttachments(report: ErrorReport): Iterable<ErrorAttachmentLog>?  {
        val flipboardManager = FlipboardManager.instance
        val appVersion = "appVersion: ${flipboardManager.userService.appVersion}"
        val systemInfo = "systemInfo: ${flipboardManager.getSystemInfo()}"
        val displayInfo = "displayInfo: ${flipboardManager.getScreenInfo()}"
        val crashInfo = "crashInfo: ${flipboardManager.getCrashInfo()}"
        val userInfo = "userInfo: ${flipboardManager.getCurrentUser().debugInfo}"
        // Builds a single attachment named additional_info.txt, with blank lines separating the
        // device block, the crash info and the user info.
        return listOf(
            ErrorAttachmentLog.attachmentWithText(
                "Additional Info: \n\n$appVersion\n$systemInfo\n$displayInfo\n\n$crashInfo\n\n$userInfo",
                "additional_info.txt"
            )
        )
    }
}
