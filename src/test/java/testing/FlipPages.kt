package testing

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import flipboard.flip.FlipView
import flipboard.gui.section.SectionPageView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * A section read as flipped pages, as the tests see it: the pages' views, laid out on a phone-sized screen,
 * a finger drag on the pages, a tap on a sheet's row.
 */
object FlipPages {

    /** Runs the main thread a frame at a time (so the screen lays out as it draws) until [condition], a minute at most (the machine may be loaded). */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** This view and all the views under it. */
    fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /** The views of [type] under [view], [view] included. */
    fun <T> all(view: View, type: Class<T>): List<T> = view.all().filterIsInstance(type)

    /** [activity]'s window laid out as a 1080 x 1920 screen. */
    fun layOut(activity: Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    /** The flipped page shown on [activity]'s screen (with items on it), laid out; null before there is one. */
    fun shownPage(activity: Activity): SectionPageView? {
        layOut(activity)
        val flip = all(activity.window.decorView, FlipView::class.java).firstOrNull() ?: return null
        return all(flip, SectionPageView::class.java).firstOrNull { flip.adapter!!.getItemPosition(it) == flip.currentItem && it.items.isNotEmpty() }
    }

    /** The first view under this one showing [text]. */
    fun View.findText(text: String): View? = all().firstOrNull { it is TextView && it.text.toString() == text }

    /** A finger drag on [flip] from [fromY] to [toY] (by default upwards: the next page), then the flip left to settle. */
    fun drag(flip: FlipView, fromY: Float = 1500f, toY: Float = 300f) {
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, t: Long, y: Float) {
            val event = MotionEvent.obtain(start, start + t, action, 540f, y, 0)
            flip.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, 0, fromY)
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, step * 10L, fromY + (toY - fromY) * step / 10)
        send(MotionEvent.ACTION_UP, 110, toY)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /** Taps the row showing [text] in the sheet (dialog) shown last. */
    fun tapInSheet(text: String) {
        var row: View? = ShadowDialog.getLatestDialog().window!!.decorView.findText(text)!!
        while (row != null && !row.isClickable && row.parent !is AbsListView) row = row.parent as? View
        val list = row?.parent as? AbsListView
        if (list != null) {
            val position = list.getPositionForView(row)
            list.performItemClick(row, position, list.getItemIdAtPosition(position))
        } else {
            row!!.performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
