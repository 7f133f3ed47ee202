package visibility

import android.view.View
import android.view.ViewGroup
import listeners.AdSessionListener

/**
 * Tells the views of a row that came on screen (or left it) that they are active: the first
 * [AdSessionListener] down each branch of the row's view tree is told; it passes the state on to
 * its own children itself.
 */
object ViewVisibility {
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        if (view is AdSessionListener) {
            view.setActive(visible)
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                setVisible(view.getChildAt(i), visible)
            }
        }
    }
}
