/*
 * Checks Explore on the home screen, opened through the launcher the app uses for a content-guide
 * group. The first test delivers the launcher's intent to the running home activity, then checks
 * the tabs, the preselected page and the section labels, and that a tap opens the section. The
 * second test advances the main looper frame by frame during a tab switch. This lets the TV page's
 * content arrive while the pager is still scrolling, and the test then checks that its list still
 * lays out rows.
 */
package search

import ads.ExploreLauncher
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import intents.IntentExtras
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Waits.waitFor
import java.time.Duration

/**
 * Explore (home's third tab), opened the way the app opens it for a content-guide group, lists the
 * server's content-guide groups as tabs with their sections; a tap on a section opens it.
 */
@RunWith(RobolectricTestRunner::class)
class ExploreTest : DevServerTest() {

    /**
     * Collects TextViews depth-first in view order. A view that is not VISIBLE is skipped along
     * with all its children, so text inside hidden subtrees is never returned.
     */
    private fun texts(view: View, out: MutableList<TextView> = mutableListOf()): List<TextView> {
        if (view.visibility != View.VISIBLE) return out
        if (view is TextView) out += view
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    @Test
    fun exploreListsTheContentGuideAndOpensASection() {
        val controller = ReturningUser.openHome()
        val home = controller.get()
        ExploreLauncher.openExplore(home, "outdoors", "test")
        val next = shadowOf(home).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, next.component?.className)
        // The launcher only starts an intent for HomeCarouselActivity, so the test hands that
        // intent to the already running home activity as a new intent.
        controller.newIntent(next)
        // Child 2 of the bottom navigation's flipper, the third, is Explore.
        assertEquals(2, home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).displayedChild)

        val tabs = home.findViewById<TabLayout>(R.id.search_presenter_tabs)
        val pager = home.findViewById<ViewPager2>(R.id.search_presenter_pager)
        // The "outdoors" group from the launcher call should preselect the second tab, "Outdoors",
        // at pager index 1.
        ReturningUser.idleUntil { tabs.tabCount == 4 && pager.currentItem == 1 }
        assertEquals(listOf("Hobbies", "Outdoors", "TV", "Premium"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(1, pager.currentItem)

        val root = home.window.decorView
        // The decor view is measured and laid out at 1080 by 1920 on each call so that the pager's
        // page creates its section views before they are searched.
        fun cycling(): TextView? {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            return texts(pager).firstOrNull { it.text.toString() == "Cycling" }
        }
        ReturningUser.idleUntil { cycling() != null }
        // Cycling must be listed before Birdwatching; other labels are filtered out.
        assertEquals(listOf("Cycling", "Birdwatching"), texts(pager).map { it.text.toString() }.filter { it == "Cycling" || it == "Birdwatching" })
        cycling()!!.performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component?.className)
        // The section id is percent-encoded, with "%2F" standing for the slash in "topic/cycling".
        assertEquals("flipboard/topic%2Fcycling", opened.getStringExtra(IntentExtras.EXTRA_SECTION_ID))
    }

    @Test
    fun theTvTabLaysOutItsHomeWhenItsContentArrivesDuringTheTabsScroll() {
        val controller = ReturningUser.openHome()
        val home = controller.get()
        // "hobbies" preselects the first tab, so the later tap on index 2 makes the pager scroll
        // across two pages.
        ExploreLauncher.openExplore(home, "hobbies", "test")
        controller.newIntent(shadowOf(home).nextStartedActivity)
        val tabs = home.findViewById<TabLayout>(R.id.search_presenter_tabs)
        ReturningUser.idleUntil { tabs.tabCount == 4 }
        val looper = shadowOf(Looper.getMainLooper())
        // One simulated second lets the tabs and pager finish settling before the tap.
        looper.idleFor(Duration.ofSeconds(1))

        // A tap on the TV tab, two pages on: the frames run until the TV home is in the pager, then
        // its content comes from the server while the pager is still on its way.
        tabs.getTabAt(2)!!.view.performClick()
        fun list() = home.findViewById<RecyclerView?>(R.id.flipboard_tv_home_recyclerview)
        // The looper is advanced one 16 ms frame at a time, so the tab switch stops as soon as the
        // TV home's list exists and its scroll is still unfinished.
        while (list() == null) looper.idleFor(Duration.ofMillis(16))
        // Two more frames run before the server content is awaited, so the content lands while the
        // scroll is still moving.
        looper.idleFor(Duration.ofMillis(32))
        // Waits until the server's content has filled the adapter with at least one item.
        waitFor { list()!!.adapter!!.itemCount > 0 }
        // One more simulated second lets the scroll finish.
        looper.idleFor(Duration.ofSeconds(1))
        // The list must have laid out child rows, not just hold items in its adapter.
        assertTrue(list()!!.childCount > 0)
    }
}
