/*
 * Tests actions on the gardening topic's feed against the DevServer. row() lays out the window and
 * returns the attached row with a given title, or null. The tests wait for the herbs row as the
 * sign that the feed has loaded. The first test follows without signing in and checks both the
 * server's follows and the local user's sections. The second checks that the action bar icons are
 * visible and drawn distinctly. The third opens a row's menu, checks for Hide and Show less, then
 * hides the row. GraphicsMode NATIVE gives real rendering, which the Drawing check needs.
 */
package flipboard.gui.section

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import devserver.ReturningUser.idleUntil
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import testing.Drawing

/**
 * The actions of a section's feed, against the stand-in server: following the section from the
 * feed's action bar, whose icons show on it; a row's More menu, whose Hide takes the row's place.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SectionFeedActionsTest : DevServerTest() {

    /**
     * This section id is used for the intent, for the server's follows, and for the user's section
     * lookup.
     */
    private val gardening = "flipboard/topic%2Fgardening"

    private fun open(): SectionActivity {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), gardening, "test")
        return Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
    }

    private fun row(activity: SectionActivity, title: String): View? {
        val root = activity.window.decorView
        // Measures and lays out at 1080 by 4000 px so rows attach. The method returns null if the
        // row is not yet loaded or has been removed.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 4000)
        val list = activity.findViewById<RecyclerView>(R.id.activepage_wrapper_recyclerview_id)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.package_item_generic_title)?.text == title }
    }

    @Test
    fun followingTheSectionFromItsActionBar() {
        val activity = open()
        idleUntil { row(activity, "Five herbs that grow on a windowsill") != null }

        // findViewById returns the first view with this id in the tree, here the action bar's
        // follow button.
        activity.findViewById<View>(R.id.follow_button_internal).performClick()
        // Accepts the section in any entry of the server's follows map, without checking which key
        // holds it.
        idleUntil { DevServer.edit { state -> state.follows.values.any { gardening in it } } }

        assertTrue(DevServer.edit { state -> state.follows.values.any { gardening in it } })
        // The follow must also reach the signed-in user's local list of sections.
        assertTrue(FlipboardManager.instance.currentUser.findSection(gardening) != null)
    }

    @Test
    fun theActionBarsIconsShowOnIt() {
        ReturningUser.signIn()
        val activity = open()
        idleUntil { row(activity, "Five herbs that grow on a windowsill") != null }

        val icons = listOf(R.id.package_action_bar_back_button, R.id.package_action_bar_personalize_button, R.id.package_action_bar_flip_compose_button)
            .map { activity.findViewById<View>(it) }
        assertTrue(icons.all { it.visibility == View.VISIBLE })
        // The resource entry name is the failure message, so a failing assertion names the icon
        // that did not stand out.
        icons.forEach { assertTrue(activity.resources.getResourceEntryName(it.id), Drawing.showsOnItsBackground(it)) }
    }

    @Test
    fun aRowsMoreMenuOffersHideAndShowLess() {
        ReturningUser.signIn()
        val activity = open()
        idleUntil { row(activity, "Five herbs that grow on a windowsill") != null }

        row(activity, "Five herbs that grow on a windowsill")!!.findViewById<View>(R.id.package_item_action_bar_overflow).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Collects the text of every TextView under v, depth-first in child order.
        fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else listOfNotNull((v as? TextView)?.text?.toString())
        val entries = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        // Uses the full list of entries as the message, so a failure shows what the sheet actually
        // offered.
        assertTrue(entries.toString(), entries.containsAll(listOf(activity.getString(R.string.hide_item), activity.getString(R.string.show_less_like_this))))

        // Hidden: the row gives way to its hidden message, and the feedback shows.
        testing.FlipPages.tapInSheet(activity.getString(R.string.hide_item))
        // Once the row is gone, the hidden message and the feedback text are searched across the
        // whole window.
        idleUntil { row(activity, "Five herbs that grow on a windowsill") == null }
        assertTrue(texts(activity.window.decorView).containsAll(listOf(activity.getString(R.string.story_hidden_label_title), activity.getString(R.string.thank_you_feedback))))
    }
}
