package flipboard.gui.section

import flipboard.model.FeedItem

/** What a comment (or the list of an item's likes or flips) acts on. */
sealed class CommentInfo {
    /**
     * An item's comments: [autoFocus] opens the keyboard, [scrollToBottom] shows the newest,
     * [fromFeed] when opened from a feed rather than the item's page.
     */
    class Item(
        val item: FeedItem,
        val autoFocus: Boolean = false,
        val scrollToBottom: Boolean = false,
        val fromFeed: Boolean = false,
    ) : CommentInfo()
}
