/*
 * The test fills the user's follows on the server to the limit, then drives the screens by hand:
 * it walks view trees, measures and lays out dialogs and the Following list at fixed sizes so
 * their rows exist, and clicks through the tile's popup menu, the favourites-full alert, the home
 * sheet and its removal confirmation. Every step that waits on the app is polled with
 * ReturningUser.idleUntil. The server's follow list, read and changed only inside DevServer.edit,
 * is then compared with FlipNetwork's model pages, which must match in order.
 */
package ads.reporting

import android.app.Dialog
import android.os.Looper
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.FlipboardManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.core.R
import flipboard.io.FlipNetwork
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Home holds at most its limit of sections: adding one more (a Following tile's "Add to Home") shows
 * the favourites-full alert; its "Edit Home" opens the sheet of home's sections, and removing one
 * there makes room, so the section asked for is added at the end, on the server and on home.
 */
@RunWith(RobolectricTestRunner::class)
class FavoritesFullTest : DevServerTest() {

    /**
     * Collects the view and all its descendants depth first, parents before children, into the one
     * list that is passed down the recursion; each top-level call starts with a fresh list.
     */
    private fun views(view: View, out: MutableList<View> = mutableListOf()): List<View> {
        out += view
        if (view is ViewGroup) for (i in 0 until view.childCount) views(view.getChildAt(i), out)
        return out
    }

    /**
     * ShadowDialog keeps every dialog ever shown, so this keeps only those still on screen,
     * leaving dismissed alerts out of the searches.
     */
    private fun shown(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /**
     * Each shown dialog's decor view is measured at 1080 wide and at most 1920 tall, then laid
     * out, so lists inside it create their row views before the tree is searched; the first
     * TextView whose text equals the whole string wins, or null.
     */
    private fun findText(text: String): TextView? = shown().flatMap { d ->
        d.window!!.decorView.let { root ->
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
            root.layout(0, 0, 1080, 1920)
            views(root)
        }
    }.filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    /**
     * Laying the list out 20000 tall makes the RecyclerView bind far more tiles than one screen
     * would, so the Cycling tile exists as a child wherever it falls; the tile is matched by its
     * title view.
     */
    private fun cyclingTile(list: RecyclerView): View? {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.toc_grid_tile_title)?.text?.toString() == "Cycling" }
    }

    @Test
    fun addingPastTheLimitShowsTheAlertAndRemovingOneMakesRoom() {
        // Adds 28 made-up topics to user 1001's follows, which brings home to the 30 favourites
        // awaited below, the same count the home sheet later shows as "30 of 30".
        DevServer.edit { state ->
            val follows = state.follows.getValue("1001")
            for (n in 1..28) {
                // The slash inside the id is percent-encoded as %2F, in the same form as the
                // Cycling id used later.
                val id = "flipboard/topic%2Fextra-$n"
                state.topics[id] = JsonObject().apply {
                    addProperty("remoteid", id)
                    addProperty("title", "Extra $n")
                    addProperty("feedType", "topic")
                }
                follows += id
            }
        }
        val home = ReturningUser.openHome().get()
        // Home must have loaded all 30 favourites before Cycling is followed, otherwise the add
        // would not hit the limit.
        ReturningUser.idleUntil { FlipNetwork.favoritesCount() == 30 }
        // Tessa follows Cycling while home is full: it is listed under Following, not on home.
        FlipboardManager.instance.currentUser.followSection(Section("flipboard/topic%2Fcycling", "topic", "Cycling"))

        // Following: the Cycling tile's menu, Add to Home.
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(1).performClick()
        // The Following tab is the second child of the bottom navigation.
        val list = home.findViewById<RecyclerView>(R.id.toc_recyclerview)
        ReturningUser.idleUntil { cyclingTile(list) != null }
        cyclingTile(list)!!.findViewById<View>(R.id.toc_grid_tile_options).performClick()
        // Runs the main looper so the tile's popup menu is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val app = RuntimeEnvironment.getApplication()
        val menu = views(shadowOf(app).latestPopupWindow.contentView).first { it is ListView } as ListView
        // Menu entries are matched by the adapter item's text against the Add to Home string
        // resource.
        val entry = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == app.getString(R.string.action_sheet_add_to_home) }
        menu.performItemClick(null, entry, menu.adapter.getItemId(entry))

        ReturningUser.idleUntil { findText(home.getString(R.string.favorites_full_alert_title)) != null }
        // The alert's message is formatted with the section's title.
        assertNotNull(findText(home.getString(R.string.favorites_full_alert_message_format, "Cycling")))

        findText(home.getString(R.string.favorites_full_edit_home_button_title))!!.performClick()
        ReturningUser.idleUntil { findText("Extra 1") != null && findText("30 of 30") != null }
        // Climbs the parents of the "Extra 1" text until it reaches the row view that owns the
        // remove button.
        val row = generateSequence(findText("Extra 1") as View?) { it.parent as? View }.first { it is FavoritesReorderItemView } as FavoritesReorderItemView
        row.removeButton.performClick()
        // The removal asks for confirmation in an AlertDialog; the most recently shown one is
        // taken.
        ReturningUser.idleUntil { shown().any { it is AlertDialog } }
        (shown().last { it is AlertDialog } as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The server's update arrives asynchronously, so the test polls until Cycling is the last
        // follow.
        ReturningUser.idleUntil { DevServer.edit { it.follows.getValue("1001").lastOrNull() } == "flipboard/topic%2Fcycling" }
        val follows = DevServer.edit { it.follows.getValue("1001").toList() }
        assertEquals("flipboard/topic%2Fcycling", follows.last())
        assertFalse(follows.contains("flipboard/topic%2Fextra-1"))
        // Still 30: Extra 1 went out and Cycling came in.
        assertEquals(30, follows.size)
        ReturningUser.idleUntil { FlipNetwork.currentModelPages().lastOrNull() == "flipboard/topic%2Fcycling" }
        // Home's pages must follow the server's list entry for entry, in the same order.
        assertEquals(follows, FlipNetwork.currentModelPages())
    }
}
