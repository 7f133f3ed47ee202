/*
 * Makes a horizontal RecyclerView snap its items to the start edge instead of the center.
 * findSnapView picks the first visible item if at least half of it shows, otherwise the next one.
 * calculateDistanceToFinalSnap then gives the horizontal scroll that brings that item's start to
 * the padded start. A vertical LinearLayoutManager throws.
 */
package ads

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

class StartSnapHelper : LinearSnapHelper() {
    /**
     * Created on the first call and recreated whenever the layout manager changes.
     */
    private var orientationHelper: OrientationHelper? = null

    /**
     * The cached helper is reused only for the identical layout manager instance; otherwise a new
     * horizontal helper replaces it.
     */
    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        return orientationHelper?.takeIf { it.layoutManager === layoutManager } ?: OrientationHelper.createHorizontalHelper(layoutManager).also {
            orientationHelper = it
        }
    }

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val out = IntArray(2)
        for (i in 0 until 2) {
            out[i] = 0
        }

        when {
            // Only the x distance is set and y stays 0; for example, a decorated start of 120 with
            // 16 start padding scrolls by 104.
            layoutManager.canScrollHorizontally() -> out[0] = distanceToStart(targetView, getOrientationHelper(layoutManager))
            else -> throw IllegalStateException("Vertical linear layout managers are not supported")
        }

        return out
    }

    /**
     * Layout managers that are not LinearLayoutManager use the parent class's snap view.
     */
    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        return when (layoutManager) {
            is LinearLayoutManager -> when {
                layoutManager.canScrollHorizontally() -> findStartView(layoutManager, getOrientationHelper(layoutManager))
                else -> throw IllegalStateException("Vertical linear layout managers are not supported")
            }
            else -> super.findSnapView(layoutManager)
        }
    }

    private fun distanceToStart(targetView: View, orientationHelper: OrientationHelper): Int {
        return orientationHelper.getDecoratedStart(targetView) - orientationHelper.startAfterPadding
    }

    private fun findStartView(layoutManager: RecyclerView.LayoutManager, helper: OrientationHelper): View? {
        if (layoutManager is LinearLayoutManager) {
            val firstChild: Int = layoutManager.findFirstVisibleItemPosition()

            val isLastItem: Boolean = layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1
            // Returning null when the last item is fully visible stops snapping at the end of the
            // list, so the final items are not pulled away from the end edge.
            if (firstChild == RecyclerView.NO_POSITION || isLastItem) {
                return null
            }

            val child = layoutManager.findViewByPosition(firstChild)
            // For example, a 300-wide child ending at 150 is kept; one ending at 100 yields to the
            // next item. The end is measured from 0, not from the padded start.
            if (helper.getDecoratedEnd(child) >= (helper.getDecoratedMeasurement(child) / 2) && (helper.getDecoratedEnd(child) > 0)) {
                return child
            }

            if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) {
                return null
            }

            // findViewByPosition gives null if the next item is not laid out, so then no view is
            // snapped to.
            return layoutManager.findViewByPosition(firstChild + 1)
        }

        return super.findSnapView(layoutManager)
    }
}
