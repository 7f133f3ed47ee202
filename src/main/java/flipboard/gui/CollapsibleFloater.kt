/*
 * Describes a view that collapses by percentage across a given distance and accepts a nullable
 * dismiss listener.
 */
package flipboard.gui

import android.view.View

interface CollapsibleFloater<T : View> {

    val collapseDistance: Int

    val view: T

    fun setCollapsePercent(collapsePercent: Float)

    fun setOnFloaterDismissListener(listener: FloaterPositionListener?)
}
