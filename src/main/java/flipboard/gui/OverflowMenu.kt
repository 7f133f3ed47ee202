/*
 * Wraps a PopupMenu and keeps a map from each added MenuItem to a Kotlin lambda. A single
 * listener, set in `init`, dispatches clicks through that map. Items get the title as their
 * content description; `show` and `dismiss` delegate to the popup.
 */
package flipboard.gui

import android.content.Context
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuItemCompat

import java.util.LinkedHashMap

class OverflowMenu(context: Context, anchor: View) {
    private val popupMenu: PopupMenu = PopupMenu(context, anchor)
    /**
     * Keyed by the MenuItem instance returned from `menu.add`.
     */
    private val clickHandlers: MutableMap<MenuItem, () -> Unit>

    init {
        clickHandlers = LinkedHashMap()
        popupMenu.setOnMenuItemClickListener { item ->
            val handler = clickHandlers[item]
            handler?.invoke()
            // Reports the click as handled only when a handler is registered for that item.
            handler != null
        }
    }

    fun addItemWithId(titleId: Int, enabled: Boolean = true, clickHandler: () -> Unit) {
        // Only this variant takes an enabled flag; items added by title keep the menu's default.
        val item = popupMenu.menu.add(titleId).setEnabled(enabled)
        MenuItemCompat.setContentDescription(item, item.title)
        clickHandlers[item] = clickHandler
    }

    fun addItemWithTitle(title: String, clickHandler: () -> Unit) {
        val item = popupMenu.menu.add(title)
        MenuItemCompat.setContentDescription(item, item.title)
        clickHandlers[item] = clickHandler
    }

    fun show() {
        popupMenu.show()
    }

    fun dismiss() {
        popupMenu.dismiss()
    }
}
