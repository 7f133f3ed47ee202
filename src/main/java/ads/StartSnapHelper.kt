package ads

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

class StartSnapHelper : SnapHelper() {
    /**
     * Created on the first call and reused for every later layout manager.
     */
    private var orientationHelper: OrientationHelper? = null

    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        return orientationHelper ?: OrientationHelper.a(layoutManager).also {
            orientationHelper = it
        }
    }

    /**
     * Only out[0] is ever set and out[1] stays 0. A layout manager for which q() is false throws.
     */
    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val out = IntArray(2)
        for (i in 0 until 2) {
            out[i] = 0
        }

        when {
            layoutManager.q() -> out[0] = distanceToStart(targetView, getOrientationHelper(layoutManager))
            else -> throw IllegalStateException("Vertical linear layout managers are not supported")
        }

        return out
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        return when (layoutManager) {
            is LinearLayoutManager -> when {
                layoutManager.q() -> findStartView(layoutManager, getOrientationHelper(layoutManager))
                else -> throw IllegalStateException("Vertical linear layout managers are not supported")
            }
            else -> super.findSnapView(layoutManager)
        }
    }

    private fun distanceToStart(targetView: View, orientationHelper: OrientationHelper): Int {
        return orientationHelper.g(targetView) - orientationHelper.n()
    }

    /**
     * Returning null means no snap happens.
     */
    private fun findStartView(layoutManager: RecyclerView.LayoutManager, helper: OrientationHelper): View? {
        if (layoutManager is LinearLayoutManager) {
            val firstChild: Int = layoutManager.g2()

            val isLastItem: Boolean = layoutManager.h2() == layoutManager.a() - 1
            if (firstChild == RecyclerView.NO_POSITION || isLastItem) {
                return null
            }

            val child = layoutManager.I(firstChild)
            // The first child is kept only when d() is positive and at least half of e().
            // Otherwise the snap moves to the next position.
            if (helper.d(child) >= (helper.e(child) / 2) && (helper.d(child) > 0)) {
                return child
            }

            if (layoutManager.h2() == layoutManager.a() - 1) {
                return null
            }

            return layoutManager.I(firstChild + 1)
        }

        return super.findSnapView(layoutManager)
    }
}
