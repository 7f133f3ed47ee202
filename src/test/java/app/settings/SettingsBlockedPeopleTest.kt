/*
 * Drives the settings entry point into the blocked-users screen and checks both the list and the
 * unblock round trip against the dev server's shared state. signIn sets user 1001 before each
 * test, because the blocked list is keyed by that uid, and resetServer clears the server
 * afterwards so a block seeded here does not carry into later tests. The test seeds the server's
 * blockedUsers map, opens settings from a host activity, and builds each next activity from the
 * intent the previous one started. It then polls both the server map and the button label until
 * the unblock has landed.
 */
package app.settings

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import devserver.DevServer
import flipboard.activities.AccountLoginActivityTest
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.core.R
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.Waits.waitFor

/**
 * The settings as the app opens them (FLPreferenceActivity.openSettings), for a signed-in user,
 * against the stand-in content server: "Blocked People" lists the users she blocked, and a tap on
 * Unblock unblocks one on the server.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsBlockedPeopleTest {

    /**
     * A getter, so the application is read on each access rather than stored.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        DevServer.start(app)
        FlipboardManager.instance.setUser(User("1001"))
        // The account arrives asynchronously after setUser; the test polls so settings opens for a
        // user who already has a flipboard account.
        waitFor { FlipboardManager.instance.currentUser.findAccount("flipboard") != null }
    }

    @After
    fun resetServer() {
        DevServer.reset()
    }

    /**
     * Depth-first by shown title. A group's own title is checked before its children, so the first
     * match in preference order is returned; null when nothing matches.
     */
    private fun PreferenceGroup.findByTitle(title: String): Preference? {
        for (i in 0 until preferenceCount) {
            val preference = getPreference(i)
            if (preference.title?.toString() == title) return preference
            if (preference is PreferenceGroup) preference.findByTitle(title)?.let { return it }
        }
        return null
    }

    @Test
    fun blockedPeopleAreListedAndCanBeUnblocked() {
        // Tessa blocked Owen earlier.
        DevServer.edit { it.blockedUsers.getOrPut("1001") { LinkedHashSet() }.add("1002") }

        // openSettings only starts an intent from the host; the next line builds
        // FLPreferenceActivity from that captured intent, so the app's own launch path is used.
        val host = Robolectric.buildActivity(AccountLoginActivityTest.HostActivity::class.java).setup().get()
        FLPreferenceActivity.openSettings(host)
        val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Runs posted main-looper work so the preference fragment is attached before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.preference_activity_container) as PreferenceFragmentCompat
        // The click starts ManageBlockedUsersActivity from settings; that intent is picked up the
        // same way below.
        fragment.preferenceScreen.findByTitle(app.getString(R.string.blocked_people))!!.performClick()

        val screen = Robolectric.buildActivity(ManageBlockedUsersActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.blocked_users_list)
        // The adapter fills once the blocked list comes back from the server; a count of 1 matches
        // the single seeded uid.
        waitFor { list.adapter?.itemCount == 1 }
        // A RecyclerView has no child rows until it is measured and laid out; fixed 1080x1920
        // bounds let getChildAt(0) return the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val row = list.getChildAt(0)
        assertEquals("Owen Marsh", row.findViewById<TextView>(R.id.mute_list_item_name).text.toString())

        val button = row.findViewById<Button>(R.id.mute_list_item_mute)
        assertEquals(app.getString(R.string.unblock_button), button.text.toString())
        button.performClick()
        // isNullOrEmpty passes whether the server empties the set for 1001 or drops the key.
        waitFor { DevServer.edit { it.blockedUsers["1001"].isNullOrEmpty() } }
        // The label changes only after the server call completes, so this is polled too.
        waitFor { button.text.toString() == app.getString(R.string.block_button) }
    }
}
