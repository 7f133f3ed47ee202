package testing

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import flipboard.flip.FlipView
import flipboard.gui.section.SectionPageView
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A section read as flipped pages, as the tests see it: the pages' views, laid out on a phone-sized screen. */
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

    /** The views of [type] under [view], [view] included. */
    fun <T> all(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { all(view.getChildAt(it), type) }
        else -> emptyList()
    }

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
}
