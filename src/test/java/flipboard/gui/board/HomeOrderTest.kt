/*
 * Checks that moving a followed section to the top through its tile's menu on the Following tab is
 * stored and shown. The test opens the tab and finds tiles with tiles(), which lays the list out
 * 4000 px tall so every tile is bound. It picks the menu entry by comparing each MenuItem title
 * with the "move to top" string resource. It then waits three times, in order: for the server's
 * follows, for home's title bar, and for the Following tiles.
 */
package flipboard.gui.board

import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.toc.TocGridTile
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Home's sections keep the order the user gives them: moving a followed section to the top (its
 * tile's menu on the Following tab) stores the new order on the server, and home's carousel shows
 * it.
 */
@RunWith(RobolectricTestRunner::class)
class HomeOrderTest : DevServerTest() {

    /**
     * Collects this view and all its descendants in pre-order into one shared list.
     */
    private fun View.all(out: MutableList<View> = mutableListOf()): List<View> {
        out += this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).all(out)
        return out
    }

    /**
     * Each call measures and lays out the list first, so the tiles reflect current data.
     */
    private fun tiles(list: RecyclerView): List<TocGridTile> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.all().filterIsInstance<TocGridTile>()
    }

    private fun TocGridTile.title() = findViewById<TextView>(R.id.toc_grid_tile_title).text.toString()

    private fun homeTitles(home: HomeCarouselActivity): List<String> =
        home.findViewById<SlidingTitleLayout>(R.id.home_carousel_title_bar).all()
            .filterIsInstance<TextView>().map { it.text.toString().uppercase() }

    @Test
    fun movingASectionToTheTopIsStoredAndShownOnHome() {
        val home = ReturningUser.openHome().get()
        // Child 1 of the bottom nav is the Following tab.
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(1).performClick()
        val list = home.findViewById<RecyclerView>(R.id.toc_recyclerview)
        ReturningUser.idleUntil { tiles(list).size == 2 }
        assertEquals(listOf("Gardening", "Birdwatching"), tiles(list).map { it.title() })

        tiles(list).first { it.title() == "Birdwatching" }.findViewById<View>(R.id.toc_grid_tile_options).performClick()
        // The tile's options open a PopupWindow; Robolectric's application shadow keeps the latest
        // one.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val menu = popup.contentView.all().filterIsInstance<ListView>().first()
        val moveToTop = home.getString(R.string.action_sheet_move_to_top)
        // first() throws if no entry has the move-to-top title.
        val position = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).title.toString() == moveToTop }
        // getView builds a row to pass as the clicked view, as a real tap on that entry would.
        menu.performItemClick(menu.adapter.getView(position, null, menu), position, menu.adapter.getItemId(position))

        val stored = listOf("flipboard/topic%2Fbirdwatching", "flipboard/topic%2Fgardening")
        ReturningUser.idleUntil { DevServer.edit { it.follows.getValue("1001").toList() } == stored }
        assertEquals(stored, DevServer.edit { it.follows.getValue("1001").toList() })
        // The "in 0 until" check also fails when BIRDWATCHING is missing, since indexOf then gives
        // -1.
        ReturningUser.idleUntil { homeTitles(home).indexOf("BIRDWATCHING") in 0 until homeTitles(home).indexOf("GARDENING") }
        val titles = homeTitles(home)
        assertEquals(titles.toString(), true, titles.indexOf("BIRDWATCHING") in 0 until titles.indexOf("GARDENING"))
        // The Following tab's tiles also follow the new order.
        ReturningUser.idleUntil { tiles(list).map { it.title() } == listOf("Birdwatching", "Gardening") }
        assertEquals(listOf("Birdwatching", "Gardening"), tiles(list).map { it.title() })
    }
}
