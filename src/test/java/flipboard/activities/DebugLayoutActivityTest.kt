/*
 * Builds the template list screen, checks that it has one row for each GroupStyle, and renders the
 * hero row's preview into a bitmap to read the colour of its areas. NATIVE graphics mode is what
 * makes the Canvas draw real pixels that getPixel can read back.
 */
package flipboard.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.section.GroupStyle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The layout templates' screen lists the page templates, each over a preview that colours its areas in order. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DebugLayoutActivityTest {

    @Test
    fun layoutPreviewShowsEachPageTemplate() {
        val app = RuntimeEnvironment.getApplication()
        val screen = Robolectric.buildActivity(DebugLayoutActivity::class.java, Intent(app, DebugLayoutActivity::class.java)).setup().get()
        val list = screen.findViewById<ListView>(R.id.settings_listview)
        // The adapter's row count must equal the number of GroupStyle entries, so adding or
        // removing a style changes this count.
        assertEquals(GroupStyle.all.size, list.adapter.count)

        val heroIndex = GroupStyle.all.indexOf(GroupStyle.hero)
        // With a null convertView the adapter builds a new row. The row is never attached to a
        // window, so it gets no size on its own.
        val row = list.adapter.getView(heroIndex, null, list)
        assertEquals("hero", row.findViewById<TextView>(R.id.template_list_row_name).text.toString())
        val preview = row.findViewById<FrameLayout>(R.id.template_list_row_preview).getChildAt(0)
        // The width is fixed at 300 and the height is left unspecified, so the preview picks its
        // own height. createBitmap needs both measured sizes to be non-zero.
        preview.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        preview.layout(0, 0, preview.measuredWidth, preview.measuredHeight)
        val bitmap = Bitmap.createBitmap(preview.measuredWidth, preview.measuredHeight, Bitmap.Config.ARGB_8888)
        preview.draw(Canvas(bitmap))

        // The hero's large area on top is the first (red), the two below it the second (green) and third (blue).
        val h = preview.measuredHeight
        assertEquals(Color.rgb(128, 0, 0), bitmap.getPixel(20, 20))
        assertEquals(Color.rgb(0, 128, 0), bitmap.getPixel(20, h - 20))
        // x=280 lies in the right part of the 300-wide preview and x=20 in the left, so the two
        // bottom samples land in different areas. h-20 stays in the bottom row as long as that row
        // is more than 20 pixels tall.
        assertEquals(Color.rgb(0, 0, 128), bitmap.getPixel(280, h - 20))
    }
}
