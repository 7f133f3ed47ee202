package flipboard.activities

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import devserver.DevServer
import devserver.DevServerTest
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Opening a section shows its items from the content server (the stand-in server), pulling to
 * refresh brings the server's new items, and an empty section says so.
 */
@RunWith(RobolectricTestRunner::class)
class SectionActivityTest : DevServerTest() {

    private fun open(remoteId: String): SectionActivity {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), remoteId, "test")
        return Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shownTitles(activity: SectionActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.section_feed_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.section_feed_row_title).text.toString()
        }
    }

    @Test
    fun openingASectionShowsItsItemsFromTheServer() {
        val activity = open("flipboard/topic%2Fgardening")
        waitFor { activity.section.items.isNotEmpty() }

        assertEquals("Gardening", activity.findViewById<TextView>(R.id.section_title).text.toString())
        assertEquals(listOf("Five herbs that grow on a windowsill", "When to plant garlic"), shownTitles(activity))
        assertTrue(activity.isEndOfFeed)
    }

    @Test
    fun pullToRefreshShowsTheServersNewItems() {
        val activity = open("flipboard/topic%2Fgardening")
        waitFor { activity.section.items.isNotEmpty() }

        DevServer.edit {
            it.items["item-new"] = JsonObject().apply {
                addProperty("id", "item-new")
                addProperty("type", "post")
                addProperty("service", "flipboard")
                addProperty("sectionID", "flipboard/topic%2Fgardening")
                addProperty("title", "Mulching before the frost")
                addProperty("authorDisplayName", "Owen Marsh")
                addProperty("dateCreated", 1765900000L)
            }
        }
        activity.refresh()
        waitFor { activity.section.items.size == 3 }

        assertEquals("Mulching before the frost", shownTitles(activity).first())
    }

    @Test
    fun anEmptySectionSaysThereIsNothingThere() {
        val activity = open("flipboard/topic%2Fchess")
        val empty = activity.findViewById<TextView>(R.id.section_empty)
        waitFor { empty.visibility == View.VISIBLE }

        assertEquals(activity.getString(R.string.toc_no_items_error_msg), empty.text.toString())
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        DevServer.edit { state ->
            for (n in 1..35) {
                state.items["page-item-$n"] = JsonObject().apply {
                    addProperty("id", "page-item-$n")
                    addProperty("type", "post")
                    addProperty("service", "flipboard")
                    addProperty("sectionID", "flipboard/topic%2Fgardening")
                    addProperty("title", "Seed packet $n")
                    addProperty("dateCreated", 1766000000L + n)
                }
            }
        }
        val activity = open("flipboard/topic%2Fgardening")
        waitFor { activity.section.items.isNotEmpty() }
        assertEquals(30, activity.section.items.size)
        assertTrue(!activity.isEndOfFeed)

        val list = activity.findViewById<RecyclerView>(R.id.section_feed_list)
        shownTitles(activity)
        list.scrollToPosition(29)
        shownTitles(activity)
        waitFor { activity.section.items.size == 37 }

        assertEquals(37, activity.section.items.size)
        assertEquals("When to plant garlic", activity.section.items.last().title)
        assertTrue(activity.isEndOfFeed)
    }

    @Test
    fun aServerErrorSaysSomethingWentWrong() {
        DevServer.stop()
        try {
            val activity = open("flipboard/topic%2Fgardening")
            val empty = activity.findViewById<TextView>(R.id.section_empty)
            waitFor { empty.visibility == View.VISIBLE }

            assertEquals(activity.getString(R.string.something_wrong_error_message), empty.text.toString())
        } finally {
            DevServer.start(RuntimeEnvironment.getApplication())
        }
    }
}
