/*
 * Snaps a horizontal RecyclerView to the child whose midpoint lies nearest the viewport center,
 * and only children the supplied predicate accepts count. findSnapView scans the attached children
 * through a cached horizontal OrientationHelper. onFling returns false, so flings are not consumed
 * and the snap runs once scrolling settles.
 */
package feed.packages

import android.view.View
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import kotlin.math.abs

class ChildSnapHelper(private val canSnapToChild: (View) -> Boolean) : LinearSnapHelper() {

    private var orientationHelper: OrientationHelper? = null

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val count = layoutManager.childCount
        if (count == 0) return null
        val orientationHelper = getOrientationHelper(layoutManager)
        var snapView: View? = null
        var minDistance = Integer.MAX_VALUE
        // With clipToPadding the center is the middle of the padded area; startAfterPadding 16 and
        // totalSpace 300 give 166. Otherwise it is half of end.
        val center = if (layoutManager.clipToPadding) {
            orientationHelper.startAfterPadding + orientationHelper.totalSpace / 2
        } else {
            orientationHelper.end / 2
        }
        for (i in 0 until count) {
            val child = layoutManager.getChildAt(i) ?: continue
            if (canSnapToChild(child)) {
                // A child starting at 100 that is 80 wide has its midpoint at 140, which is 26
                // away from a center of 166.
                val distance = abs(orientationHelper.getDecoratedStart(child) + orientationHelper.getDecoratedMeasurement(child) / 2 - center)
                // The comparison is strict, so when two children are equally close the earlier one
                // is kept.
                if (distance < minDistance) {
                    minDistance = distance
                    snapView = child
                }
            }
        }
        // This is null when no attached child passes canSnapToChild, and then no snap happens.
        return snapView
    }

    override fun onFling(velocityX: Int, velocityY: Int): Boolean {
        return false
    }

    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        val originalOrientationHelper = orientationHelper
        // The cached helper is rebuilt only when its layoutManager no longer matches the given layout
        // manager.
        if (originalOrientationHelper == null || originalOrientationHelper.layoutManager != layoutManager) {
            // A horizontal helper is built whatever orientation the layout manager has.
            val newOrientationHelper = OrientationHelper.createHorizontalHelper(layoutManager)
            this.orientationHelper = newOrientationHelper
            return newOrientationHelper
        } else {
            return originalOrientationHelper
        }
    }
}
