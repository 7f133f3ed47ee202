package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

/** A menu of actions on an item, shown from a control in the feed. */
sealed class ItemActions {
    /**
     * An item's overflow menu, anchored on [view]: which entries show (hide, mute, delete,
     * dismiss), and [fromLayout] when it was opened from a flipped page's layout.
     */
    class OverflowArgs(
        val item: FeedItem,
        val view: View? = null,
        val showHide: Boolean = true,
        val showMute: Boolean = true,
        val showDelete: Boolean = true,
        val fromLayout: Boolean = false,
        val showDismiss: Boolean = false,
    ) : ItemActions()

    /** Actions run on an item (see the extensions beside the screens that perform them). */
    companion object
}
