/*
 * Opens home as a returning user and checks the Following tab: its section tiles, its filter
 * sheet, its search box and a tile's click. A second test checks the Labs preference that adds a
 * custom feeds tab. The grid is measured and laid out at a fixed size before its children are
 * read, because the RecyclerView creates rows only on layout. Each count is polled with
 * ReturningUser.idleUntil because the list updates asynchronously.
 */
package app.toc

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.service.PrefsStore
import intents.IntentExtras
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Home's Following tab lists the sections the returning user follows on the server; its filter
 * and its search narrow the list; a tap on a tile opens that section. Its custom feeds tab shows
 * only while Labs lists custom feeds in the TOC (custom feeds on, the TOC switch left on).
 */
@RunWith(RobolectricTestRunner::class)
class TocViewTest : DevServerTest() {

    /**
     * Counts only views currently laid out. A 4000-pixel height lets the few expected tiles fit at
     * once, and filterIsInstance drops children that are not tiles.
     */
    private fun tiles(list: RecyclerView): List<TocGridTile> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<TocGridTile>()
    }

    /**
     * Collects every TextView depth-first, parent before children; the same out list is filled
     * through the recursion and returned to the top caller.
     */
    private fun texts(view: View, out: MutableList<TextView> = mutableListOf()): List<TextView> {
        if (view is TextView) out += view
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    private fun TocGridTile.title() = findViewById<TextView>(R.id.toc_grid_tile_title).text.toString()

    @Test
    fun followingListsTheFollowedSectionsAndOpensOne() {
        val home = ReturningUser.openHome().get()
        // The tab at child index 1 of the bottom navigation is the one tapped; the test depends on
        // that order.
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(1).performClick()
        // Custom feeds are off (Labs' default): no custom feeds tab.
        assertNull(home.findViewById<View>(R.id.toc_title_custom_feeds))
        val list = home.findViewById<RecyclerView>(R.id.toc_recyclerview)
        // Two tiles: the sections the server has this user follow.
        ReturningUser.idleUntil { tiles(list).size == 2 }
        assertEquals(setOf("Gardening", "Birdwatching"), tiles(list).map { it.title() }.toSet())

        // The filter: only magazines (none followed), then all again.
        fun chooseFilter(label: String) {
            home.findViewById<View>(R.id.toc_filter_button).performClick()
            val sheet = ShadowDialog.getLatestDialog().window!!.decorView
            // AT_MOST lets the sheet take its content height, up to 1920.
            sheet.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
            sheet.layout(0, 0, 1080, 1920)
            // The matching label may not be clickable itself, so the loop climbs parents until one
            // is. first throws if no text equals the label.
            var row: View? = texts(sheet).first { it.text.toString() == label }
            while (row != null && !row.isClickable) row = row.parent as? View
            row!!.performClick()
        }
        chooseFilter(home.getString(R.string.sort_toc_tiles_by_just_magazines))
        // The magazines filter leaves no tiles, since none of the followed sections is a magazine.
        ReturningUser.idleUntil { tiles(list).isEmpty() }
        assertEquals(emptyList<String>(), tiles(list).map { it.title() })
        chooseFilter(home.getString(R.string.all_tiles))
        // Back to all tiles, both sections return.
        ReturningUser.idleUntil { tiles(list).size == 2 }
        assertEquals(2, tiles(list).size)

        // Typing narrows the grid, leaving one of the two tiles.
        home.findViewById<EditText>(R.id.toc_search_bar).setText("bird")
        ReturningUser.idleUntil { tiles(list).size == 1 }
        assertEquals(listOf("Birdwatching"), tiles(list).map { it.title() })

        tiles(list).single().performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component?.className)
        // The slash inside the section id is percent-encoded as %2F after the flipboard/ prefix.
        assertEquals("flipboard/topic%2Fbirdwatching", opened.getStringExtra(IntentExtras.EXTRA_SECTION_ID))
    }

    @Test
    fun customFeedsSwitchedOnInLabsGiveFollowingItsCustomFeedsTab() {
        // commit writes synchronously, so the flag is stored before home is built.
        PrefsStore.settingsPreferences().edit().putBoolean("pref_key_enable_custom_feeds_features", true).commit()
        val home = ReturningUser.openHome().get()
        assertNotNull(home.findViewById<View>(R.id.toc_title_custom_feeds))
    }
}
