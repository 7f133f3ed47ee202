package app.settings

import android.os.Looper
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import flipboard.activities.AccountLoginActivityTest
import flipboard.core.R
import flipboard.preference.FLPreferenceActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The settings as the app opens them (FLPreferenceActivity.openSettings, from a screen of the app), for the settings tests. */
object SettingsScreens {

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun open(): FLPreferenceActivity = openScreen().get()

    /** The settings, driven through their lifecycle (left: destroyed). */
    fun openScreen(): ActivityController<FLPreferenceActivity> {
        val host = Robolectric.buildActivity(AccountLoginActivityTest.HostActivity::class.java).setup().get()
        FLPreferenceActivity.openSettings(host)
        val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        idle()
        return settings
    }

    /** The settings screen in front (the root, or the sub-screen a row opened). */
    fun FLPreferenceActivity.front(): PreferenceFragmentCompat {
        idle()
        supportFragmentManager.executePendingTransactions()
        return supportFragmentManager.findFragmentById(R.id.preference_activity_container) as PreferenceFragmentCompat
    }

    fun FLPreferenceActivity.row(title: String): Preference =
        front().preferenceScreen.findByTitle(title) ?: throw AssertionError("no row \"$title\"")

    fun FLPreferenceActivity.row(titleRes: Int): Preference = row(RuntimeEnvironment.getApplication().getString(titleRes))

    fun FLPreferenceActivity.tap(titleRes: Int) = tap(RuntimeEnvironment.getApplication().getString(titleRes))

    fun FLPreferenceActivity.tap(title: String) {
        row(title).performClick()
        idle()
    }

    fun FLPreferenceActivity.back() {
        onBackPressedDispatcher.onBackPressed()
        idle()
    }

    private fun PreferenceGroup.findByTitle(title: String): Preference? {
        for (i in 0 until preferenceCount) {
            val preference = getPreference(i)
            // A category may carry a row's title ("About"): the row is the one meant.
            if (preference is PreferenceGroup) {
                preference.findByTitle(title)?.let { return it }
            } else if (preference.title?.toString() == title) {
                return preference
            }
        }
        return null
    }
}
