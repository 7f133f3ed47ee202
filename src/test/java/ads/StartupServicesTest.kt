package ads

import android.content.Context
import app.launch.LaunchFlow
import com.adjust.sdk.ActivityKind
import com.adjust.sdk.ActivityPackage
import com.adjust.sdk.ActivityState
import com.adjust.sdk.Adjust
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes
import devserver.DevServerTest
import devserver.ReturningUser
import devserver.ReturningUser.idleUntil
import flipboard.app.FlipboardApplication
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.io.ObjectInputStream

/**
 * The outside services the Application starts when the app's settings give their key: the
 * attribution tracker (the served Adjust SDK: a screen's resume is its first session, a new user's
 * sign-up sends its event and labels its sessions with the new user) and the crash reporter (the served AppCenter Crashes). Each is kept from
 * the network by its own option (Adjust offline, AppCenter's network requests disallowed): they
 * count and queue, and nothing leaves the machine. Seen through the state the SDKs keep.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartupServicesTest.TrackedApp::class)
class StartupServicesTest : DevServerTest() {

    /** The app with an Adjust app token and a crash-report app secret (both made up) in its settings. */
    class TrackedApp : FlipboardApplication() {
        override fun onCreate() {
            getSharedPreferences(AppPreferences.FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString("adjust_app_token", "localtoken01")
                .putString("crash_reports_app_secret", "00000000-0000-0000-0000-000000000000").commit()
            // Granted at install on a device (the manifest asks for it); the SDK checks it.
            org.robolectric.Shadows.shadowOf(this).grantPermissions(android.Manifest.permission.INTERNET)
            Adjust.setOfflineMode(true)
            AppCenter.setNetworkRequestsAllowed(false)
            super.onCreate()
        }
    }

    /** One of the files the SDK keeps its state in (null before it wrote it). */
    private fun <T> adjustFile(name: String): T? {
        val file = File(RuntimeEnvironment.getApplication().filesDir, name)
        @Suppress("UNCHECKED_CAST")
        return try {
            ObjectInputStream(file.inputStream()).use { it.readObject() as T }
        } catch (e: Exception) {
            null // not written yet, or being written
        }
    }

    /** What the SDK has counted so far. */
    private fun adjustState(): ActivityState? = adjustFile("AdjustIoActivityState")

    /** The event tokens of the packages the SDK holds to send. */
    private fun queuedEvents(): List<String?> = adjustFile<List<ActivityPackage>>("AdjustIoPackageQueue").orEmpty()
        .filter { it.activityKind == ActivityKind.EVENT }.map { it.parameters["event_token"] }

    /** The user id the SDK labels its sessions with (the "uid" session callback parameter). */
    private fun sessionUid(): String? = adjustFile<Map<String, String>>("AdjustSessionCallbackParameters")?.get("uid")

    @Test
    fun trackerGetsTheScreensLifecycleAndTheSignUpEvent() {
        val host = Robolectric.buildActivity(ReturningUser.LoginHost::class.java).setup().get()
        idleUntil(30_000) { adjustState()?.sessionCount == 1 && sessionUid() != null }
        assertEquals(1, adjustState()?.sessionCount)
        assertEquals(0, adjustState()?.eventCount)
        assertEquals("0", sessionUid())

        LaunchFlow.showLogin(host, "test")
        ReturningUser.signUp(host)
        idleUntil(30_000) { "ADJUST_EVENT_TOKEN" in queuedEvents() }
        assertTrue(queuedEvents().toString(), "ADJUST_EVENT_TOKEN" in queuedEvents())
        // The new user labels the tracker's sessions from now on.
        val uid = FlipboardManager.instance.currentUser.uid
        idleUntil(30_000) { sessionUid() == uid }
        assertEquals(uid, sessionUid())
        assertTrue(uid != "0")
    }

    @Test
    fun crashReporterIsStartedWithItsSecret() {
        assertTrue(AppCenter.isConfigured())
        assertTrue(Crashes.isEnabled().get())
    }
}
