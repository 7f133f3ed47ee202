package flipboard.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Base of the app's content screens: a horizontal swipe to the end closes the screen (while
 * [swipeBackEnabled]), the time the screen is shown is counted, and subclasses name what they
 * show for usage reporting ([getUsageType], [getItemsForUsage], [getCurrentSection]).
 */
abstract class BaseActivity : FlipboardActivity() {

    /** True when another of the app's screens started this one (see [isLaunchedByFlipboard]). */
    var isInAppLaunch: Boolean = false

    /** Time the screen was shown before its current resume, in milliseconds. */
    var accumulatedTimeMillis: Long = 0
        private set

    /** Wall-clock time of the current resume; 0 while paused. */
    var resumeTimestampMillis: Long = 0
        private set

    private var swipeStartX = 0f
    private var swipeStartY = 0f
    private var swipeTracking = false

    override fun getPageName(): String = getUsageType()

    /** When true, the screen appears without the window's enter animation (read once, after onCreate). */
    var skipEnterAnimation: Boolean = false

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (skipEnterAnimation) {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isInAppLaunch = isLaunchedByFlipboard
    }

    override fun onResume() {
        super.onResume()
        resumeTimestampMillis = System.currentTimeMillis()
    }

    override fun onPause() {
        super.onPause()
        if (resumeTimestampMillis > 0) {
            accumulatedTimeMillis += System.currentTimeMillis() - resumeTimestampMillis
        }
        resumeTimestampMillis = 0
    }

    /**
     * Watches the first finger for the swipe-back gesture: it closes the screen when it travels
     * toward the end by more than a quarter of the screen's width and at least twice as far
     * across as up or down.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!swipeBackEnabled) {
            swipeTracking = false
        } else {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    swipeStartX = ev.rawX
                    swipeStartY = ev.rawY
                    swipeTracking = true
                }
                MotionEvent.ACTION_CANCEL -> swipeTracking = false
                MotionEvent.ACTION_UP -> if (swipeTracking) {
                    swipeTracking = false
                    val rtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
                    val dx = (ev.rawX - swipeStartX) * if (rtl) -1 else 1
                    val dy = abs(ev.rawY - swipeStartY)
                    if (dx > resources.displayMetrics.widthPixels / 4f && dx > 2 * dy) {
                        val handled = super.dispatchTouchEvent(ev)
                        finish()
                        return handled
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
