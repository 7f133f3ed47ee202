package views

import android.view.View
import page.Activatable

/**
 * Makes this view active or inactive when it is [Activatable] (a view that plays, tracks or refreshes
 * only while shown); other views are left as they are.
 */
fun View.setActive(active: Boolean) {
    if (this is Activatable) {
        setActive(active)
    }
}
