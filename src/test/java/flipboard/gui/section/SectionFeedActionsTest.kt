package flipboard.gui.section

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import devserver.DevServer
import devserver.DevServerTest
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

/**
 * The actions of a section's feed, against the stand-in server: following the section from the
 * feed's action bar.
 */
@RunWith(RobolectricTestRunner::class)
class SectionFeedActionsTest : DevServerTest() {

    private val gardening = "flipboard/topic%2Fgardening"

    private fun open(): SectionActivity {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), gardening, "test")
        return Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
    }

    private fun row(activity: SectionActivity, title: String): View? {
        val root = activity.window.decorView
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

        activity.findViewById<View>(R.id.follow_button_internal).performClick()
        idleUntil { DevServer.edit { state -> state.follows.values.any { gardening in it } } }

        assertTrue(DevServer.edit { state -> state.follows.values.any { gardening in it } })
        assertTrue(FlipboardManager.instance.currentUser.findSection(gardening) != null)
    }
}
