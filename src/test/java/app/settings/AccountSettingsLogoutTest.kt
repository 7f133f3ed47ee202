/*
 * Sets up a signed-in user, 1001, with a matching session in DevServer under the device's udid.
 * The test then walks the preference screens to Log out and confirms the dialog. Between taps the
 * main looper is idled, so each preference page is attached before page() reads it. The test
 * passes when the server's session entry for the udid is gone and currentUser is back to uid "0"
 * and logged out.
 */
package app.settings

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import devserver.DevServer
import devserver.DevServerTest
import flipboard.activities.AccountLoginActivityTest
import flipboard.core.R
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.Waits.waitFor

/**
 * Logging out as the app offers it (settings, the account page, "Log out", confirmed), for a
 * signed-in user against the stand-in content server: the server ends the device's session and
 * the app goes back to the signed-out user.
 */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsLogoutTest : DevServerTest() {

    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A depth-first search through nested groups that returns the first preference whose title
     * matches exactly, or null when none does.
     */
    private fun PreferenceGroup.findByTitle(title: String): Preference? {
        for (i in 0 until preferenceCount) {
            val preference = getPreference(i)
            if (preference.title?.toString() == title) return preference
            if (preference is PreferenceGroup) preference.findByTitle(title)?.let { return it }
        }
        return null
    }

    /**
     * The cast throws if the container holds anything other than a PreferenceFragmentCompat, for
     * example before the page is attached.
     */
    private fun FLPreferenceActivity.page() =
        supportFragmentManager.findFragmentById(R.id.preference_activity_container) as PreferenceFragmentCompat

    @Test
    fun logOutEndsTheSessionAndSignsOut() {
        val udid = FlipboardManager.instance.getUdid()
        FlipboardManager.instance.setUser(User("1001"))
        // The session is keyed by the device's udid, the same key the final wait checks.
        DevServer.edit { it.sessions[udid] = "1001" }
        // Waits until the user's account has loaded, so the account page has a signed-in user to
        // show.
        waitFor { FlipboardManager.instance.currentUser.findAccount("flipboard") != null }

        // The host activity only serves as the context that openSettings starts from.
        val host = Robolectric.buildActivity(AccountLoginActivityTest.HostActivity::class.java).setup().get()
        FLPreferenceActivity.openSettings(host)
        val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Idling lets the settings fragment attach before page() looks it up.
        shadowOf(Looper.getMainLooper()).idle()
        settings.page().preferenceScreen.findByTitle(app.getString(R.string.flipboard_account_title))!!.performClick()
        // Idling again lets the account page replace the top-level page before the Log out row is
        // searched for.
        shadowOf(Looper.getMainLooper()).idle()
        settings.page().preferenceScreen.findByTitle(app.getString(R.string.log_out))!!.performClick()

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The session entry's removal shows the server was told to end this device's session.
        waitFor { DevServer.edit { it.sessions[udid] == null } }
        assertEquals("0", FlipboardManager.instance.currentUser.uid)
        assertFalse(FlipboardManager.instance.currentUser.isLoggedIn)
    }
}
