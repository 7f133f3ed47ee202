package ads

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

object FeedItemExtensions {

    /**
     * An activity item that refers to another item resolves to that item. Any other item, or an
     * activity item with no referent, returns itself.
     */
    fun FeedItem.resolveReferredItem(): FeedItem {
        if (isActivityItem) {
            val referred = refersTo
            if (referred != null) {
                return referred
            }
        }
        return this
    }

    /**
     * Returns null when the item has no section (or one without a remote id). Otherwise it returns the current user's section
     * with the same remote id, created if absent.
     */
    fun FeedItem.sectionFor(): Section? {
        val originalSection = section ?: return null
        val remoteId = originalSection.remoteid ?: return null
        return FlipboardManager.getInstance().getCurrentUser().getSectionById(
            remoteId,
            originalSection.feedType,
            originalSection.title,
            originalSection.service,
            originalSection.tileImage?.originalURL,
            false
        )
    }
}
