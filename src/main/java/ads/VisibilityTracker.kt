package ads

import android.os.SystemClock

/**
 * Times the periods in which a view is on screen: [setActive] true starts a period and tells the
 * listener it is visible; false ends it and tells the listener how long it lasted. Repeating the
 * same state changes nothing.
 */
class VisibilityTracker(private val listener: VisibilityListener) {

    interface VisibilityListener {
        /** A visible period began (the ad is being seen). */
        fun onVisible()

        /** The visible period ended after [timeSpentMillis]. */
        fun onHidden(timeSpentMillis: Long)
    }

    private var visibleSince = -1L

    val isActive: Boolean get() = visibleSince >= 0

    fun setActive(active: Boolean) {
        if (active == isActive) return
        if (active) {
            visibleSince = SystemClock.elapsedRealtime()
            listener.onVisible()
        } else {
            val timeSpent = SystemClock.elapsedRealtime() - visibleSince
            visibleSince = -1L
            listener.onHidden(timeSpent)
        }
    }
}
