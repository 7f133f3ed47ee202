package flipboard.home

import ads.FirstLaunchHelper2
import android.app.Dialog
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import devserver.DevServer
import dialogs.ErrorDialogBuilder
import devserver.DevServerTest
import devserver.ReturningUser.idleUntil
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * A new user on a tablet: the first launch builds the user's sections from the first-launch
 * configuration (the app's firstLaunchSections.json), fetches them, and opens the tablet table of
 * contents showing them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw720dp-land")
class TabletFirstLaunchTest : DevServerTest() {

    private val defaults = listOf("flipboard/topic%2Fastronomy", "flipboard/topic%2Fcycling", "flipboard/topic%2Fchess")

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun tabletFirstLaunchBuildsTheSectionsAndOpensTheTabletToc() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val cover = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        assertTrue(FlipboardManager.instance.isTablet)

        FirstLaunchHelper2.startFirstLaunch(cover)
        idleUntil(20_000) { cover.isFinishing }

        val next = shadowOf(cover).nextStartedActivity
        assertEquals(TabletTocActivity::class.java.name, next.component?.className)
        assertFalse(FlipboardManager.instance.isFirstLaunchPref)
        val user = FlipboardManager.instance.currentUser
        assertEquals(defaults, user.sections.map { it.remoteId }.filter { it in defaults })
        assertTrue(DevServer.edit { it.follows[user.uid].orEmpty().containsAll(defaults) })
        // Every section it fetched had items: no failure was shown.
        val failed = app.getString(R.string.first_launch_failed_title)
        assertFalse(ShadowDialog.getShownDialogs().any { dialog: Dialog -> failed in texts(dialog.window!!.decorView) })

        val toc = Robolectric.buildActivity(TabletTocActivity::class.java, next).setup().get()
        val root = toc.findViewById<View>(android.R.id.content)
        idleUntil { texts(root).containsAll(listOf("Astronomy", "Cycling", "Chess")) }
        assertTrue(texts(root).containsAll(listOf("Astronomy", "Cycling", "Chess")))
    }

    @Test
    fun offlineTabletFirstLaunchShowsTheFailureAndBuildsNothing() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val cover = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(null)

        FirstLaunchHelper2.startFirstLaunch(cover)
        idleUntil { cover.supportFragmentManager.findFragmentByTag("error") != null }

        assertTrue(cover.supportFragmentManager.findFragmentByTag("error") is ErrorDialogBuilder)
        assertFalse(cover.isFinishing)
        assertTrue(FlipboardManager.instance.isFirstLaunchPref)
        assertTrue(FlipboardManager.instance.currentUser.sections.none { it.remoteId in defaults })
    }

    @Test
    fun sectionsWithoutItemsShowTheFailureAndLeaveFirstLaunchUnfinished() {
        DevServer.edit { state -> state.items.values.removeIf { it.get("sectionID")?.asString in defaults } }
        val app = RuntimeEnvironment.getApplication()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val cover = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        val failed = app.getString(R.string.first_launch_failed_title)
        fun failureShown() = ShadowDialog.getShownDialogs().any { dialog: Dialog -> dialog.isShowing && failed in texts(dialog.window!!.decorView) }

        FirstLaunchHelper2.startFirstLaunch(cover)
        idleUntil(20_000) { failureShown() }

        assertTrue(failureShown())
        assertFalse(cover.isFinishing)
        assertTrue(FlipboardManager.instance.isFirstLaunchPref)
    }
}
