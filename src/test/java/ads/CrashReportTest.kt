package ads

import android.util.Log
import flipboard.activities.AccountLoginActivityTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * A non-fatal error reaches the crash reporter (Crashlytics, whose stand-in logs each report) with
 * the extra info its caller gives: here a video link the app can't play (VideoLauncher).
 */
@RunWith(RobolectricTestRunner::class)
class CrashReportTest {

    @Test
    fun nonFatalErrorReachesTheCrashReporterWithTheCallersInfo() {
        val host = Robolectric.buildActivity(AccountLoginActivityTest.HostActivity::class.java).setup().get()
        ShadowLog.clear()
        VideoLauncher.startVideo(host, null, null, null, null, "https://feedapp.example/broken", "layout_item", true, false)

        val report = ShadowLog.getLogsForTag("Crashlytics").single { it.type == Log.WARN }
        assertEquals("Invalid video URL", report.throwable.message)
        assertTrue(report.msg, report.msg.contains("extraInfo=URL: https://feedapp.example/broken"))
    }
}
