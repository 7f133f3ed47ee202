package flipboard.gui

import android.content.Context
import androidx.annotation.StyleRes
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The app's bottom sheet dialog: a view that slides up from the bottom of the screen, over a dimmed
 * screen. [setDraggable] false keeps it from being dragged down or away.
 */
open class SwitcherSheet @JvmOverloads constructor(
    context: Context,
    @StyleRes theme: Int = 0,
) : BottomSheetDialog(context, theme) {

    fun setDraggable(draggable: Boolean) {
        behavior.isDraggable = draggable
    }
}
