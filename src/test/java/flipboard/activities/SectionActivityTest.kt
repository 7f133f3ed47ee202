/*
 * Opens SectionActivity on DevServer section ids and reads the feed by forcing a layout of the
 * whole window. The feed helper measures the decor view at a fixed size so that the RecyclerView
 * binds its rows. texts collects one TextView's text from each laid-out row that has it, rowIds
 * gathers the resource entry names in a view tree, and addItems seeds extra posts into the
 * gardening section. Loading is asynchronous, so every test waits with idleUntil for up to 30
 * seconds before asserting. The server-error test stops DevServer and starts it again in finally,
 * so later tests find it running.
 */
package flipboard.activities

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser.idleUntil
import flipboard.core.R
import intents.IntentExtras
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Opening a section shows its items from the content server (the stand-in server) in the vertical
 * feed (the topic space's SectionPageView and its SectionFeedAdapter): the next page at the end,
 * pull to refresh, tapping an item, a topic's subsection tabs, and what an empty section and a server error show.
 */
@RunWith(RobolectricTestRunner::class)
class SectionActivityTest : DevServerTest() {

    private fun open(remoteId: String): SectionActivity {
        // setup() on the built controller runs create, start and resume before the activity is
        // returned.
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), remoteId, "test")
        return Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
    }

    private fun feed(activity: SectionActivity): RecyclerView {
        val root = activity.window.decorView
        // The window is re-measured on each call, so items loaded since the last call get views;
        // the 6000 px height lets the small sections used here lay out every row.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 6000)
        return activity.findViewById(R.id.activepage_wrapper_recyclerview_id)
    }

    private fun texts(activity: SectionActivity, id: Int): List<String> {
        val list = feed(activity)
        // mapNotNull skips rows without the view, such as header or action rows, and the texts
        // keep the rows' on-screen order.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    /**
     * Recurses depth first and unions the entry names of every view that has an id, so a row
     * matches when the wanted id is nested anywhere inside it.
     */
    private fun rowIds(view: View): Set<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { rowIds(view.getChildAt(it)) }.toSet() + setOfNotNull(view.idName())
        else -> setOfNotNull(view.idName())
    }

    /**
     * An id of zero or less, such as View.NO_ID (-1), has no resource entry, and
     * getResourceEntryName would throw for it; null keeps such views out of the set.
     */
    private fun View.idName(): String? = if (id > 0) resources.getResourceEntryName(id) else null

    /**
     * Posts get the ids more-1 to more-count, and the title lambda receives the same n, so
     * addItems(2) { "T$it" } adds titles T1 and T2.
     */
    private fun addItems(count: Int, title: (Int) -> String) = DevServer.edit { state ->
        for (n in 1..count) {
            state.items["more-$n"] = JsonObject().apply {
                addProperty("id", "more-$n")
                addProperty("type", "post")
                addProperty("service", "flipboard")
                addProperty("sectionID", "flipboard/topic%2Fgardening")
                addProperty("title", title(n))
                addProperty("authorDisplayName", "Owen Marsh")
                // A fixed base plus n gives each added post a larger value than the one before it.
                addProperty("dateCreated", 1766000000L + n)
            }
        }
    }

    @Test
    fun openingASectionShowsItsItemsInTheFeed() {
        val activity = open("flipboard/topic%2Fgardening")
        // Waits until both of the section's titles are bound to rows.
        idleUntil(30_000) { texts(activity, R.id.package_item_generic_title).size == 2 }

        assertEquals("# Gardening", activity.findViewById<TextView>(R.id.header_title).text.toString())
        assertEquals(listOf("Five herbs that grow on a windowsill", "When to plant garlic"), texts(activity, R.id.package_item_generic_title))
        assertEquals("news.example", texts(activity, R.id.package_item_generic_publisher_name).first())
        // The section's end: the feed's action row.
        val list = feed(activity)
        // The last laid-out child is the feed's end row, found by the share button id nested
        // inside it.
        assertTrue(rowIds(list.getChildAt(list.childCount - 1)).contains("package_actions_large_share_button"))
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        // With 35 posts added the section holds 37 items; the first page stops at 30, as asserted
        // next, which leaves 7 for the next page.
        addItems(35) { "Seed packet $it" }
        val activity = open("flipboard/topic%2Fgardening")
        idleUntil(30_000) { activity.section.items.size == 30 }
        assertEquals(30, activity.section.items.size)

        val list = feed(activity)
        // Scrolling to the last adapter position is what asks for the next page.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // The section and the spaceController that feeds the list are checked separately; both
        // must reach 30 + 7 = 37.
        idleUntil(30_000) { activity.section.items.size == 37 && activity.spaceController!!.items!!.size == 37 }

        // The feed lists the next page's items after the first page's.
        assertEquals(37, activity.spaceController!!.items!!.size)
        // The seeded garlic post ends up last, after the added posts.
        assertEquals("When to plant garlic", activity.spaceController!!.items!!.last().title)
    }

    @Test
    fun pullToRefreshShowsTheServersNewItems() {
        val activity = open("flipboard/topic%2Fgardening")
        idleUntil(30_000) { texts(activity, R.id.package_item_generic_title).size == 2 }

        // The post is added after the first load, so only a refresh can bring it in.
        addItems(1) { "Mulching before the frost" }
        val refresh = feed(activity).parent as SwipeRefreshLayout
        // mListener is SwipeRefreshLayout's private listener field; it is read by reflection and
        // called directly, running the same refresh a pull would start, without a touch gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // 2 existing titles + 1 new one = 3 once the refresh lands.
        idleUntil(30_000) { texts(activity, R.id.package_item_generic_title).size == 3 }

        // The new post is listed first, above the two that were already shown.
        assertEquals("Mulching before the frost", texts(activity, R.id.package_item_generic_title).first())
    }

    @Test
    fun tappingAnItemOpensIt() {
        val activity = open("flipboard/topic%2Fgardening")
        idleUntil(30_000) { texts(activity, R.id.package_item_generic_title).size == 2 }

        val list = feed(activity)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.package_item_generic_title)?.text == "When to plant garlic" }
            .performClick()

        // Tapping the row starts DetailActivity, and the intent is read back from the activity's
        // shadow.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, opened.component!!.className)
        // item-2 is the id of the tapped garlic post.
        assertEquals("item-2", IntentExtras.getString(opened, IntentExtras.EXTRA_CURRENT_ITEM))
    }

    @Test
    fun anEmptySectionShowsItsHeaderAndEnd() {
        // The chess topic has no items, so only its header and the end of the feed are laid out.
        val activity = open("flipboard/topic%2Fchess")
        idleUntil(30_000) { feed(activity).childCount > 0 }

        assertTrue(texts(activity, R.id.package_item_generic_title).isEmpty())
        // The topic header still shows its title even with no items.
        assertEquals(listOf("# Chess"), texts(activity, R.id.feed_header_topic_title))
    }

    @Test
    fun aTopicsSubsectionTabsShowEachSubsectionsFeed() {
        val activity = open("flipboard/topic%2Fcycling")
        // Lays out again on each call; the bar counts only while visible, and its first child is
        // taken as the TabLayout.
        fun tabs(): TabLayout? {
            feed(activity)
            val bar = activity.findViewById<View>(R.id.feed_header_topic_subsections_bar) as? ViewGroup
            return bar?.takeIf { it.visibility == View.VISIBLE }?.getChildAt(0) as? TabLayout
        }
        // Null or hidden tabs count as 0, so the wait continues until both subsection tabs exist.
        idleUntil(30_000) { (tabs()?.tabCount ?: 0) == 2 }
        val tabs = tabs()!!
        assertEquals(listOf("Cycling", "Birdwatching"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The first tab shows the topic's own feed.
        assertEquals(listOf("Keeping a chain clean through winter"), texts(activity, R.id.package_item_generic_title))

        // Selecting the second tab loads that subsection's feed in place of the first.
        tabs.getTabAt(1)!!.select()
        idleUntil(30_000) { texts(activity, R.id.package_item_generic_title) == listOf("Feeder birds to look for in December") }

        assertEquals(listOf("Feeder birds to look for in December"), texts(activity, R.id.package_item_generic_title))
    }

    @Test
    fun aServerErrorSaysSomethingWentWrong() {
        // Stopping the server makes the section's request fail.
        DevServer.stop()
        try {
            // Connections kept from earlier requests go too.
            flipboard.service.FlipboardManager.instance.getNetworkService().getClient().connectionPool.evictAll()
            val activity = open("flipboard/topic%2Fgardening")
            // The failure is reported as a toast, so the test waits for one to appear.
            idleUntil(30_000) { ShadowToast.getTextOfLatestToast() != null }

            assertEquals(activity.getString(R.string.something_wrong_error_message), ShadowToast.getTextOfLatestToast())
            assertTrue(texts(activity, R.id.package_item_generic_title).isEmpty())
        } finally {
            // The start runs in finally, so the server is up for later tests even when an
            // assertion fails.
            DevServer.start(RuntimeEnvironment.getApplication())
        }
    }
}
