/*
 * Opens About from the settings screen and checks its texts, its privacy policy link and a hidden
 * swipe gesture. openAbout checks the settings row's summary before clicking the row, then builds
 * AboutActivity from the intent the settings screen started. Each link is checked through the next
 * intent About starts.
 */
package flipboard.activities

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import app.settings.SettingsScreens.open
import app.settings.SettingsScreens.row
import devserver.DevServerTest
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * About, as the settings open it: the version and build are shown; the privacy policy link opens
 * the policy's page; the hidden gesture (a swipe down, then two swipes right) opens its page.
 */
@RunWith(RobolectricTestRunner::class)
class AboutActivityTest : DevServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun openAbout(): AboutActivity {
        val settings = open()
        val aboutRow = settings.row(R.string.about_vc_title)
        val fm = FlipboardManager.instance
        // The summary is the app title and installed version joined by a space, then a comma and
        // the build number.
        assertEquals("${app.getString(R.string.flipboard_app_title)} ${fm.getInstalledVersion()}, ${fm.getBuildNumber()}", aboutRow.summary)
        aboutRow.performClick()
        return Robolectric.buildActivity(AboutActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
    }

    /**
     * A swipe sent to the whole activity as two events: down at the start point and up at the end
     * point 50 ms later, with no move events between.
     */
    private fun AboutActivity.swipe(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, toY, 0))
    }

    @Test
    fun aboutShowsTheVersionAndOpensItsLinks() {
        val about = openAbout()
        val fm = FlipboardManager.instance
        assertEquals("${app.getString(R.string.flipboard_app_title)} ${fm.getInstalledVersion()}", about.findViewById<TextView>(R.id.about_flipboard_version).text.toString())
        // The build line is the build number followed by ", store".
        assertEquals("${fm.getBuildNumber()}, store", about.findViewById<TextView>(R.id.about_build_date).text.toString())

        about.findViewById<TextView>(R.id.about_privacy_policy).performClick()
        val policy = shadowOf(about).nextStartedActivity
        assertEquals(GenericFragmentActivity::class.java.name, policy.component?.className)
        // The policy opens in GenericFragmentActivity, with the settings' privacy policy URL in
        // its extra_url extra.
        assertEquals(flipboard.service.AppSettings.current().privacyPolicyURLString, policy.getStringExtra("extra_url"))

        // Down, right, right again: the third step opens the hidden page.
        about.swipe(100f, 100f, 110f, 700f)
        // The first right swipe after the down swipe starts nothing yet.
        about.swipe(100f, 500f, 400f, 510f)
        assertNull(shadowOf(about).nextStartedActivity)
        // The second right swipe completes the gesture, and the hidden page's address comes
        // through the same extra_url extra.
        about.swipe(100f, 500f, 400f, 510f)
        assertEquals("https://shortlink.example/about-android", shadowOf(about).nextStartedActivity.getStringExtra("extra_url"))
    }
}
