/*
 * Drives a topic's customise sheet inside a SectionActivity through Robolectric and checks the
 * results on DevServer by reading its state inside DevServer.edit. Each test signs in, opens the
 * gardening topic, shows the sheet and then polls with idleUntil. On every poll it calls layOut on
 * the sheet's root view before findText, because the lists only hold child views to search after a
 * measure and layout pass. The first test adds a related topic to a new board and then takes it
 * off again. The second test seeds a board directly on the server and checks that the board tool
 * saves its exclusions and ranking and shows them again.
 */
package flipboard.gui.board

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ListView
import android.widget.Spinner
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import devserver.ReturningUser
import flipboard.service.AppPreferences
import model.BoardRanking
import org.robolectric.shadows.ShadowDialog
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser.idleUntil
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A topic's customise sheet offers the server's related topics; picking one and tapping Done builds
 * a board on the topic holding both (on the stand-in server), which joins the user's sections.
 */
@RunWith(RobolectricTestRunner::class)
class BoardCustomizeSheetTest : DevServerTest() {

    /**
     * The topic's remote id, used by the second test as both the section to open and the seeded
     * board's root topic; the first test spells the same string inline.
     */
    private val gardening = "flipboard/topic%2Fgardening"

    /**
     * Depth-first search in child order that returns the first TextView whose whole text equals
     * text. A partial match does not count. Returns null when nothing matches, including when root
     * is neither a TextView nor a ViewGroup.
     */
    private fun findText(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
        else -> null
    }

    /**
     * Forces an exact 1080x1920 measure and layout pass. Running it before each search gets views
     * added since the last pass measured and positioned, so list rows are bound and can be found
     * by text.
     */
    private fun layOut(view: View) {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, 1080, 1920)
    }

    @Test
    fun pickingARelatedTopicBuildsABoardOnTheTopic() {
        ReturningUser.signIn()
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/topic%2Fgardening", "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        // The sheet is shown only after the section's first items have arrived, so the feed has
        // loaded before the customise flow starts.
        idleUntil { activity.section.items.isNotEmpty() }

        // Shows the sheet through the presenter directly; the second test reaches it through the
        // personalise button instead.
        BoardCustomizePresenter.show(activity, activity.section, UsageEvent.MethodEventData.personalize, "test")
        // rootView of the picker reaches the whole sheet, including the Done button found later by
        // id.
        val sheet = activity.findViewById<View>(R.id.topic_customize_picker).rootView
        // Related topics arrive asynchronously, so each poll lays the sheet out again before
        // looking for the "#Astronomy" row.
        idleUntil {
            layOut(sheet)
            findText(sheet, "#Astronomy") != null
        }

        // Picking the topic and then tapping Done sends the change. The wait below needs two
        // things: a board stored on the server, which flatten collects across every user's list,
        // and the sheet closed.
        findText(sheet, "#Astronomy")!!.performClick()
        activity.findViewById<View>(R.id.topic_customize_done).performClick()
        idleUntil { DevServer.edit { state -> state.boards.values.flatten().isNotEmpty() } && !activity.bottomSheetLayout.isSheetShowing }

        // single() fails the test if more than one board exists. deepCopy takes the JSON out of
        // the edit block, so later server changes cannot alter what is asserted.
        val board = DevServer.edit { state -> state.boards.values.flatten().single().deepCopy() }
        assertEquals("flipboard/topic%2Fgardening", board.getAsJsonObject("rootTopic").get("remoteid").asString)
        // The subsections list the root topic first and the picked topic second, in that order.
        assertEquals(
            listOf("flipboard/topic%2Fgardening", "flipboard/topic%2Fastronomy"),
            board.getAsJsonArray("subsections").map { it.asJsonObject.get("remoteid").asString }
        )
        assertEquals(false, activity.bottomSheetLayout.isSheetShowing)
        // The board is one of the user's sections (Following lists it).
        val user = FlipboardManager.instance.currentUser
        // The user's sections update after the server stores the board, so this waits for that
        // separately. The board takes its title, "Gardening", from its root topic.
        idleUntil { user.findSection(board.get("remoteid").asString) != null }
        assertEquals("Gardening", user.findSection(board.get("remoteid").asString)?.title)

        // Opened again, the sheet shows the board's topic picked; taking it off removes it from the
        // board, and the board keeps its root topic.
        BoardCustomizePresenter.show(activity, activity.section, UsageEvent.MethodEventData.personalize, "test")
        // The view tree is looked up afresh after the sheet is shown again, rather than reusing
        // the first one.
        val again = activity.findViewById<View>(R.id.topic_customize_picker).rootView
        idleUntil {
            layOut(again)
            // isSelected on the topic's row means the sheet has loaded the board's current
            // subsections and marks Astronomy as already on the board.
            findText(again, "#Astronomy")?.isSelected == true
        }
        // Tapping a selected topic unselects it; Done then sends the board without it.
        findText(again, "#Astronomy")!!.performClick()
        activity.findViewById<View>(R.id.topic_customize_done).performClick()
        // Reads the board's subsection ids from the server on each call, so every poll sees fresh
        // state.
        fun subsections() = DevServer.edit { state ->
            state.boards.values.flatten().single().getAsJsonArray("subsections").map { it.asJsonObject.get("remoteid").asString }
        }
        // Waits until only the root topic is left; the assertion then checks that the one left is
        // gardening.
        idleUntil { subsections().size == 1 }
        assertEquals(listOf("flipboard/topic%2Fgardening"), subsections())
    }

    /**
     * The board tool (Maestra: shown while the app's preference "maestra_enabled" is on; nothing in
     * the app's own screens sets it) on a board made on a topic: the root topic left out and the
     * ranking changed are kept with the board on the server, and the tool shows them again.
     */
    @Test
    fun theBoardsExclusionsAndRankingAreSavedAndShownAgain() {
        ReturningUser.signIn()
        // Turns on the preference that makes the board tool appear on the customise sheet.
        AppPreferences.sharedPreferences().edit().putBoolean("maestra_enabled", true).apply()
        // Seeds a board under the "1001" key of boards, creating that list if absent. Its root
        // topic is gardening, its subsections are gardening and astronomy, and its ranking is
        // "personalized".
        DevServer.edit { state ->
            state.boards.getOrPut("1001") { mutableListOf() } += JsonObject().apply {
                addProperty("boardId", "board-garden")
                addProperty("remoteid", "flipboard/board%2Fboard-garden")
                addProperty("title", "Gardening")
                addProperty("feedType", "board")
                addProperty("version", 1)
                addProperty("ranking", "personalized")
                // sectionInfo is asserted non-null, and its result is deep-copied so the board's
                // JSON shares no objects with the server's section info.
                add("rootTopic", state.sectionInfo(gardening)!!.deepCopy())
                add("subsections", JsonArray().apply { listOf(gardening, "flipboard/topic%2Fastronomy").forEach { add(state.sectionInfo(it)!!.deepCopy()) } })
            }
        }
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), gardening, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()

        /** Opens the customise sheet from the feed's personalise button, then its board tool; returns the tool's dialog. */
        fun openTool(): View {
            // Each poll lays out the whole window, because isShown is true only once the button
            // and every ancestor are visible.
            idleUntil {
                layOut(activity.window.decorView)
                activity.findViewById<View>(R.id.package_action_bar_personalize_button)?.isShown == true
            }
            activity.findViewById<View>(R.id.package_action_bar_personalize_button).performClick()
            val sheet = activity.findViewById<View>(R.id.topic_customize_picker).rootView
            idleUntil {
                layOut(sheet)
                // Waits for Astronomy to show as selected, which means the sheet has loaded the
                // seeded board.
                findText(sheet, "#Astronomy")?.isSelected == true
            }
            activity.findViewById<View>(R.id.customize_maestra).performClick()
            // The board tool opens as a dialog, so the test waits for its exclusions list to
            // appear in the latest dialog.
            idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.board_exclusions_list) != null }
            // Lays out the dialog so the ListView has child rows for getChildAt and
            // performItemClick.
            return ShadowDialog.getLatestDialog().window!!.decorView.also { layOut(it) }
        }

        var tool = openTool()
        var list = tool.findViewById<ListView>(R.id.board_exclusions_list)
        // Row 0 is the root-topic exclusion; its label embeds the root topic's remote id, and it
        // starts unchecked.
        assertEquals("Exclude Root Topic $gardening", list.adapter.getItem(0))
        assertEquals(false, list.isItemChecked(0))
        list.performItemClick(list.getChildAt(0), 0, list.adapter.getItemId(0))
        // The spinner position comes from BoardRanking.age's ordinal, so this relies on the
        // spinner's entries following the enum's order.
        tool.findViewById<Spinner>(R.id.board_exclusions_ranking_spinner).setSelection(BoardRanking.age.ordinal)
        layOut(tool)
        // Draining the main looper lets the spinner's selection callbacks run before the primary
        // action saves.
        shadowOf(Looper.getMainLooper()).idle()
        tool.findViewById<View>(R.id.edu_sheet_action_primary).performClick()

        // Reads the seeded board back from the server on each call.
        fun board() = DevServer.edit { state -> state.boards["1001"]!!.single().deepCopy() }
        idleUntil { board().get("ranking").asString == "age" }
        assertEquals("age", board().get("ranking").asString)
        // After saving, excludedSubsections holds just the root topic.
        assertEquals(listOf(gardening), board().getAsJsonArray("excludedSubsections").map { it.asJsonObject.get("remoteid").asString })

        // Shown again: the root topic left out, ranked by age.
        activity.bottomSheetLayout.dismissSheet()
        // The sheet is dismissed and the looper drained so the sheet has closed before openTool
        // presses the personalise button again.
        shadowOf(Looper.getMainLooper()).idle()
        tool = openTool()
        list = tool.findViewById(R.id.board_exclusions_list)
        assertEquals(true, list.isItemChecked(0))
        // selectedItem is compared with the string "age", so the spinner's items are the ranking
        // names.
        assertEquals("age", tool.findViewById<Spinner>(R.id.board_exclusions_ranking_spinner).selectedItem)
    }
}
