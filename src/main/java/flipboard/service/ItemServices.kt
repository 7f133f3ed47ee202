package flipboard.service

import flipboard.model.FeedItem

/**
 * The service an item's social actions (like, comment, flip, share) go to: the item's own
 * service, or that of the item it stands for when it has none; null when neither says.
 */
fun getServiceIdForItem(item: FeedItem): String? = item.service ?: item.refersTo?.service
