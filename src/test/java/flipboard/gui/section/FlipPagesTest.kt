/*
 * Checks that a topic in page mode spreads its feed over FlipView pages, and that drags turn
 * forward and back. flipMode seeds eight posts with the cycling sectionID. The test first waits
 * until the adapter has at least two pages and the shown page has titles. It then drags up and
 * down, checking currentItem and the titles on each page through titles.
 */
package flipboard.gui.section

import com.google.gson.JsonObject
import devserver.DevServer
import devserver.DevServerTest
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.flip.FlipView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import settings.NglSettings
import testing.FlipPages.all
import testing.FlipPages.drag
import testing.FlipPages.layOut
import testing.FlipPages.waitFor

/**
 * A section read as flipped pages (the display mode setting set to pages): a topic with subsection
 * tabs opens its first subsection as pages laid out from the page templates, and a flip up turns
 * to the next page, a flip down back.
 */
@RunWith(RobolectricTestRunner::class)
class FlipPagesTest : DevServerTest() {

    private val cycling = "flipboard/topic%2Fcycling"

    @Before
    fun flipMode() {
        NglSettings.isNglEnabled = false
        DevServer.edit { state ->
            for (n in 1..8) {
                // Each n gives a distinct id, title and link, and a dateCreated one higher than
                // that of n-1.
                state.items["ride-$n"] = JsonObject().apply {
                    addProperty("id", "ride-$n")
                    addProperty("type", "post")
                    addProperty("service", "flipboard")
                    addProperty("sectionID", cycling)
                    addProperty("title", "Ride number $n")
                    addProperty("text", "Notes from ride $n.")
                    addProperty("sourceURL", "https://wheels.example/ride-$n")
                    addProperty("sourceDomain", "wheels.example")
                    addProperty("authorDisplayName", "Ruth Calder")
                    addProperty("dateCreated", 1765560000L + n)
                }
            }
        }
    }

    /**
     * Lays out first, so a FlipView attached since the last pass is found; gives null while there
     * is none.
     */
    private fun flipView(activity: SectionActivity): FlipView? {
        layOut(activity)
        return all(activity.window.decorView, FlipView::class.java).firstOrNull()
    }

    /** The titles on the page shown. */
    private fun titles(flip: FlipView): List<String> {
        // FlipView can hold several page views as children; the shown one is the SectionPageView
        // whose adapter position equals currentItem, and when none matches the empty list makes
        // waitFor retry.
        val page = (0 until flip.childCount).map { flip.getChildAt(it) }
            .filterIsInstance<SectionPageView>().firstOrNull { flip.adapter!!.getItemPosition(it) == flip.currentItem } ?: return emptyList()
        return page.items.mapNotNull { it.title }
    }

    @Test
    fun aPagedSectionLaysItsItemsOnPagesAndFlips() {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), cycling, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        // Two pages are needed so that the forward flip has a page to land on.
        waitFor { (all(activity.window.decorView, FlipView::class.java).firstOrNull()?.adapter?.count ?: 0) >= 2 }
        val flip = flipView(activity)!!
        waitFor { titles(flip).isNotEmpty() }

        val first = titles(flip)
        assertEquals(0, flip.currentItem)
        assertTrue(first.toString(), first.isNotEmpty())

        // The finger moves from y 1500 up to 300, which turns to page 1; the drag at 328 reverses
        // it back to page 0.
        drag(flip, 1500f, 300f)
        layOut(activity)
        assertEquals(1, flip.currentItem)
        val second = titles(flip)
        // No title on page 1 may repeat one from page 0.
        assertTrue(second.toString(), second.isNotEmpty() && second.none { it in first })

        drag(flip, 300f, 1500f)
        layOut(activity)
        assertEquals(0, flip.currentItem)
        // Going back must give page 0's titles again, in the same order.
        assertEquals(first, titles(flip))
    }
}
