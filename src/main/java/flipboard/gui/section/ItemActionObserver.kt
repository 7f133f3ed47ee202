package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Keeps [actionBar]'s like, comment and flip counts up to date while it is attached: a change of
 * its item's commentary (on any thread) updates them on the main thread.
 */
class ItemActionObserver(private val actionBar: ItemActionBar) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        actionBar.post {
            if (actionBar.item === item) {
                actionBar.updateActionCounts(item)
            }
        }
    }
}
