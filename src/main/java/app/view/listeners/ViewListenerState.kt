package app.view.listeners

import android.annotation.SuppressLint
import android.view.View
import app.view.lifecycle.ViewAttachListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The process's root views (each window's top view: activities, dialogs, popups) as the window
 * manager keeps them, watched: every [ViewAttachListener] in [listeners] hears each root view that
 * is added or removed. It watches by putting its own list in place of the window manager's list of
 * root views (WindowManagerGlobal's mViews), keeping the views already there; where that list
 * can't be reached, the listeners hear nothing.
 */
class ViewListenerState private constructor() {

    private val listeners = CopyOnWriteArrayList<ViewAttachListener>()

    /** The listeners, to add to or remove from. */
    fun listeners(): MutableList<ViewAttachListener> = listeners

    /** The window manager's list of root views, telling the listeners of each change. */
    private inner class WatchedRootViews(views: Collection<View>) : ArrayList<View>(views) {
        override fun add(element: View): Boolean {
            val added = super.add(element)
            listeners.forEach { it.onViewAttachChanged(element, true) }
            return added
        }

        override fun removeAt(index: Int): View {
            val removed = super.removeAt(index)
            listeners.forEach { it.onViewAttachChanged(removed, false) }
            return removed
        }
    }

    @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
    private fun install() {
        runCatching {
            val globalClass = Class.forName("android.view.WindowManagerGlobal")
            val global = globalClass.getMethod("getInstance").invoke(null)
            val viewsField = globalClass.getDeclaredField("mViews").apply { isAccessible = true }
            synchronized(global) {
                @Suppress("UNCHECKED_CAST")
                val current = viewsField.get(global) as ArrayList<View>
                viewsField.set(global, WatchedRootViews(current))
            }
        }
    }

    object ViewListenerStateFactory {
        /** A state watching the window manager's root views from now on. */
        fun create(): ViewListenerState = ViewListenerState().also { it.install() }
    }
}
