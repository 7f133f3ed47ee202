package app.view.lifecycle

import android.view.View

interface ViewDetachListener : ViewAttachListener {
    /**
     * Called when a view detaches from the hierarchy.
     *
     * @param view The view being detached.
     */
    fun onViewDetached(view: View)

    override fun onViewAttachChanged(
        view: View,
        added: Boolean
    ) {
        // Attach events are dropped; only removals reach onViewDetached.
        if (!added) onViewDetached(view)
    }
}
