/*
 * Sets the app's debuggable flag before each test so the internal settings screens are offered.
 * Each test drives those screens through SettingsScreens' open, tap, row and idle helpers,
 * addressing rows by title. Results are checked in code rather than on screen: the seen flag in
 * UserCommPrefs, the activity each action starts, FlintOverrides.adOverride, LocaleOverride and
 * the alarm that restarts the app. The static state these tests change is restored after each
 * test.
 */
package app.settings

import ads.UserCommPrefs
import ads.UserCommsManager
import android.app.AlarmManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.DialogInterface
import android.content.Intent
import android.os.Process
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import app.di.LocaleOverride
import app.settings.SettingsScreens.idle
import app.settings.SettingsScreens.open
import app.settings.SettingsScreens.row
import app.settings.SettingsScreens.tap
import comments2.CommentsNavigator
import devserver.DevServerTest
import flipboard.activities.CommentsActivity
import flipboard.activities.DebugLayoutActivity
import flipboard.activities.JsonExplorerActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlintOverrides
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.service.Section
import intents.IntentExtras
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import testing.Waits.waitFor
import java.util.Locale

/**
 * The internal settings of a development build (its "Flipster" screens, as the settings open
 * them): the edu reset, the experimental flags, the ad overrides, the locale override and the tools'
 * layout templates and JSON explorer.
 */
@RunWith(RobolectricTestRunner::class)
class InternalSettingsTest : DevServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read when the test instance is built, before any test can change the default locale.
     */
    private val systemLocale = Locale.getDefault()

    @Before
    fun developmentBuild() {
        // OR-ing keeps the application's other flags and adds only the debuggable bit.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    }

    @After
    fun restore() {
        // The locale and both overrides are static, so they are reset for the tests that follow.
        Locale.setDefault(systemLocale)
        FlintOverrides.adOverride = null
        LocaleOverride.currentLocaleOverride = null
    }

    /**
     * The cast throws if the latest dialog is not an AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun resetEduStateShowsTheEduAgain() {
        // Home showed the personalize edu earlier.
        UserCommsManager.markShown("personalize_for_you")

        // The edu is marked as shown before the tap, so a false hasSeen afterwards can only come
        // from the reset.
        val settings = open()
        settings.tap("Edu & Hints")
        settings.tap("Reset Personalize EDU")
        assertFalse(UserCommPrefs.hasSeen("personalize_for_you"))
    }

    @Test
    fun legacyCommentsFlagOpensTheLegacyCommentsScreen() {
        val settings = open()
        settings.tap("Labs")
        // Toggling the labs row flips the flag that openComments reads next.
        settings.tap("Use legacy Comments Sheet")

        val item = FeedItem().apply { id = "item-1" }
        // A bare Section and a FeedItem carrying only an id are enough, because only the started
        // activity's class is checked.
        CommentsNavigator.openComments(settings, Section("flipboard/topic%2Fgardening"), item, "settings")
        assertEquals(CommentsActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
    }

    @Test
    fun toolsOpenTheLayoutTemplatesAndTheJsonExplorerOfTheUsersSections() {
        FlipboardManager.instance.setUser(User("1001"))
        // Waits for the user's sections to load, so the explorer's list includes Gardening.
        waitFor { FlipboardManager.instance.currentUser.findSection("flipboard/topic%2Fgardening") != null }
        val settings = open()
        settings.tap("Tools")
        settings.tap("Layout templates")
        assertEquals(DebugLayoutActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)

        // The explorer lists the sections Tessa follows; Gardening's row lists its items, fetched from the server.
        settings.tap(R.string.json_explorer)
        // The recorded intent is replayed into a built explorer, since Robolectric does not run
        // started activities.
        val explorer = Robolectric.buildActivity(JsonExplorerActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val sections = explorer.findViewById<ListView>(R.id.json_explorer_listview)
        // first() throws if no section is titled Gardening.
        val gardening = (0 until sections.adapter.count).first { (sections.adapter.getItem(it) as Section).title == "Gardening" }
        // Passing a null view is enough here, because only the position and id reach the click
        // listener.
        sections.performItemClick(null, gardening, 0)
        val section = Robolectric.buildActivity(JsonExplorerActivity::class.java, shadowOf(explorer).nextStartedActivity).setup().get()
        val items = section.findViewById<ListView>(R.id.json_explorer_listview)
        // The section's items arrive from the server later, so the wait tolerates a null adapter
        // until they are listed.
        waitFor { (0 until (items.adapter?.count ?: 0)).any { (items.adapter.getItem(it) as? FeedItem)?.title == "Five herbs that grow on a windowsill" } }
    }

    @Test
    fun bugReportsSectionOpensWithItsAttachedItemsAndAnUnknownIssueIsRefused() {
        val settings = open()
        settings.tap("Tools")
        // Each call taps the attachment viewer row, enters the key in the dialog's text field and
        // confirms.
        fun openIssue(key: String) {
            settings.tap("Jira Selected Section attachment viewer")
            latestDialog().findViewById<EditText>(R.id.dialog_edit_text_input)!!.setText(key)
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // An unknown key ends in a toast with exactly this text; no activity is started.
        openIssue("999")
        waitFor { ShadowToast.getTextOfLatestToast() == "Issue does not exist or you do not have permission to see it." }

        // The tracker's issue 10432 (AND-432) attaches Astronomy as the report saw it: two items, kept as they are.
        openIssue("10432")
        // nextStartedActivity removes the intent it returns, so the first non-null one is saved in
        // the loop for the checks below.
        var opened: Intent? = null
        waitFor { shadowOf(settings).nextStartedActivity?.also { opened = it } != null }
        val section = IntentExtras.getSection(opened)!!
        assertEquals("Astronomy", section.title)
        assertEquals(listOf("Meteor showers to watch this winter", "A guide to the winter constellations"), section.items.map { it.title })
        // The attached section cannot be refreshed, so its two items stay as the report recorded
        // them.
        assertFalse(section.isRefreshable)
    }

    @Test
    fun adOverrideSetOnTheAdsScreenIsWhatTheAdCodeReads() {
        val settings = open()
        settings.tap("Ads")
        settings.tap("Ad override")
        // The value typed into the dialog is what the ad code reads back from FlintOverrides.
        latestDialog().findViewById<EditText>(R.id.dialog_edit_text_input)!!.setText("ad-3")
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the preference update its summary before the row is read.
        idle()
        assertEquals("ad-3", FlintOverrides.adOverride)
        // The row's summary shows the stored value, so the screen and the static agree.
        assertEquals("ad-3", settings.row("Ad override").summary)
    }

    @Test
    fun localeOverrideIsFollowedByTheAppsRestart() {
        val settings = open()
        settings.tap("Tools")
        settings.tap("Locale Override")
        val picker = latestDialog()
        val choices = picker.listView
        // first() throws if "fr_FR" is not offered among the picker's entries.
        val french = (0 until choices.adapter.count).first { choices.adapter.getItem(it) == "fr_FR" }
        shadowOf(choices).performItemClick(french)
        // Idling lets the choice be handled and the restart dialog open before latestDialog() is
        // called again.
        idle()

        // The restart dialog: close the app now.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The override holds the picked value, and closing the app kills the current process.
        assertEquals("fr_FR", LocaleOverride.currentLocaleOverride)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // The alarm's PendingIntent is the restart: it must open LaunchActivity once the process
        // has been killed.
        val restart = shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent
        assertEquals(LaunchActivity::class.java.name, restart.component?.className)
    }
}
