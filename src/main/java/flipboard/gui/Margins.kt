package flipboard.gui

import android.view.ViewGroup

/** Sets [params]' margins (start and end follow left and right). */
fun applyMargins(params: ViewGroup.MarginLayoutParams, left: Int, top: Int, right: Int, bottom: Int) {
    params.setMargins(left, top, right, bottom)
    params.marginStart = left
    params.marginEnd = right
}
