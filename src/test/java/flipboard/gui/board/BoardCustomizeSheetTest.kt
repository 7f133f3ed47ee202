package flipboard.gui.board

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser.idleUntil
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A topic's customise sheet offers the server's related topics; picking one and tapping Done builds
 * a board on the topic holding both (on the stand-in server).
 */
@RunWith(RobolectricTestRunner::class)
class BoardCustomizeSheetTest : DevServerTest() {

    private fun findText(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
        else -> null
    }

    private fun layOut(view: View) {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, 1080, 1920)
    }

    @Test
    fun pickingARelatedTopicBuildsABoardOnTheTopic() {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/topic%2Fgardening", "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        idleUntil { activity.section.items.isNotEmpty() }

        BoardCustomizePresenter.show(activity, activity.section, UsageEvent.MethodEventData.personalize, "test")
        val sheet = activity.findViewById<View>(R.id.topic_customize_picker).rootView
        idleUntil {
            layOut(sheet)
            findText(sheet, "#Astronomy") != null
        }

        findText(sheet, "#Astronomy")!!.performClick()
        activity.findViewById<View>(R.id.topic_customize_done).performClick()
        idleUntil { DevServer.edit { state -> state.boards.values.flatten().isNotEmpty() } }

        val board = DevServer.edit { state -> state.boards.values.flatten().single().deepCopy() }
        assertEquals("flipboard/topic%2Fgardening", board.getAsJsonObject("rootTopic").get("remoteid").asString)
        assertEquals(
            listOf("flipboard/topic%2Fgardening", "flipboard/topic%2Fastronomy"),
            board.getAsJsonArray("subsections").map { it.asJsonObject.get("remoteid").asString }
        )
        assertEquals(false, activity.bottomSheetLayout.isSheetShowing)

        // Opened again, the sheet shows the board's topic picked; taking it off removes it from the
        // board, and the board keeps its root topic.
        BoardCustomizePresenter.show(activity, activity.section, UsageEvent.MethodEventData.personalize, "test")
        val again = activity.findViewById<View>(R.id.topic_customize_picker).rootView
        idleUntil {
            layOut(again)
            findText(again, "#Astronomy")?.isSelected == true
        }
        findText(again, "#Astronomy")!!.performClick()
        activity.findViewById<View>(R.id.topic_customize_done).performClick()
        fun subsections() = DevServer.edit { state ->
            state.boards.values.flatten().single().getAsJsonArray("subsections").map { it.asJsonObject.get("remoteid").asString }
        }
        idleUntil { subsections().size == 1 }
        assertEquals(listOf("flipboard/topic%2Fgardening"), subsections())
    }
}
