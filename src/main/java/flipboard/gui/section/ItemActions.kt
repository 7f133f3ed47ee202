package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

/** A menu of actions on an item, shown from a control in the feed. */
sealed class ItemActions {
    /**
     * An item's overflow menu, anchored on [view]: which entries show (hide, mute, delete,
     * dismiss), and [fromLayout] when it was opened from a flipped page's layout. [showLike],
     * [showFlip] and [showShare] are the opener's ask for those actions too (a feed row's bar has
     * its own buttons for them, so it asks for none; no menu offers them).
     */
    class OverflowArgs(
        val item: FeedItem,
        val view: View? = null,
        val showHide: Boolean = true,
        val showMute: Boolean = true,
        val showDelete: Boolean = true,
        val fromLayout: Boolean = false,
        val showDismiss: Boolean = false,
        val showLike: Boolean = false,
        val showFlip: Boolean = false,
        val showShare: Boolean = false,
    ) : ItemActions()

    /** Actions run on an item (see the extensions beside the screens that perform them). */
    companion object
}
