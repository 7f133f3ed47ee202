/*
 * Checks that reordering home's favourites by dragging in the edit sheet is stored on the server
 * and reaches home's carousel. The drag is a hand-made run of MotionEvents sent to the sheet's
 * RecyclerView. After each event, sheetList measures and lays out the dialog again, so the list's
 * rows sit at their current positions before the next event. Once the finger lifts, the test waits
 * first for the new follow order on DevServer, then for FlipNetwork's pages and the title bar to
 * match it.
 */
package flipboard.gui.board

import ads.reporting.FavoritesReorderItemView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.core.R
import flipboard.io.FlipNetwork
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Home's edit button opens the sheet of home's sections; dragging a section by its handle above
 * another stores the new order on the server, and home's carousel shows it.
 */
@RunWith(RobolectricTestRunner::class)
class FavoritesReorderTest : DevServerTest() {

    /**
     * Collects this view and every descendant in pre-order. The one out list is passed down the
     * recursion, so each level appends to it rather than building a list of its own.
     */
    private fun View.all(out: MutableList<View> = mutableListOf()): List<View> {
        out += this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).all(out)
        return out
    }

    /**
     * Titles are uppercased, so comparisons do not depend on how the title bar cases its labels.
     */
    private fun homeTitles(home: HomeCarouselActivity): List<String> =
        home.findViewById<SlidingTitleLayout>(R.id.home_carousel_title_bar).all()
            .filterIsInstance<TextView>().map { it.text.toString().uppercase() }

    /** The sheet's list, laid out as the sheet shows it. */
    private fun sheetList(): RecyclerView? {
        // Returns null until a dialog exists, which lets idleUntil poll before the sheet opens.
        // AT_MOST lets the dialog take its own height, up to 1920.
        val root = ShadowDialog.getLatestDialog()?.window?.decorView ?: return null
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, 1080, root.measuredHeight)
        return root.findViewById(R.id.favorites_reorder_recycler_view)
    }

    /**
     * Keeps only the list's attached rows of the reorder item type, in child order.
     */
    private fun rows(list: RecyclerView): List<FavoritesReorderItemView> =
        (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<FavoritesReorderItemView>()

    private fun FavoritesReorderItemView.title() = titleTextView.text.toString()

    @Test
    fun draggingASectionInTheSheetStoresTheNewOrderAndHomeShowsIt() {
        val home = ReturningUser.openHome().get()
        ReturningUser.idleUntil { homeTitles(home).containsAll(listOf("GARDENING", "BIRDWATCHING")) }

        home.findViewById<View>(R.id.home_carousel_edit_home_button).performClick()
        ReturningUser.idleUntil { sheetList()?.let { rows(it).map { row -> row.title() } }.orEmpty().containsAll(listOf("Gardening", "Birdwatching")) }
        val list = sheetList()!!
        val gardening = rows(list).first { it.title() == "Gardening" }
        val birdwatching = rows(list).first { it.title() == "Birdwatching" }
        // The drag starts on this handle, so it must be visible.
        assertEquals(View.VISIBLE, birdwatching.reorderHandleView.visibility)

        // A finger on Birdwatching's handle, moved up past Gardening, then lifted.
        val handle = birdwatching.reorderHandleView
        // The centre of the handle in the list's coordinates: the row's offset plus the handle's
        // offset within the row.
        val x = birdwatching.left + handle.left + handle.width / 2f
        val y = birdwatching.top + handle.top + handle.height / 2f
        // The distance from Birdwatching's top to Gardening's top, plus 10 px, so the finger ends
        // just above Gardening. For example, rows at tops 200 and 400 give 210.
        val rise = birdwatching.top - gardening.top + 10f
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, t: Long, atY: Float) {
            val event = MotionEvent.obtain(start, start + t, action, x, atY, 0)
            list.dispatchTouchEvent(event)
            event.recycle()
            // Lays the list out again so rows moved by the last event are in place before the next
            // one.
            sheetList()
        }
        send(MotionEvent.ACTION_DOWN, 0, y)
        // Five moves 20 ms apart, each a fifth of rise further up; step 5 reaches y - rise.
        for (step in 1..5) send(MotionEvent.ACTION_MOVE, step * 20L, y - rise * step / 5)
        send(MotionEvent.ACTION_UP, 120, y - rise)
        // Lets the list settle and the resulting save run before polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val stored = listOf("flipboard/topic%2Fbirdwatching", "flipboard/topic%2Fgardening")
        // The follows list under "1001" stores remote ids in home's order, so Birdwatching now
        // comes first.
        ReturningUser.idleUntil { DevServer.edit { it.follows.getValue("1001").toList() } == stored }
        assertEquals(stored, DevServer.edit { it.follows.getValue("1001").toList() })
        // The "in 0 until" check fails if BIRDWATCHING is missing (index -1) or comes at or after
        // GARDENING.
        ReturningUser.idleUntil { FlipNetwork.currentModelPages() == stored && homeTitles(home).indexOf("BIRDWATCHING") in 0 until homeTitles(home).indexOf("GARDENING") }
        val titles = homeTitles(home)
        assertEquals(titles.toString(), true, titles.indexOf("BIRDWATCHING") in 0 until titles.indexOf("GARDENING"))
    }
}
