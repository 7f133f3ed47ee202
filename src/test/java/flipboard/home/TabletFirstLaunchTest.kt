/*
 * Runs a new user's first launch on a tablet; the sw720dp-land qualifier makes resources resolve
 * as a large landscape screen. pickTopics() starts from the launcher intent, checks that the topic
 * picker comes next, and clicks the first three visible topic tags. The success test taps
 * Continue, then checks that the user's sections, the server's follows and the tablet table of
 * contents all hold the chosen and default topics. The two failure tests do the same picking and
 * then remove the network or empty the server's items. They expect an error dialog, no finish, and
 * first launch still pending.
 */
package flipboard.home

import android.app.Dialog
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser.idleUntil
import dialogs.ErrorDialogBuilder
import dialogs.ProgressDialog
import flipboard.activities.FirstLaunchCategoryPickerActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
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
 * A new user on a tablet: the first launch (the tablet's topic picker, then Continue) builds the
 * user's sections from the chosen topics and the first-launch configuration's defaults (the app's
 * firstLaunchSections.json), fetches them, and opens the tablet table of contents showing them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw720dp-land")
class TabletFirstLaunchTest : DevServerTest() {

    /**
     * These three ids are the ones the test expects added besides the chosen topics. Their titles
     * are looked for in the table of contents.
     */
    private val defaults = listOf("flipboard/topic%2Fastronomy", "flipboard/topic%2Fcycling", "flipboard/topic%2Fchess")

    /**
     * TextView is matched before ViewGroup, so text is collected from every TextView subclass.
     * Views that are neither contribute nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun topicTags(picker: FirstLaunchCategoryPickerActivity): List<TopicTagView> {
        val list = picker.findViewById<RecyclerView>(R.id.topic_picker_list)
        // Lays out the picker list at 1280 by 4000 px so its rows attach before they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1280, 4000)
        return (0 until list.childCount).flatMap { row ->
            val rowView = list.getChildAt(row)
            // Only TopicRowView rows count, and only their visible tags, so hidden tags are never
            // picked or counted.
            if (rowView is board.TopicRowView) rowView.topicTagViews.filter { it.visibility == View.VISIBLE } else emptyList()
        }
    }

    /** The tablet's first screen from the launcher, with three topics chosen (returned), before Continue. */
    private fun pickTopics(): Pair<FirstLaunchCategoryPickerActivity, List<String>> {
        val app = RuntimeEnvironment.getApplication()
        // Uses the package's launcher intent, the same intent the home screen would send.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val next = shadowOf(launch).nextStartedActivity
        assertEquals(FirstLaunchCategoryPickerActivity::class.java.name, next.component?.className)
        val picker = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity::class.java, next).setup().get()
        // Waits until at least three tags are visible, because take(3) would otherwise return
        // fewer.
        idleUntil { topicTags(picker).size >= 3 }
        // Each tag is clicked and its view tag read as a TopicInfo; a view tag of another type
        // throws ClassCastException.
        val chosen = topicTags(picker).take(3).map { it.performClick(); (it.tag as TopicInfo).remoteid }
        return picker to chosen
    }

    private fun failureShown(): Boolean {
        val failed = RuntimeEnvironment.getApplication().getString(R.string.first_launch_failed_title)
        // Dialogs count only while showing and only if their text includes the failure title.
        return ShadowDialog.getShownDialogs().any { dialog: Dialog -> dialog.isShowing && failed in texts(dialog.window!!.decorView) }
    }

    @Test
    fun tabletFirstLaunchBuildsTheSectionsAndOpensTheTabletToc() {
        val (picker, chosen) = pickTopics()

        picker.findViewById<View>(R.id.topic_picker_continue_button).performClick()
        // The picker finishing marks the end of the build and the start of the next activity.
        idleUntil(20_000) { picker.isFinishing }

        val next = shadowOf(picker).nextStartedActivity
        assertEquals(TabletTocActivity::class.java.name, next.component?.className)
        // A successful build clears the first-launch flag.
        assertFalse(FlipboardManager.instance.isFirstLaunchPref)
        val user = FlipboardManager.instance.currentUser
        val expected = (chosen + defaults).toSet()
        // Non-expected sections are filtered out before comparing sets, which ignores order and
        // duplicates. For example, three chosen topics plus three defaults give six ids, or fewer
        // when a chosen topic is also a default.
        assertEquals(expected, user.sections.map { it.remoteId }.filter { it in expected }.toSet())
        // The server must record a follow for every expected id under the user's uid.
        assertTrue(DevServer.edit { it.follows[user.uid].orEmpty().containsAll(expected) })
        // The sections it fetched had items: no failure was shown.
        assertFalse(failureShown())

        val toc = Robolectric.buildActivity(TabletTocActivity::class.java, next).setup().get()
        val root = toc.findViewById<View>(android.R.id.content)
        val titles = listOf("Astronomy", "Cycling", "Chess")
        idleUntil { texts(root).containsAll(titles) }
        assertTrue(texts(root).containsAll(titles))
    }

    @Test
    fun offlineTabletFirstLaunchShowsTheFailureAndBuildsNothing() {
        val (picker, chosen) = pickTopics()
        // Clearing the active network makes the device report no connection before Continue is
        // tapped.
        shadowOf(picker.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        picker.findViewById<View>(R.id.topic_picker_continue_button).performClick()
        idleUntil { picker.supportFragmentManager.findFragmentByTag("error") != null }

        // The fragment tagged "error" must be an ErrorDialogBuilder.
        assertTrue(picker.supportFragmentManager.findFragmentByTag("error") is ErrorDialogBuilder)
        assertFalse(picker.isFinishing)
        assertTrue(FlipboardManager.instance.isFirstLaunchPref)
        // None of the chosen or default sections were added to the user.
        assertTrue(FlipboardManager.instance.currentUser.sections.none { it.remoteId in chosen + defaults })
    }

    @Test
    fun sectionsWithoutItemsShowTheFailureAndLeaveFirstLaunchUnfinished() {
        val (picker, _) = pickTopics()
        // Items are cleared after picking, so the topic list still loads but every fetched section
        // comes back empty.
        DevServer.edit { state -> state.items.clear() }

        picker.findViewById<View>(R.id.topic_picker_continue_button).performClick()
        idleUntil(20_000) { failureShown() }

        assertTrue(failureShown())
        // The "Building your Flipboard" spinner is gone, so the user can try again.
        assertTrue(ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().none { it.isShowing })
        assertFalse(picker.isFinishing)
        assertTrue(FlipboardManager.instance.isFirstLaunchPref)
    }
}
