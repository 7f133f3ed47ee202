package app.view.lifecycle

import android.view.View

/**
 * One callback covers both directions; implementations branch on added.
 */
interface ViewAttachListener {
    /**
     * Called when a view is added to or removed from the hierarchy.
     *
     * @param view The view that was added or removed.
     * @param added `true` indicates the view was added. `false` indicates it was removed.
     */
    fun onViewAttachChanged(
        view: View,
        added: Boolean
    )
}
