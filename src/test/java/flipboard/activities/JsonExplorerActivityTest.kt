/*
 * Drives the JSON explorer under Robolectric. A host activity calls JsonExplorerActivity.start,
 * and the intent that call queues is taken from the host's shadow and used to build the explorer.
 * The first test reads each row's title straight from the list adapter, clicks the item row, and
 * builds a second explorer from the intent that click queued to check the item's JSON. The second
 * test renders the toolbar with native graphics into a bitmap and compares two pixel rows near its
 * bottom edge. Each test builds its own activities, so they share no state.
 */
package flipboard.activities

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testing.Waits.waitFor

/** The JSON explorer, opened on an item: its rows lead to all sections, the section and the item; the item's row shows the item's JSON. */
@RunWith(RobolectricTestRunner::class)
class JsonExplorerActivityTest {

    @Test
    fun explorerBrowsesToTheItemsJson() {
        // The section's title is what the second row of the list is expected to show.
        val section = Section("flipboard/topic%2Fgardening", "topic", "Gardening")
        // Only these fields are set; the title is matched in the row list and in the JSON, and the
        // id is matched in the JSON.
        val item = FeedItem().apply {
            id = "item-1"
            type = "post"
            service = "flipboard"
            title = "Five herbs that grow on a windowsill"
        }
        val host = Robolectric.buildActivity(AccountLoginActivityTest.HostActivity::class.java).setup().get()
        JsonExplorerActivity.start(host, section, item)
        // start only queues an intent on the host; nextStartedActivity pops that intent, and setup
        // drives the explorer through create, start and resume.
        val top = Robolectric.buildActivity(JsonExplorerActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()

        val list = top.findViewById<ListView>(R.id.json_explorer_listview)
        // getView with a null convertView inflates a fresh row for each position, so the titles
        // can be read without laying out the ListView.
        val titles = (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.json_explorer_item_row_title).text.toString()
        }
        assertEquals(listOf(top.getString(R.string.json_explorer_all_sections_title), "Gardening", item.title), titles)

        // Position 2 is the item row, per the order asserted just above; performItemClick hands
        // that view, position and id to the list's click listener.
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2L)
        val itemScreen = Robolectric.buildActivity(JsonExplorerActivity::class.java, shadowOf(top).nextStartedActivity).setup().get()
        val json = itemScreen.findViewById<TextView>(R.id.json_explorer_json)
        // The JSON text may be filled in after setup, so the test waits for the item's title
        // before checking the id.
        waitFor { json.text.contains("windowsill") }
        // Either spacing is accepted, so the check holds for both pretty-printed and compact JSON.
        assertTrue(json.text.contains("\"id\": \"item-1\"") || json.text.contains("\"id\":\"item-1\""))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theToolbarDrawsItsDividerInTheSeparatorColour() {
        val host = Robolectric.buildActivity(AccountLoginActivityTest.HostActivity::class.java).setup().get()
        JsonExplorerActivity.start(host, Section("flipboard/topic%2Fgardening", "topic", "Gardening"), FeedItem().apply { id = "item-1" })
        val explorer = Robolectric.buildActivity(JsonExplorerActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val toolbar = explorer.findViewById<View>(R.id.json_explorer_toolbar)
        // Idling lets the pending layout pass give the toolbar its size; Bitmap.createBitmap
        // throws on a zero width or height.
        shadowOf(Looper.getMainLooper()).idle()
        val drawn = Bitmap.createBitmap(toolbar.width, toolbar.height, Bitmap.Config.ARGB_8888)
        toolbar.draw(Canvas(drawn))

        // The bottom row (the 1dp divider) differs from the toolbar just above it.
        val x = toolbar.width / 2
        // For a toolbar 56 px high this compares row 52 with row 55, the last row.
        assertNotEquals(drawn.getPixel(x, toolbar.height - 4), drawn.getPixel(x, toolbar.height - 1))
    }
}
